/*
 * Stand-in for javax.wireless.messaging.MessageConnection of JSR-120 (Wireless Messaging API),
 * which the handset supplies and which is not in the MicroEmulator jar. Compile-only: only the
 * members SmsSender calls (close comes from Connection).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
