package unnamed;

import javax.microedition.midlet.MIDlet;

/** The game MIDlet the tests start in MicroEmulator: it only hosts the payment screen. */
public class TestGame extends MIDlet
{
    protected void startApp()
    {
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
