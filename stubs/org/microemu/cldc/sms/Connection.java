/*
 * Stand-in for the phone carrier's SMS billing, which is not rebuilt here. MicroEmulator looks this class up by name
 * for "sms://" URLs. Every purchase is answered unpaid: send() always fails.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection, TextMessage {
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return this;
	}

	public Message newMessage(String type) {
		return this;
	}

	public void setPayloadText(String data) {
	}

	public void send(Message msg) throws IOException {
		throw new IOException("unpaid");
	}

	public void close() {
	}
}
