/*
 * Text is wrapped into lines no wider than a given width using AppState.font, and a window of
 * those lines starting at top is drawn. endSeen records whether the last line has been in view.
 * AppState.font must be set, and setup must run before paint or scroll, because both of them read
 * the line list it builds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPopup
{
    public boolean endSeen;
    private int top;
    private Vector lines;
    private int x;
    private int y;
    private int width;
    private int height;
    private int anchor;
    private int visibleLines;

    public TextPopup()
    {
        this((byte) 0);
    }

    /**
     * The start line is taken as given and not checked against the line count.
     */
    public TextPopup(byte top)
    {
        this.top = top;
    }

    public void setup(String text, int x, int y, int width, int height, int anchor)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.anchor = anchor;
        this.lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            int w = AppState.font.charWidth(c);
            // A line breaks at '\n', or when the next char would overflow while the line already
            // has text. The second condition puts a char wider than the box on a line of its own
            // instead of producing empty lines.
            if (c == '\n' || (lineWidth + w > width && line.length() > 0))
            {
                this.lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            if (c != '\n')
            {
                line.append(c);
                lineWidth += w;
            }
        }
        // The last line is always added, so empty text still gives one empty line.
        this.lines.addElement(line.toString());
        // Integer division: a height of two font heights, or a little more, gives 2 visible lines.
        this.visibleLines = height / AppState.font.getHeight();
        // endSeen starts true when every line fits in the window from top.
        this.endSeen = this.top + this.visibleLines >= this.lines.size();
    }

    public void paint(Graphics g)
    {
        int lineHeight = AppState.font.getHeight();
        int end = Math.min(this.lines.size(), this.top + this.visibleLines);
        int lineY = this.y;
        if (this.anchor == (Graphics.HCENTER | Graphics.VCENTER))
        {
            // Half of the unused height is added. One line in a box 100 high starts at y + (100 -
            // fontHeight) / 2.
            lineY += (this.height - (end - this.top) * lineHeight) / 2;
        }
        for (int i = this.top; i < end; i++)
        {
            String s = (String) this.lines.elementAt(i);
            if (this.anchor == (Graphics.HCENTER | Graphics.VCENTER))
            {
                // The text is centred on x + width / 2; x 10 and width 100 give 60.
                g.drawString(s, this.x + this.width / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                g.drawString(s, this.x, lineY, this.anchor);
            }
            lineY += lineHeight;
        }
    }

    /**
     * Scrolling stops at the first line and at the last full window. endSeen is set when the
     * window reaches the end and is never cleared, so scrolling back up leaves it true.
     */
    public void scroll(boolean up)
    {
        if (up)
        {
            if (this.top > 0)
            {
                this.top--;
            }
        }
        else if (this.top + this.visibleLines < this.lines.size())
        {
            this.top++;
        }
        if (this.top + this.visibleLines >= this.lines.size())
        {
            this.endSeen = true;
        }
    }
}
