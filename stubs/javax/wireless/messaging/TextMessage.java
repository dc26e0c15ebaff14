// Stand-in for javax.wireless.messaging.TextMessage of JSR-120 (WMA), which no registry serves:
// a compile-time and emulator stand-in, not the real API. Only the member the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
