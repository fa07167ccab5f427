/*
 * Stand-in for the phone's messaging API (javax.wireless.messaging), which no registry serves.
 * It holds only what SmsSender uses; the emulator opens no sms: connection.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String data);
}
