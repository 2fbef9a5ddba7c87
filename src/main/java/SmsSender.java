import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread {

    public String number = "";
    public String message = "";
    public int mode = 0;


    public SmsSender (String number, String message, int mode) {
        this.number = number;
        this.message = message;
        this.mode = mode;
    }

    public final void run() {
        sendSms (number, message);
    }

    private void sendSms (String number, String text) {

        MessageConnection conn = null;
        try {

            // A connection opened with only a port, as here, is a server connection in the
            // Wireless Messaging API, so the destination is set on each message instead.
            conn = (MessageConnection)Connector.open ("sms://:50001");
            TextMessage tmsg = (TextMessage)conn.newMessage ("text");
            tmsg.setPayloadText (text);
            tmsg.setAddress ("sms://" + number);

            conn.send (tmsg);
            conn.close ();

            if (mode == 1) {
                CommandDispatcher.showDialog ("info", "Invitation sent!", "", "Continue", 0);
            }
            else {
                CommandDispatcher.showDialog ("info", "Your authentication sms has been sent to the number '" + GameState.fieldValues[42] + "', now enter your authentication code and press 'Authenticate me' button", "", "Continue", 0);
            }

    }catch(Exception e){
            e.printStackTrace();
            StringBuffer sbuff = new StringBuffer ();
            sbuff.append ("Failed to send authentication sms , reason : ");
            sbuff.append (e.getMessage());
            CommandDispatcher.showDialog ("Error", sbuff.toString (), "", "Continue", 0);
            
        } finally {
            // A failed send leaves the connection open; closing it again after a send has no effect.
            try {
                if (conn != null) {
                    conn.close ();
                }
            } catch (Exception e) {
            }
        }
    }


}
