/*
 * Stand-in for the phone's SMS service API (javax.wireless.messaging), which no registry serves:
 * only the members that unnamed.AppState uses.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    void setPayloadText(String data);
}
