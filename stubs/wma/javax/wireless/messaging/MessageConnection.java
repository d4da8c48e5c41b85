/*
 * Stand-in for the WMA (JSR 120) API, which no registry serves: only the members SmsSender calls.
 * The phone supplies the real one; on a host without SMS, Connector.open("sms://...") fails.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
