/*
 * A test helper runs a payment session inside headless MicroEmulator. It writes a temporary JAD
 * from a fixed header plus each test's settings, starts TestGame and redirects System.out into a
 * buffer. sms() picks the "SMS to " lines out of that buffer. Sessions are painted into a Graphics
 * that only records drawString text. Resource files are written beside the test classes, and
 * cleanUp deletes them, restores the console and clears the SMSC property, so every test calls it
 * in @After.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the payment screen as a game does: MicroEmulator as the phone, a JAD, keys, polls and paints. */
final class Phone
{
    private static final String JAD = "MIDlet-Name: 测试游戏\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
        + "MIDlet-1: Test,,unnamed.TestGame\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n";
    /**
     * Files written by resource, for cleanUp to delete.
     */
    private static final Vector resources = new Vector();
    private static ByteArrayOutputStream out;
    private static PrintStream console;

    static MIDlet start(String settings) throws Exception
    {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        write(jad, (JAD + settings + "\n").getBytes("UTF-8"));
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.TestGame"});
        // Only the first real console is kept, so a later start never saves an earlier redirect as
        // the console.
        if (console == null)
        {
            console = System.out;
        }
        // Each start gets a new buffer, so sms() only sees output since the latest start.
        out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        return MIDletBridge.getCurrentMIDlet();
    }

    static SmsPaySession session(String settings) throws Exception
    {
        return new SmsPaySession("12345", 4, start(settings), Font.getDefaultFont());
    }

    /** Opens item index and polls until the fee text is up, as the game's Canvas does. */
    static String open(SmsPaySession session, int price, int index, boolean bonus, boolean fullQuota)
    {
        session.open(price, index, "宝剑", bonus, fullQuota);
        String first = screen(session);
        // The first screen is captured before the two polls, so it shows what is drawn right after
        // open, such as the loading text.
        poll(session, 2);
        return first;
    }

    static String[] poll(SmsPaySession session, int times)
    {
        String[] status = null;
        for (int i = 0; i < times; i++)
        {
            status = session.pollStatus();
            screen(session);
        }
        return status;
    }

    /** Presses a key and polls as the game does; returns the status. */
    static String press(SmsPaySession session, int key)
    {
        session.handleKey(key);
        // Three polls follow each key so that the status has settled before it is returned.
        return poll(session, 3)[0];
    }

    static String screen(SmsPaySession session)
    {
        final StringBuffer text = new StringBuffer();
        // The anonymous Graphics overrides only drawString, so other drawing adds nothing and each
        // string is followed by '\n'.
        session.paint(new Graphics()
        {
            public void drawString(String s, int x, int y, int anchor)
            {
                text.append(s).append('\n');
            }
        });
        return text.toString();
    }

    static String sms()
    {
        try
        {
            // Every line not starting with "SMS to " is dropped, leaving only the sent messages.
            return out.toString("UTF-8").replaceAll("(?m)^(?!SMS to ).*\n", "");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static void resource(String name, byte[] data) throws Exception
    {
        // The file is written into the directory of the compiled test classes, so
        // getResourceAsStream("/" + name) finds it.
        File file = new File(new File(TestGame.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name);
        write(file, data);
        resources.addElement(file);
    }

    /** A game resource of UTF strings, with the count first when counted (the /dcn.bin form). */
    static void resource(String name, boolean counted, String[] strings) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        java.io.DataOutputStream data = new java.io.DataOutputStream(bytes);
        if (counted)
        {
            // The count is the number of pairs, as loadTable reads it: {"k", "v"} writes 1.
            data.writeInt(strings.length / 2);
        }
        for (int i = 0; i < strings.length; i++)
        {
            data.writeUTF(strings[i]);
        }
        resource(name, bytes.toByteArray());
    }

    static void cleanUp()
    {
        for (int i = 0; i < resources.size(); i++)
        {
            ((File) resources.elementAt(i)).delete();
        }
        resources.removeAllElements();
        System.clearProperty("wireless.messaging.sms.smsc");
        if (console != null)
        {
            System.setOut(console);
        }
    }

    private static void write(File file, byte[] data) throws Exception
    {
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(data);
        stream.close();
    }
}
