/*
 * Static state is shared by the payment code: the font, screen size, MIDlet, soft-key labels,
 * per-item paid flags and the last decoded text/number pair. Helpers read JAD properties, keep the
 * flags and an unfinished payment in record stores, read bundled resource tables and send text
 * messages. getProperty and loadTable need midlet set first. Storage, resource and send errors are
 * caught inside each helper and show only as a null, a false or an array left as it was.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class AppState
{
    public static Font font;
    public static int screenWidth;
    public static int screenHeight;
    public static MIDlet midlet;
    public static String leftLabel;
    public static String rightLabel;
    /**
     * One byte per item slot; the tests treat 1 as paid and 0 as not paid.
     */
    public static byte[] statusFlags;
    public static String lastText;
    public static String lastNumeric;

    public static String getProperty(String name)
    {
        return midlet.getAppProperty(name);
    }

    /**
     * The value is split at its first '|' only. "GO12|10660001" gives text "GO12" and number
     * "10660001", while a value with no bar fills both fields with the whole string.
     */
    public static void decode(String value)
    {
        int idx = value.indexOf('|');
        if (idx == -1)
        {
            lastText = value;
            lastNumeric = value;
        }
        else
        {
            lastText = value.substring(0, idx);
            lastNumeric = value.substring(idx + 1);
        }
    }

    public static void loadValue(String value)
    {
        decode(value);
    }

    /**
     * With force set, or with an empty store, the store is rebuilt to hold exactly one record
     * copied from statusFlags. Otherwise record 1 is read back into statusFlags, so force=false
     * loads rather than saves.
     */
    public static void saveCounts(boolean force)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("_paystatus", true);
            int count = rs.getNumRecords();
            if (force || count == 0)
            {
                rs.closeRecordStore();
                // The store is deleted and recreated so that the new record gets id 1, which is
                // the id the load branch reads.
                RecordStore.deleteRecordStore("_paystatus");
                rs = RecordStore.openRecordStore("_paystatus", true);
                rs.addRecord(statusFlags, 0, statusFlags.length);
            }
            else
            {
                rs.getRecord(1, statusFlags, 0);
            }
            rs.closeRecordStore();
        }
        catch (Exception saveEx)
        {
        }
    }

    /**
     * The resource holds an int count followed by that many UTF key/value pairs. A missing
     * resource or any read error gives null, and a repeated key keeps its later value.
     */
    public static Hashtable loadTable(String resource)
    {
        try
        {
            InputStream is = midlet.getClass().getResourceAsStream(resource);
            if (is == null)
            {
                return null;
            }
            DataInputStream data = new DataInputStream(is);
            Hashtable table = new Hashtable();
            // A count of zero or less gives an empty table.
            for (int n = data.readInt(); n > 0; n--)
            {
                String key = data.readUTF();
                table.put(key, data.readUTF());
            }
            data.close();
            return table;
        }
        catch (Exception loadEx)
        {
            return null;
        }
    }

    /**
     * Groups are split on ';' and items on ','. "135,136,137;x," gives {"135","136","137"} and
     * {"x",""}. packed must not be null, because split calls indexOf on it.
     */
    public static Object[] loadObject(String packed)
    {
        Vector groups = split(packed, ';');
        Object[] result = new Object[groups.size()];
        for (int i = 0; i < result.length; i++)
        {
            Vector items = split((String) groups.elementAt(i), ',');
            String[] group = new String[items.size()];
            items.copyInto(group);
            result[i] = group;
        }
        return result;
    }

    /**
     * Empty pieces are kept: a trailing separator adds a final "", and an empty string gives one
     * "".
     */
    private static Vector split(String s, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        int idx;
        while ((idx = s.indexOf(separator, start)) != -1)
        {
            parts.addElement(s.substring(start, idx));
            start = idx + 1;
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    /**
     * With save set, seven UTF fields are written in this order: paidNumber, paidText, count,
     * unitPrice, tag, freeNumber, freeText. A null field is written as "", and the result is null.
     * With save clear, the other arguments are ignored and record 1 is read back as seven strings
     * in the same order. A missing store gives null.
     */
    public static String[] sendRecord(boolean save, int index, int count, String tag, int unitPrice, String paidNumber, String paidText, String freeNumber, String freeText)
    {
        try
        {
            RecordStore rs;
            if (save)
            {
                String[] fields = new String[]{paidNumber, paidText, "" + count, "" + unitPrice, tag, freeNumber, freeText};
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos);
                for (int i = 0; i < fields.length; i++)
                {
                    out.writeUTF(fields[i] == null ? "" : fields[i]);
                }
                byte[] bytes = baos.toByteArray();
                // The old store is removed first, so the new record is the only one and gets id 1,
                // which the read branch expects.
                finish(index);
                rs = RecordStore.openRecordStore("_payrecord" + index, true);
                rs.addRecord(bytes, 0, bytes.length);
                rs.closeRecordStore();
                return null;
            }
            rs = RecordStore.openRecordStore("_payrecord" + index, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            String[] record = new String[7];
            for (int i = 0; i < record.length; i++)
            {
                record[i] = in.readUTF();
            }
            return record;
        }
        catch (Exception recordEx)
        {
            return null;
        }
    }

    /**
     * A store that does not exist raises an exception, which is ignored.
     */
    public static void finish(int index)
    {
        try
        {
            RecordStore.deleteRecordStore("_payrecord" + index);
        }
        catch (Exception finishEx)
        {
        }
    }

    public static boolean sendMessage(String text, String number)
    {
        MessageConnection conn = null;
        try
        {
            conn = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            conn.send(message);
            return true;
        }
        catch (Exception sendEx)
        {
            return false;
        }
        finally
        {
            // The connection is closed on both success and failure, and a failure while closing is
            // ignored.
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception closeEx)
            {
            }
        }
    }
}
