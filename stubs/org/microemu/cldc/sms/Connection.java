// Stand-in for the phone network's SMS service, for the emulator: not the real JSR-120 implementation.
// MicroEmulator's Connector opens "<scheme>://..." through the class org.microemu.cldc.<scheme>.Connection
// (see org.microemu.cldc.socket.Connection), so this class serves "sms://<number>".
// A sent text message is appended to the outbox file (system property "sms.outbox", default
// "sms-outbox.txt" in the working directory) as one line "<number>\t<text>", the text's backslashes and
// line breaks written as "\\" and "\n"; a send to an address that is not digits with an optional
// leading '+' fails with an IOException.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static final String SCHEME = "sms://";

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name.substring(SCHEME.length());
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (!address.matches("\\+?[0-9]+")) {
            throw new IOException("invalid SMS address: " + address);
        }
        String text = ((Text) msg).payload;
        text = text == null ? "" : text.replace("\\", "\\\\").replace("\n", "\\n");
        String path = System.getProperty("sms.outbox", "sms-outbox.txt");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
            out.write(address + "\t" + text + "\n");
        }
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
