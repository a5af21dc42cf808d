package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import game.GameScene;

/** Sends the purchase messages on a thread of its own and reports each result to GameScene. */
public final class Sms implements Runnable {
	private static final String ADDRESS = "sms://0";
	/** Held by the game through each frame, and here while GameScene takes a report. */
	public static final Object frameLock = new Object();
	private final int count;

	private Sms(int count) {
		this.count = count;
	}

	public static void send(int count) {
		new Thread(new Sms(count)).start();
	}

	public void run() {
		for (int sent = 0, failures = 0; sent < count;) {
			MessageConnection conn = null;
			try {
				conn = (MessageConnection) Connector.open(ADDRESS);
				TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText("" + sent);
				conn.send(msg);
				++sent;
				failures = 0;
				synchronized (frameLock) {
					GameScene.onSendSuccess();
				}
			} catch (Exception e) {
				if (++failures == 3) {
					synchronized (frameLock) {
						GameScene.onSendFailed();
					}
					return;
				}
			} finally {
				try {
					if (conn != null)
						conn.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
