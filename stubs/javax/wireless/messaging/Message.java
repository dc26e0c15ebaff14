// Stand-in for javax.wireless.messaging.Message of JSR-120 (WMA), which no registry serves:
// a compile-time and emulator stand-in, not the real API. It declares nothing the game calls.
package javax.wireless.messaging;

public interface Message {
}
