/*
 * Stand-in for javax.wireless.messaging.MessageConnection of the Wireless Messaging API (JSR-120),
 * which MicroEmulator 2.0.4 does not serve. Only the members the MIDlet calls are declared;
 * Connector.open("sms://...") returns org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    /** Creates a message of the given type; "text" gives a TextMessage. */
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
