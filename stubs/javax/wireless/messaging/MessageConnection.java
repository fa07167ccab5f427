/*
 * Stand-in for the phone's messaging API (javax.wireless.messaging), which no registry serves.
 * It holds only what SmsSender uses; the emulator opens no sms: connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
