/*
 * Sends one text message to a number on a background thread and lets the game poll the outcome:
 * start launches the send, and getResult reports the value that the thread writes once it has
 * finished.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one purchase SMS in its own thread. getResult is 11 once the send returned, 12 once it
 * failed, and 0 while it is still sending.
 */
public final class SmsSender {
    private final String number;
    private final String text;
    /**
     * Volatile so that the polling thread sees the sender thread's single write without locking.
     */
    private volatile int result = 0;

    public SmsSender(String number, String text) {
        this.number = number;
        this.text = text;
    }

    /**
     * Each call starts another thread and sends the message again.
     */
    public final void start() {
        new Thread() {
            public void run() {
                MessageConnection connection = null;
                try {
                    connection = (MessageConnection) Connector.open("sms://" + number);
                    TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText(text);
                    connection.send(message);
                    // Set only after send returns, so an exception in open, newMessage or send
                    // takes the path to 12 instead.
                    result = 11;
                } catch (Throwable t) {
                    result = 12;
                } finally {
                    try {
                        if (connection != null) {
                            // Closing runs whether or not the send worked; a failed close is
                            // ignored and does not change the result.
                            connection.close();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }.start();
    }

    public final int getResult() {
        return result;
    }
}
