// Stand-in for javax.wireless.messaging.MessageConnection of JSR-120 (WMA), which no registry serves:
// a compile-time and emulator stand-in, not the real API. Only the members the game calls.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
