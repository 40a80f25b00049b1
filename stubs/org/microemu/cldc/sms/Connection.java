/*
 * Stand-in for the phone network's SMS service: MicroEmulator's Connector opens "sms://NUMBER"
 * through this class. It sends nothing anywhere; each message sent prints one line
 * "SMS to NUMBER: TEXT", and an address without a number is refused.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        String address = name.substring(name.indexOf("//") + 2);
        int first = address.startsWith("+") ? 1 : 0;
        boolean digits = address.length() > first;
        for (int i = first; i < address.length(); i++)
        {
            digits = digits && Character.isDigit(address.charAt(i));
        }
        if (!digits)
        {
            throw new ConnectionNotFoundException("no number in " + name);
        }
        Connection connection = new Connection();
        connection.number = address;
        return connection;
    }

    public Message newMessage(String type)
    {
        return new Text();
    }

    public void send(Message message) throws IOException
    {
        System.out.println("SMS to " + this.number + ": " + ((Text) message).payload);
    }

    public void close()
    {
    }

    private static final class Text implements TextMessage
    {
        private String payload;

        public void setPayloadText(String data)
        {
            this.payload = data;
        }
    }
}
