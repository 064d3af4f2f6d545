package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Tests only: the "sms" protocol handler that MicroEmulator looks up by this class name. Unless a
 * test sets paid, it refuses like the emulator without an SMS service.
 */
public class Connection implements ConnectionImplementation, MessageConnection, TextMessage {
    public static volatile boolean paid;
    public static volatile String sent;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!paid) {
            throw new ConnectionNotFoundException(name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return this;
    }

    public void setPayloadText(String text) {
        sent = text;
    }

    public void send(Message message) {
    }

    public void close() {
    }
}
