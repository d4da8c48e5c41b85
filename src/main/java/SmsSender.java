/*
 * When run, opens a message connection to address and sends text, then marks the client idle,
 * shows Texts.success or Texts.failed through the host canvas's navigator, calls
 * SharedMapClient.pause and restores the display.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Screen;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message and reports the result; a phone without SMS reports failure.
 */
public final class SmsSender implements Runnable {
	private SharedMapClient client;
	private String address;
	private String text;

	public SmsSender(SharedMapClient client, String address, String text, Screen done, Screen back) {
		this.client = client;
		this.address = address;
		this.text = text;
	}

	public final void run() {
		String result = Texts.success;
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
		} catch (Throwable e) {
			// Throwable rather than Exception, so missing messaging classes, which surface as
			// errors, land here too.
			result = Texts.failed;
		}
		// Closed apart from the send, so a failed send still closes a connection that was opened.
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
		}
		SharedMapClient.setIdle(client, 0);
		MapScreens navigator = SharedMapClient.getHost(client).canvas.navigator;
		navigator.showInfo(result, 0);
		SharedMapClient.pause(client, 2000);
		navigator.restoreDisplay();
	}
}
