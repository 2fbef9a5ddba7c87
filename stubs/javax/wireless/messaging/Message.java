/*
 * Stand-in for javax.wireless.messaging.Message of the Wireless Messaging API (JSR-120), which
 * MicroEmulator 2.0.4 does not serve. Only the member the MIDlet calls is declared.
 */
package javax.wireless.messaging;

public interface Message {

    /** Sets the destination, e.g. "sms://+123456789". */
    void setAddress(String address);
}
