/* Stand-in for the JSR-120 (Wireless Messaging) API, which no registry serves: only the members unnamed.Sms calls. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
