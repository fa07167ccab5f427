package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * The tests' sms: connection for the emulator, found by its package name: it opens, and every send
 * fails as with no network, so the order stays unpaid.
 */
public class Connection implements ClosedConnection, MessageConnection, TextMessage {

	public static int opened;
	public static int closed;

	public javax.microedition.io.Connection open(String name) {
		opened++;
		return this;
	}

	public Message newMessage(String type) {
		return this;
	}

	public void setPayloadText(String data) {
	}

	public void send(Message msg) throws IOException {
		throw new IOException("no network");
	}

	public void close() {
		closed++;
	}
}
