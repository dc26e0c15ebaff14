/*
 * Sends a text message on a separate thread: send stores the text and number in the shared
 * instance and starts a thread whose run opens an sms connection, sends, and posts event 70 on
 * success or 71 on any throwable. The constructor must have run first, because send uses instance.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message (JSR-120) on its own thread, then posts Dispatcher event 70 (sent) or 71 (failed).
 */
public final class MessageSender implements Runnable {
    public static MessageSender instance;

    private String text;
    private String number;

    public MessageSender() {
        instance = this;
    }

    public static final void send(String text, String number) {
        instance.text = text;
        instance.number = number;
        new Thread(instance).start();
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + this.number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(this.text);
            connection.send(message);
            Dispatcher.post(70);
        } catch (Throwable e) {
            Dispatcher.post(71);
        }
        // Closing follows success or failure alike; a failing close is ignored, so the event
        // already posted stands.
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable e) {
            }
        }
    }
}
