/*
 * A three-item shop runs on a full-screen Canvas and hands each purchase to one SmsPaySession. Key
 * presses either move the selection or, while a purchase is open, go to the session. A background
 * thread polls the session every 100 ms. When the status becomes "2" or "3", the thread stores the
 * outcome text and returns to the list. The buying flag is shared by the key, paint and poll
 * paths, and while it is set the session paints the whole screen.
 */
package example;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.SmsPaySession;

/**
 * Example game: the caller's part only. It lists three items, opens the payment screen for the
 * chosen one and shows the result of each purchase.
 */
public class ShopMIDlet extends MIDlet
{
    private ShopCanvas canvas;

    protected void startApp()
    {
        // startApp can run again after a pause, so the null check stops a second canvas and a
        // second polling thread from being created.
        if (this.canvas == null)
        {
            this.canvas = new ShopCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    private static final class ShopCanvas extends Canvas implements Runnable
    {
        /**
         * NAMES and PRICES are parallel arrays. The same index names an item, gives its price and
         * picks its AppState.statusFlags entry.
         */
        private static final String[] NAMES = new String[]{"生命药水", "神剑", "第二关"};
        private static final int[] PRICES = new int[]{2, 4, 6};
        private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        private final SmsPaySession session;
        private boolean buying;
        private int selected;
        private String result = "";

        ShopCanvas(MIDlet midlet)
        {
            setFullScreenMode(true);
            // The session is given NAMES.length slots, so every list index the shop passes to it
            // is in range.
            this.session = new SmsPaySession("12345", NAMES.length, midlet, this.font);
        }

        protected void paint(Graphics g)
        {
            if (this.buying)
            {
                this.session.paint(g);
                return;
            }
            g.setFont(this.font);
            g.setColor(0x000000);
            // The list is drawn on a fixed 240x320 area whatever the canvas size is.
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("商店（上下选择，左软键购买）", 4, 4, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < NAMES.length; i++)
            {
                // A flag value of 1 marks the item as bought; any other value shows no mark.
                String bought = AppState.statusFlags[i] == 1 ? "  已购买" : "";
                String line = (i == this.selected ? "> " : "  ") + NAMES[i] + "  " + PRICES[i] + "元" + bought;
                g.drawString(line, 4, 30 + i * (this.font.getHeight() + 4), Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(this.result, 4, 140, Graphics.TOP | Graphics.LEFT);
            g.drawString("购买", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
        }

        protected void keyPressed(int keyCode)
        {
            if (this.buying)
            {
                // The soft-key codes -6 and -7 are passed through raw, and every other key is
                // reduced to its game action first.
                this.session.handleKey(keyCode == -6 || keyCode == -7 ? keyCode : getGameAction(keyCode));
            }
            else if (getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN)
            {
                // Adding NAMES.length - 1 instead of subtracting 1 keeps the sum non-negative. UP
                // from 0 gives (0 + 2) % 3 = 2, and DOWN from 2 gives (2 + 1) % 3 = 0.
                this.selected = (this.selected + (getGameAction(keyCode) == UP ? NAMES.length - 1 : 1)) % NAMES.length;
            }
            else if (keyCode == -6 || getGameAction(keyCode) == FIRE)
            {
                // The session is opened before buying is set, so the polling thread never reads
                // the status of a session that has not been opened.
                this.session.open(PRICES[this.selected], this.selected, NAMES[this.selected], false, false);
                this.buying = true;
            }
            repaint();
        }

        public void run()
        {
            while (true)
            {
                if (this.buying)
                {
                    // The first array element is the status; any value other than "2" or "3" keeps
                    // the session on screen.
                    String status = this.session.pollStatus()[0];
                    if ("2".equals(status) || "3".equals(status))
                    {
                        this.result = NAMES[this.selected] + ("2".equals(status) ? "：购买成功" : "：未付费");
                        System.out.println("status " + status + " for item " + this.selected);
                        this.buying = false;
                    }
                }
                // The loop repaints even when no purchase is open, so the list keeps redrawing.
                repaint();
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }
}
