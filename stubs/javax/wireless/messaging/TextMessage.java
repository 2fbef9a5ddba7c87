/*
 * Stand-in for javax.wireless.messaging.TextMessage of the Wireless Messaging API (JSR-120), which
 * MicroEmulator 2.0.4 does not serve. Only the member the MIDlet calls is declared.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
