/*
 * Stand-in for javax.wireless.messaging.TextMessage of JSR-120 (Wireless Messaging API), which the
 * handset supplies and which is not in the MicroEmulator jar. Compile-only: only the members
 * SmsSender calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    void setPayloadText(String data);
}
