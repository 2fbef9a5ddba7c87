/*
 * Stand-in for the phone's SMS service: MicroEmulator 2.0.4 has no WMA (JSR-120) implementation.
 * Connector finds it through its protocol lookup org.microemu.cldc.<protocol>.Connection for
 * "sms://" URLs. Nothing is sent over a network: every message lands in an outbox, kept in
 * {@link #outbox} and appended as one line "<number>\t<text>" (UTF-8, line breaks in the text
 * written as \n) to the file named by the system property max99.smsOutbox, by default
 * ${java.io.tmpdir}/max99-sms-outbox.txt.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /** Sent messages, oldest first, each as its outbox line "<number>\t<text>". */
    public static final List<String> outbox = new Vector<String>();

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return this;
    }

    /**
     * Only "text" is accepted; "binary", which JSR-120 also defines, throws
     * IllegalArgumentException here.
     */
    public Message newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException("message type " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        Text text = (Text) msg;
        String number = text.address.startsWith("sms://") ? text.address.substring(6) : text.address;
        String line = number + "\t" + String.valueOf(text.payload).replace("\n", "\\n");
        String path = System.getProperty("max99.smsOutbox",
                System.getProperty("java.io.tmpdir") + "/max99-sms-outbox.txt");
        synchronized (outbox) {
            Writer out = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
            try {
                out.write(line + "\n");
            } finally {
                out.close();
            }
            outbox.add(line);
        }
    }

    /**
     * Does nothing, so send keeps working after close, whereas GCF connections throw IOException
     * on closed I/O.
     */
    public void close() {
    }

    private static class Text implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String data) {
            this.payload = data;
        }
    }
}
