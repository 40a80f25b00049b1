/*
 * Stand-in for the phone's SMS service API (javax.wireless.messaging), which no registry serves:
 * only the members that unnamed.AppState uses. The phone network behind it is
 * org.microemu.cldc.sms.Connection in this folder.
 */
package javax.wireless.messaging;

public interface Message
{
}
