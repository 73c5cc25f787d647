/*
 * Stand-in for javax.wireless.messaging.Message of JSR-120 (Wireless Messaging API), which the
 * handset supplies and which is not in the MicroEmulator jar. Compile-only: only the members
 * SmsSender calls.
 */
package javax.wireless.messaging;

public interface Message
{
    void setAddress(String addr);
}
