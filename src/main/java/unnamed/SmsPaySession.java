/*
 * Runs a premium-SMS purchase screen for a MIDlet. The constructor reads application properties
 * and bundled resources to pick a mode, a carrier index, prices and vendor text. open() then
 * prepares one purchase, and the host calls paint, pollStatus and handleKey from its loop. paint
 * sets the loaded flag once it has drawn the loading popup, and only then can the next pollStatus
 * build the slots array of messages. Later polls show the disclosure popup and send one message
 * for each confirmed left-key press. Progress for each purchase index is kept in sentFlags and
 * stored in the "_paysmscount" record store, and the caller reads the outcome from element 0 of
 * the array pollStatus returns.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class SmsPaySession
{
    private String gameCode;
    private int leftKey;
    private int rightKey;
    private boolean swapSoftKeys;
    /**
     * Holds, for each purchase index, the slot the next paid message will use. A value of 1 means
     * no paid message has been sent yet, because slot 0 holds the free or placeholder message.
     * saveSentCounts loads and stores this array.
     */
    private byte[] sentFlags;
    private int payIndex;
    private boolean blocked;
    private String itemName;
    /**
     * pollStatus returns this array. Element 0 is set to "1" once the slots are built, to "2" when
     * the purchase counts as paid, and to "3" when the user backed out unpaid. Element 1 is only
     * ever cleared.
     */
    private String[] statusCodes;
    private StringBuffer messageBuffer;
    private String userTipTemplate;
    private int totalPrice;
    private boolean payButtonVisible;
    private boolean sending;
    private int vendorNumber;
    private TextPopup loadingBox;
    private boolean loaded;
    private String[] serviceNames;
    /**
     * Lists the messages for the current purchase. Slot 0 is either a free message (price 0) or a
     * placeholder (price 1), and every later slot carries unitPrice in fen.
     */
    private SmsOption[] slots;
    private int unitPrice;
    private String vendorName;
    private String supportPhone;
    private boolean failed;
    private boolean ready;
    private TextPopup hintBox;
    private boolean sendRequested;
    private String statusText;
    private int sentCount;
    /**
     * Counts the leading slots that the texts do not count as paid. For example, 3 slots with
     * freeCount 1 are shown as 2 messages to pay for.
     */
    private int freeCount;
    private static final char[] serviceSuffixes = new char[]{'A', 'B'};
    private int serviceIndex;
    private boolean bonusEnabled;
    private String smscNumber;
    /**
     * Is 0 when /dcn.bin did not load, so codes come from properties or /yicha.txt. Is 1 when it
     * did load, so codes come from SmsCodes or the saved record.
     */
    private int mode;
    private SmsPriceInfo priceInfo;
    private String[][] smscPrefixes;
    private String serviceTag;
    private String fallbackText;
    private String tipText;
    private String secondaryCode;
    private String primaryCode;
    /**
     * open sets this and pollStatus advances it after each slot build. Phase 0 builds the single
     * free first message; any other value builds the paid list.
     */
    private int phase;
    private String[] statusFields;
    private String[] savedRecord;
    private boolean fullQuota;
    /**
     * Index 0 is the background, 1 the popup text, 2 the pay label and 3 the back label.
     */
    private int[] colors;
    private int padX;
    private int padY;
    private int boxWidth;
    /**
     * Marks the top of the soft-key strip. The hint popup uses it as its height, and the separator
     * line is drawn just below it.
     */
    private int boxY;
    private Hashtable dcnTable;

    public SmsPaySession(String gameCode, int statusCount, MIDlet midlet, Font font)
    {
        // Fixes the screen at 240 by 320 and the soft keys at -6 for pay and -7 for back.
        this(gameCode, statusCount, 240, 320, midlet, -6, -7, font);
    }

    private SmsPaySession(String gameCode, int statusCount, int screenWidth, int screenHeight, MIDlet midlet, int leftKey, int rightKey, Font font)
    {
        try
        {
            this.phase = 0;
            this.bonusEnabled = false;
            this.fullQuota = false;
            this.sentFlags = null;
            this.fallbackText = null;
            this.tipText = null;
            this.primaryCode = null;
            this.secondaryCode = null;
            this.smscPrefixes = null;
            this.colors = new int[] { 0x808080, 0xFFFFFF, 0xFF0000, 0xFFFFFF };

            this.gameCode = gameCode;
            this.statusCodes = new String[2];
            AppState.font = font;
            AppState.screenWidth = screenWidth;
            AppState.screenHeight = screenHeight;
            this.swapSoftKeys = false;
            AppState.midlet = midlet;
            this.leftKey = leftKey;
            this.rightKey = rightKey;
            // The PayLeft and PayRight properties override the built-in left and right labels.
            if ((AppState.leftLabel = AppState.getProperty("PayLeft")) == null)
            {
                AppState.leftLabel = "点播";
            }
            if ((AppState.rightLabel = AppState.getProperty("PayRight")) == null)
            {
                AppState.rightLabel = "返回";
            }
            AppState.statusFlags = new byte[statusCount];
            AppState.saveCounts(false);
            this.payButtonVisible = false;
            this.sending = false;
            this.statusCodes[0] = null;
            this.statusCodes[1] = null;
            this.hintBox = null;
            this.loaded = false;
            this.ready = false;
            this.padX = 2;
            this.padY = 2;
            this.boxWidth = AppState.screenWidth - 4;
            // Leaves room at the bottom for one line of soft-key labels. With a 320-pixel screen
            // and a 16-pixel font: 320 - 4 - 16 - 5 = 295.
            this.boxY = AppState.screenHeight - 4 - AppState.font.getHeight() - 5;
            this.vendorNumber = -1;
            this.failed = false;
            this.sendRequested = false;
            this.serviceNames = new String[2];
            this.slots = null;
            this.sentCount = 0;
            this.freeCount = 0;
            this.serviceIndex = 0;
            this.sentFlags = new byte[statusCount];
            // On the first run the store holds no record, so every flag is set to 1 and written.
            // On later runs the stored bytes are loaded into sentFlags.
            saveSentCounts(false);

            String priceProp;
            if ((priceProp = AppState.getProperty("smsPric")) != null)
            {
                // After decode, the numeric part in AppState.lastNumeric is read as the
                // per-message price in fen. The default is 200.
                AppState.decode(priceProp);
                this.unitPrice = Integer.parseInt(AppState.lastNumeric);
            }
            else
            {
                this.unitPrice = 200;
            }

            // Whether this table loads decides the mode for the whole session.
            this.dcnTable = AppState.loadTable("/dcn.bin");
            if (this.dcnTable == null)
            {
                this.mode = 0;
                try
                {
                    String[] sdmLists = new String[2];
                    if (this.fallbackText == null)
                    {
                        // The file is read only in mode 0. If it loads, it also skips the SMSC
                        // carrier detection below.
                        this.fallbackText = readResource("/yicha.txt");
                    }
                    if (this.secondaryCode == null && this.primaryCode == null && this.fallbackText != null && this.fallbackText.length() > 0)
                    {
                        // Text before the first "|" becomes primaryCode and the rest becomes
                        // secondaryCode. pollStatus later puts these into every paid slot in place
                        // of the paysms property.
                        int idx = this.fallbackText.indexOf("|");
                        this.secondaryCode = this.fallbackText.substring(idx + 1);
                        this.primaryCode = this.fallbackText.substring(0, idx);
                        if (this.tipText == null)
                        {
                            this.tipText = readResource("/yichaTip.txt");
                        }
                    }
                    if (this.fallbackText == null)
                    {
                        // The device's SMS center number decides which carrier list applies. When
                        // the property is absent, serviceIndex stays 0.
                        this.smscNumber = System.getProperty("wireless.messaging.sms.smsc");
                        if (this.smscNumber != null)
                        {
                            // Drops the country code so the number can be matched by prefix. A
                            // number containing "+86" loses its first three characters; one
                            // containing "+086" loses its first four.
                            if (this.smscNumber.indexOf("+86") != -1)
                            {
                                this.smscNumber = this.smscNumber.substring(3, this.smscNumber.length());
                            }
                            else if (this.smscNumber.indexOf("+086") != -1)
                            {
                                this.smscNumber = this.smscNumber.substring(4, this.smscNumber.length());
                            }

                            // a missing or unreadable /sdm.bin ends the carrier lookup here
                            InputStream sdmStream = getClass().getResourceAsStream("/sdm.bin");
                            // The resource holds two UTF strings, and each is a key that
                            // AppState.loadObject turns into a table of string rows.
                            DataInputStream sdmData = new DataInputStream(sdmStream);
                            sdmLists[0] = sdmData.readUTF();
                            sdmLists[1] = sdmData.readUTF();
                            sdmData.close();

                            // Scans the lists in order. The first list whose row 0 holds a prefix
                            // at the very start of the SMSC number sets serviceIndex, and the
                            // found flag stops the outer loop at that list.
                            boolean found = false;
                            for (int i = 0; i < sdmLists.length; i++)
                            {
                                Object[] packed = AppState.loadObject(sdmLists[i]);
                                if (packed != null)
                                {
                                    this.smscPrefixes = new String[packed.length][];
                                    for (int j = 0; j < packed.length; j++)
                                    {
                                        this.smscPrefixes[j] = (String[]) packed[j];
                                    }
                                    for (int j = 0; j < this.smscPrefixes[0].length; j++)
                                    {
                                        if (this.smscNumber.indexOf(this.smscPrefixes[0][j]) == 0)
                                        {
                                            this.serviceIndex = i;
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                if (found)
                                {
                                    break;
                                }
                            }

                            // A match in the second list switches the price to the smsPric1
                            // property, with 200 as the default.
                            if (this.serviceIndex != 0)
                            {
                                String priceProp1;
                                if ((priceProp1 = AppState.getProperty("smsPric1")) != null)
                                {
                                    AppState.decode(priceProp1);
                                    this.unitPrice = Integer.parseInt(AppState.lastNumeric);
                                }
                                else
                                {
                                    this.unitPrice = 200;
                                }
                            }
                        }
                    }
                }
                catch (Exception dcnEx)
                {
                }
            }
            else
            {
                // Mode 1 keeps four status fields. Field 0 "0" means no free message codes are
                // available, and open sets the other fields when there are.
                this.mode = 1;
                this.statusFields = new String[4];
                this.statusFields[0] = "0";
            }

            String userTips;
            // When SMS-userTips is set, buildMessage uses its text as a template and rebuilds it
            // into the one messageBuffer each time.
            if ((userTips = AppState.getProperty("SMS-userTips")) != null)
            {
                this.messageBuffer = new StringBuffer();
                this.userTipTemplate = userTips;
            }

            for (int i = 0; i < serviceSuffixes.length; i++)
            {
                // Reads one service name for each suffix, A and B; serviceIndex later picks which
                // one to use. A missing property falls back to the MIDlet name.
                this.serviceNames[i] = AppState.getProperty("GameServiceName" + serviceSuffixes[i]);
                if (this.serviceNames[i] == null)
                {
                    this.serviceNames[i] = AppState.getProperty("MIDlet-Name");
                }
                else
                {
                    AppState.decode(this.serviceNames[i]);
                    this.serviceNames[i] = AppState.lastText;
                }
            }

            String vendorProp;
            // The vendor property is chosen by serviceIndex, so a second-list carrier reads
            // SP-Vendor1. Its number becomes vendorNumber, which buildMessage switches on: -2
            // gives a short text and 0 gives the search-service text. An absent property gives -1
            // and a placeholder name.
            if ((vendorProp = AppState.getProperty("SP-Vendor" + this.serviceIndex)) != null)
            {
                AppState.decode(vendorProp);
                this.vendorNumber = Integer.parseInt(AppState.lastNumeric);
                this.vendorName = AppState.lastText;
            }
            else
            {
                this.vendorNumber = -1;
                this.vendorName = "示例服务商";
            }

            this.supportPhone = AppState.getProperty("KeFuTel");
            // Prints the raw property value before it is decoded.
            System.out.println("KeFuTel=" + this.supportPhone);
            if (this.supportPhone != null)
            {
                AppState.decode(this.supportPhone);
                this.supportPhone = AppState.lastText;
            }
        }
        catch (Exception initEx)
        {
        }
    }

    public final void open(int price, int index, String itemName, boolean bonus, boolean fullQuota)
    {
        try
        {
            // Prices are held in fen, so a price of 4 becomes 400.
            this.totalPrice = price * 100;
            this.payIndex = index;
            this.itemName = itemName;
            this.statusCodes[0] = null;
            this.statusCodes[1] = null;
            this.blocked = false;
            this.payButtonVisible = false;

            // an smsext entry matching the reference values skips the payment screen
            String extProp;
            // Once blocked is set, pollStatus reports "2" at once and paint draws nothing.
            if ((extProp = AppState.getProperty("smsext" + index)) != null)
            {
                AppState.loadValue("9i3qFbeTAAs7zidbjCya2IIn7I1RZDigmyiWM2==");
                // Takes the hashes of the reference pair before loadValue overwrites lastText and
                // lastNumeric with the property's decoded values.
                int h1 = AppState.lastText.hashCode();
                int h2 = AppState.lastNumeric.hashCode();
                AppState.loadValue(extProp);
                if (h1 != AppState.lastText.hashCode() && h2 != AppState.lastText.hashCode())
                {
                    if (h1 == AppState.lastNumeric.hashCode() || h2 == AppState.lastText.hashCode())
                    {
                        this.blocked = true;
                    }
                }
                else
                {
                    this.blocked = true;
                }
            }

            this.hintBox = null;
            // The loading popup must be painted before pollStatus builds slots, because only paint
            // sets loaded.
            this.loadingBox = new TextPopup((byte) 0);
            this.loadingBox.setup("加载中...", 2, 2, AppState.screenWidth - 4, AppState.screenHeight - 4, Graphics.HCENTER | Graphics.VCENTER);
            this.loaded = false;

            // ready together with loaded makes the next pollStatus build the slots.
            this.ready = true;
            this.sendRequested = false;
            this.sentCount = 0;
            this.freeCount = 0;
            this.failed = false;
            this.bonusEnabled = bonus;
            this.fullQuota = fullQuota;

            if (this.mode == 1)
            {
                // Reading with false returns the record stored for this index, or null if there is
                // none. As it is used here, the record holds: 0 paid secondary, 1 paid primary, 2
                // paid message count, 3 unit price in fen, 4 service tag, 5 free secondary and 6
                // free primary.
                this.savedRecord = AppState.sendRecord(false, this.payIndex, 0, null, 0, null, null, null, null);
                if (this.savedRecord == null)
                {
                    // The vendor id is the first three characters of gameCode. The game id is "0"
                    // followed by characters 3 and 4. For example, "12345" gives "123" and "045".
                    String vendor = this.gameCode.substring(0, 3);
                    String game = "0" + this.gameCode.substring(3, 5);
                    String amount = "" + (this.totalPrice / 100);
                    String model = "101";
                    String action = "01";

                    // Any exception thrown here is caught at the end of open, so the phase and
                    // resume steps after it are skipped.
                    if (vendor == null || game == null || vendor.length() != 3 || game.length() != 3 || !SmsCodes.isValid(vendor) || !SmsCodes.isValid(game))
                    {
                        throw new IllegalArgumentException("无效厂商、游戏ID！");
                    }
                    if (action.length() != 2 || !SmsCodes.isValid(action))
                    {
                        throw new IllegalArgumentException("无效动作ID！");
                    }
                    if (model.length() != 3 || !SmsCodes.isValid(model))
                    {
                        throw new IllegalArgumentException("无效机型ID！");
                    }
                    // The amount in yuan must be one or two digits and even. An amount of 4
                    // passes; 3 and 100 both throw.
                    if (amount == null || amount.length() > 2 || !SmsCodes.isValid(amount))
                    {
                        throw new IllegalArgumentException("无效计费金额！");
                    }
                    if (Integer.parseInt(amount) % 2 != 0)
                    {
                        throw new IllegalArgumentException("无效计费金额！");
                    }

                    SmsPriceInfo info = new SmsPriceInfo();
                    String[] row = SmsCodes.lookup(vendor, game, action, model);
                    int unit = Integer.parseInt(row[2]);
                    info.paidSecondary = row[0];
                    info.paidPrimary = row[1];
                    info.unitPrice = unit;
                    info.serviceTag = row[3];
                    // With amount 4 and a unit of 2 yuan, two paid messages are needed.
                    info.messageCount = Integer.parseInt(amount) / unit;
                    // Free message codes are fetched only when the row's fifth field is "true".
                    if (row[4].equals("true"))
                    {
                        String[] row2 = SmsCodes.lookupFreeCodes(vendor, game, action, model, amount);
                        info.freeSecondary = row2[0];
                        info.freePrimary = row2[1];
                    }
                    this.priceInfo = info;
                }
                else
                {
                    this.priceInfo = null;
                }

                // Free codes from the saved record take priority over looked-up ones. Either
                // source sets field 0 to "1", which starts the purchase with a free message.
                if ((this.savedRecord != null && this.savedRecord[5].length() > 0 && this.savedRecord[6].length() > 0)
                    || (this.priceInfo != null && this.priceInfo.freeSecondary != null && this.priceInfo.freePrimary != null))
                {
                    this.statusFields[0] = "1";
                    this.statusFields[2] = "";
                    if (this.savedRecord != null && this.savedRecord[5].length() > 0 && this.savedRecord[6].length() > 0)
                    {
                        this.statusFields[1] = this.savedRecord[6];
                        this.statusFields[3] = this.savedRecord[5];
                    }
                    else
                    {
                        this.statusFields[1] = this.priceInfo.freePrimary;
                        this.statusFields[3] = this.priceInfo.freeSecondary;
                    }
                }
                else
                {
                    this.statusFields[0] = "0";
                }
                if (this.priceInfo != null)
                {
                    this.serviceTag = this.priceInfo.serviceTag;
                }
            }

            // Mode 0, and mode 1 without free codes, start straight at the paid phase with one
            // slot counted as free.
            if (this.mode == 0 || (this.statusFields != null && this.statusFields[0] == "0"))
            {
                this.phase = 1;
                this.freeCount = 1;
            }
            else
            {
                this.phase = 0;
            }
            // Taking sentCount from stored progress lets an interrupted purchase resume at its
            // stored slot.
            restoreSentCount();
        }
        catch (Exception openEx)
        {
        }
    }

    /**
     * Copies the stored progress for payIndex into sentCount. If the index is out of range,
     * sentCount keeps its old value.
     */
    private void restoreSentCount()
    {
        try
        {
            this.sentCount = this.sentFlags[this.payIndex];
        }
        catch (Exception restoreEx)
        {
        }
    }

    public final void paint(Graphics g)
    {
        try
        {
            if (this.blocked)
            {
                return;
            }
            g.setFont(AppState.font);
            g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
            g.setColor(this.colors[0]);
            g.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
            // The loading popup is drawn only until a hint popup exists. Drawing it is what sets
            // loaded.
            if (this.loadingBox != null && this.hintBox == null)
            {
                g.setColor(this.colors[1]);
                this.loadingBox.paint(g);
                this.loaded = true;
            }
            if (this.hintBox != null)
            {
                g.setColor(this.colors[1]);
                this.hintBox.paint(g);
                g.drawLine(0, this.padY + this.boxY, AppState.screenWidth, this.padY + this.boxY);
                // Without the swap, back is drawn at the right and pay at the left; with it, the
                // sides are mirrored. The pay label appears only after the popup has been scrolled
                // to its end and no send has failed. When vendorNumber is -2, the pay label keeps
                // the back label's colour.
                if (!this.swapSoftKeys)
                {
                    g.setColor(this.colors[3]);
                    g.drawString(AppState.rightLabel, AppState.screenWidth - AppState.font.stringWidth(AppState.rightLabel) - 2, this.padY + this.boxY + 2, Graphics.TOP | Graphics.LEFT);
                    if (!this.failed)
                    {
                        if (this.vendorNumber != -2)
                        {
                            g.setColor(this.colors[2]);
                        }
                        if (this.payButtonVisible)
                        {
                            g.drawString(AppState.leftLabel, 2, this.padY + this.boxY + 3, Graphics.TOP | Graphics.LEFT);
                            return;
                        }
                    }
                }
                else
                {
                    g.setColor(this.colors[3]);
                    g.drawString(AppState.rightLabel, 2, this.padY + this.boxY + 3, Graphics.TOP | Graphics.LEFT);
                    if (!this.failed)
                    {
                        if (this.vendorNumber != -2)
                        {
                            g.setColor(this.colors[2]);
                        }
                        if (this.payButtonVisible)
                        {
                            g.drawString(AppState.leftLabel, AppState.screenWidth - AppState.font.stringWidth(AppState.leftLabel) - 2, this.padY + this.boxY + 2, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
        catch (Exception paintEx)
        {
        }
    }

    /**
     * Ignores every key while a send is in progress or before the slots exist.
     */
    public final void handleKey(int keyCode)
    {
        if (this.sending)
        {
            return;
        }
        try
        {
            if (this.slots == null)
            {
                return;
            }
            // The left key only requests a send, and the next pollStatus performs it. It works
            // only once the text has been scrolled to its end and no send has failed.
            if (keyCode == this.leftKey)
            {
                if (!this.payButtonVisible)
                {
                    return;
                }
                if (this.failed)
                {
                    return;
                }
                this.sendRequested = true;
                return;
            }
            // The right key ends the session: it decides whether the purchase counts as paid,
            // saves both flag arrays, and then either stores the progress or finishes.
            if (keyCode == this.rightKey)
            {
                if (this.bonusEnabled)
                {
                    // With bonus enabled, the purchase counts as paid only when sentCount is
                    // greater than the number of paid messages; 3 slots with freeCount 1 need
                    // sentCount 3. Without bonus, any paid message is enough: sentCount 2 and
                    // freeCount 1 give 1 > 0.
                    if (this.sentCount > this.slots.length - this.freeCount)
                    {
                        this.statusCodes[0] = "2";
                        this.sentFlags[this.payIndex] = 1;
                        AppState.statusFlags[this.payIndex] = 1;
                    }
                    else
                    {
                        this.statusCodes[0] = "3";
                        AppState.statusFlags[this.payIndex] = 0;
                    }
                }
                else if (this.sentCount - this.freeCount > 0)
                {
                    this.statusCodes[0] = "2";
                    AppState.statusFlags[this.payIndex] = 1;
                }
                else
                {
                    this.statusCodes[0] = "3";
                    AppState.statusFlags[this.payIndex] = 0;
                }
                saveSentCounts(true);
                AppState.saveCounts(true);
                // An unpaid exit whose flag is not 1 has sent some paid messages. That progress is
                // written through sendRecord so the next open can rebuild from the saved codes.
                if (this.statusCodes[0] == "3" && this.sentFlags[this.payIndex] != 1)
                {
                    String text;
                    if (this.priceInfo != null)
                    {
                        text = this.priceInfo.freePrimary;
                    }
                    else
                    {
                        text = this.savedRecord[6];
                    }
                    if (text != null && text.length() > 0 && this.mode == 1)
                    {
                        // Replaces the last character of the free primary text with the count
                        // still to send. With 3 slots, freeCount 1 and flag 2: 3 - 1 - 2 + 1 = 1.
                        text = text.substring(0, text.length() - 1) + (this.slots.length - this.freeCount - this.sentFlags[this.payIndex] + 1);
                    }
                    AppState.sendRecord(true, this.payIndex, this.slots.length - this.freeCount, this.serviceTag, this.unitPrice, this.slots[this.sentCount].secondaryText, this.slots[this.sentCount].primaryText, this.priceInfo != null ? this.priceInfo.freeSecondary : this.savedRecord[5], text);
                    return;
                }
                if (this.statusCodes[0] == "2")
                {
                    AppState.finish(this.payIndex);
                }
                return;
            }
            switch (keyCode)
            {
                case Canvas.UP:
                case Canvas.DOWN:
                    if (this.hintBox != null)
                    {
                        // Once the end of the text has been seen, the pay label becomes visible
                        // and stays so. This case falls through to the return in default.
                        this.hintBox.scroll(keyCode == Canvas.UP);
                        if (!this.payButtonVisible)
                        {
                            this.payButtonVisible = this.hintBox.endSeen;
                        }
                    }
                default:
                    return;
            }
        }
        catch (Exception keyEx)
        {
        }
    }

    /**
     * Picks the disclosure text in this order: the full-quota notice, then the user template, then
     * a built-in text chosen by vendorNumber and mode.
     */
    private String buildMessage()
    {
        String result = null;
        if (this.fullQuota)
        {
            String s;
            if ((s = AppState.getProperty("SMS-Full")) == null)
            {
                s = "（已达到短信上限，您可以免费使用。）";
            }
            result = "\n" + this.itemName + "\n" + s;
        }
        else if (this.userTipTemplate != null)
        {
            // The markers stand, in order, for: paid message count, per-message yuan, total yuan,
            // paid messages sent, messages left, item name, service tag and service name.
            String[] markers = new String[]{"&1&", "&2&", "&3&", "&4&", "&5&", "&6&", "&7&", "&8&"};
            this.messageBuffer.delete(0, this.messageBuffer.length());
            this.messageBuffer.append(this.userTipTemplate);

            for (int i = 0; i < markers.length; i++)
            {
                String current = this.messageBuffer.toString();
                this.messageBuffer.delete(0, this.messageBuffer.length());

                // Copies the text between matches and puts each marker's value in place of the
                // marker; every marker is three characters long. For example, "A&1&B" with 3 slots
                // and freeCount 1 becomes "A2B".
                int start = 0;
                while (true)
                {
                    int idx;
                    if ((idx = current.indexOf(markers[i], start)) != -1)
                    {
                        this.messageBuffer.append(current.substring(start, idx));
                        String replacement = "";
                        switch (i)
                        {
                            case 0:
                                replacement = "" + (this.slots.length - this.freeCount);
                                break;
                            case 1:
                                replacement = "" + (this.slots[this.sentCount].price / 100);
                                break;
                            case 2:
                                replacement = "" + (this.totalPrice / 100);
                                break;
                            case 3:
                                replacement = "" + (this.sentCount - this.freeCount);
                                break;
                            case 4:
                                replacement = "" + (this.slots.length - this.sentCount);
                                break;
                            case 5:
                                replacement = this.itemName;
                                break;
                            case 6:
                                replacement = this.serviceTag;
                                break;
                            case 7:
                                replacement = this.serviceNames[this.serviceIndex];
                                break;
                        }
                        this.messageBuffer.append(replacement);
                        start = idx + 3;
                        // A marker at the very end ends the scan, since nothing after it is left
                        // to copy.
                        if (start < current.length())
                        {
                            continue;
                        }
                    }
                    else
                    {
                        this.messageBuffer.append(current.substring(start, current.length()));
                    }
                    break;
                }
            }

            result = this.messageBuffer.toString();
        }
        else
        {
            // When vendorNumber is neither -2 nor 0, the text depends on mode. In mode 0, tipText
            // from /yichaTip.txt replaces the vendor disclosure. In mode 1, the service tag is
            // appended.
            switch (this.vendorNumber)
            {
                case -2:
                    result = "\n" + this.itemName;
                    break;
                case 0:
                    result = "\n 短信点播信息搜索业务看使用技巧，获送" + this.itemName + ",信息费" + (this.slots[this.sentCount].price / 100) + "元/条，共" + (this.slots.length - this.freeCount) + "条，合计" + (this.totalPrice / 100) + "元，不含通信费。点击“确认”开始享受服务，返回则不扣费。客服电话：" + this.supportPhone + "\n您已经发送" + (this.sentCount - this.freeCount) + "条短信，还需发送" + (this.slots.length - this.sentCount) + "条短信。";
                    break;
                default:
                    if (this.mode == 0 || this.mode == 2)
                    {
                        String base = this.itemName + " 需要发送" + (this.slots.length - this.freeCount) + "条短信," + "已发送" + (this.sentCount - this.freeCount) + "条，还需发送" + (this.slots.length - this.sentCount) + "条。\n";
                        if (this.tipText != null)
                        {
                            result = base + this.tipText;
                        }
                        else
                        {
                            result = base + "您将选择使用由" + this.vendorName + "提供的" + this.slots[this.sentCount].serviceName + "，信息费" + (this.slots[this.sentCount].price / 100) + "元/条(不含通信费)，需要发送" + (this.slots.length - this.freeCount) + "条短信，共" + (this.totalPrice / 100) + "元(不含通信费)。继续点播获取游戏短信攻略，返回则不扣费。客服电话：" + this.supportPhone + "。";
                        }
                    }
                    else if (this.mode == 1)
                    {
                        result = this.itemName + "  " + "\n需要发送" + (this.slots.length - this.freeCount) + "条短信,共" + (this.totalPrice / 100) + "元(不含通信费)。" + " 已发送" + (this.sentCount - this.freeCount) + "条，还需发送" + (this.slots.length - this.sentCount) + "条。客服电话：" + this.supportPhone + "。\n" + this.serviceTag;
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Meant to be called every frame. It always returns the same statusCodes array, changed in
     * place.
     */
    public final String[] pollStatus()
    {
        try
        {
            if (this.blocked)
            {
                this.statusCodes[0] = "2";
                return this.statusCodes;
            }
            if (this.ready && this.loaded)
            {
                this.ready = false;
                // The extra 1 is slot 0. For example, 400 / 200 + 1 = 3 slots.
                int count = this.totalPrice / this.unitPrice + 1;
                if (this.mode == 1)
                {
                    // Mode 1 reads the saved record again. With no record, count and price come
                    // from priceInfo, with the unit in yuan multiplied by 100 to give fen. With a
                    // record, they come from the record, and sentCount comes from the flags.
                    this.savedRecord = AppState.sendRecord(false, this.payIndex, 0, null, 0, null, null, null, null);
                    if (this.savedRecord == null)
                    {
                        count = this.priceInfo.messageCount + 1;
                        this.unitPrice = this.priceInfo.unitPrice * 100;
                    }
                    else
                    {
                        count = Integer.parseInt(this.savedRecord[2]);
                        this.sentCount = this.sentFlags[this.payIndex];
                        count++;
                        this.unitPrice = Integer.parseInt(this.savedRecord[3]);
                        this.serviceTag = this.savedRecord[4];
                    }
                }
                SmsOption[] temp;
                // In phase 0, only slot 0 is filled, with the free message. The send path forces
                // sentCount to 0 while slot 0 is free, so the other entries are not read.
                if (this.phase == 0)
                {
                    temp = new SmsOption[count];
                    temp[0] = new SmsOption();
                    temp[0].price = 0;
                    if (this.mode == 1)
                    {
                        if (this.savedRecord == null)
                        {
                            temp[0].primaryText = this.priceInfo.freePrimary;
                            temp[0].secondaryText = this.priceInfo.freeSecondary;
                        }
                        else
                        {
                            temp[0].primaryText = this.savedRecord[6];
                            temp[0].secondaryText = this.savedRecord[5];
                        }
                    }
                    temp[0].serviceName = this.serviceNames[this.serviceIndex];
                }
                else
                {
                    // The placeholder slot 0 has price 1 and empty texts. Sending starts at the
                    // stored flag, which is at least 1, so this slot is skipped.
                    temp = new SmsOption[count];
                    temp[0] = new SmsOption();
                    temp[0].price = 1;
                    temp[0].primaryText = "";
                    temp[0].secondaryText = "";
                    temp[0].serviceName = this.serviceNames[this.serviceIndex];
                    if (this.mode == 0)
                    {
                        if (this.fallbackText == null)
                        {
                            // The property key joins the service suffix and the purchase index;
                            // serviceIndex 0 and payIndex 3 give "paysmsA3". Its decoded text and
                            // number fill every paid slot.
                            AppState.decode(AppState.getProperty("paysms" + serviceSuffixes[this.serviceIndex] + this.payIndex));
                        }
                        else
                        {
                            AppState.lastText = this.primaryCode;
                            AppState.lastNumeric = this.secondaryCode;
                        }
                        for (int i = 1; i < count; i++)
                        {
                            temp[i] = new SmsOption();
                            temp[i].price = this.unitPrice;
                            temp[i].primaryText = AppState.lastText;
                            temp[i].secondaryText = AppState.lastNumeric;
                            temp[i].serviceName = this.serviceNames[this.serviceIndex];
                        }
                    }
                    else if (this.mode == 1)
                    {
                        if (this.statusFields[0] != "0")
                        {
                            AppState.lastText = "";
                        }
                        for (int i = 1; i < count; i++)
                        {
                            temp[i] = new SmsOption();
                            temp[i].price = this.unitPrice;
                            if (this.savedRecord == null)
                            {
                                temp[i].primaryText = this.priceInfo.paidPrimary;
                                temp[i].secondaryText = this.priceInfo.paidSecondary;
                            }
                            else
                            {
                                temp[i].primaryText = this.savedRecord[1];
                                temp[i].secondaryText = this.savedRecord[0];
                            }
                            temp[i].serviceName = this.serviceNames[this.serviceIndex];
                        }
                    }
                }
                // Advancing phase means the rebuild after the free message, when ready is set
                // again, produces the paid list.
                this.phase++;
                this.slots = temp;
                // Clearing the loading popup stops paint from drawing it.
                this.loadingBox = null;
                this.statusCodes[0] = "1";
                return this.statusCodes;
            }
            if (this.slots == null)
            {
                return this.statusCodes;
            }
            // While slot 0 is free, the fixed free-message popup is shown in place of the
            // disclosure text.
            if (this.slots[0].price == 0)
            {
                this.freeCount = 1;
                if (this.hintBox == null)
                {
                    this.hintBox = new TextPopup();
                    this.hintBox.setup("\n为了您能更好的体验到游戏的精彩,欢迎您发送免费短信,体验游戏极品道具和服务,本条免费", this.padX, this.padY, this.boxWidth, this.boxY, Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (this.hintBox == null && this.sentCount < this.slots.length)
            {
                this.hintBox = new TextPopup((byte) 0);
                this.statusText = buildMessage();
                this.hintBox.setup(this.statusText, this.padX, this.padY, this.boxWidth, this.boxY, Graphics.TOP | Graphics.LEFT);
                this.payButtonVisible = this.hintBox.endSeen;
            }
            if (this.sendRequested)
            {
                this.sendRequested = false;
                this.sending = true;
                System.out.println("send ---0");
                // While the free slot is unsent, slot 0 is used. Otherwise sending resumes at the
                // stored index.
                if (this.slots[0].price != 0 || this.ready)
                {
                    restoreSentCount();
                }
                else
                {
                    this.sentCount = 0;
                }
                System.out.println("send ---1");
                // With full quota, the step counts as a success without sending anything.
                if (this.fullQuota || AppState.sendMessage(this.slots[this.sentCount].primaryText, this.slots[this.sentCount].secondaryText))
                {
                    if (this.slots[0].price == 0)
                    {
                        // After the free message, setting ready makes the next poll rebuild the
                        // paid slots, because loaded is still true.
                        this.ready = true;
                        this.sendRequested = false;
                        this.sentCount = 1;
                        restoreSentCount();
                    }
                    else
                    {
                        // Advances and stores the position in memory; for example, 1 becomes 2.
                        this.sentFlags[this.payIndex] = (byte) (++this.sentCount);
                    }
                    // When the purchase is complete, the flag goes back to 1 so a later purchase
                    // of the same index starts fresh. Both flag arrays are then saved before
                    // finish.
                    if (this.sentCount >= this.slots.length)
                    {
                        this.sendRequested = false;
                        this.statusCodes[0] = "2";
                        this.sentFlags[this.payIndex] = 1;
                        saveSentCounts(true);
                        AppState.statusFlags[this.payIndex] = 1;
                        AppState.saveCounts(true);
                        AppState.finish(this.payIndex);
                    }
                    this.hintBox = null;
                    this.sending = false;
                }
                else
                {
                    // After a failure, the pay label stays hidden and the left key does nothing
                    // until open is called again.
                    this.hintBox = new TextPopup((byte) 0);
                    this.hintBox.setup("发送失败……\n请返回后重试。", this.padX, this.padY, this.boxWidth, this.boxY, Graphics.TOP | Graphics.LEFT);
                    this.failed = true;
                    this.sending = false;
                    return this.statusCodes;
                }
            }
        }
        catch (Exception pollEx)
        {
        }
        return this.statusCodes;
    }

    /**
     * Reads the resource byte by byte, drops carriage returns (13) and line feeds (10) so the
     * lines join, and decodes the result as UTF-8. Returns null when the resource is missing or
     * cannot be read.
     */
    private static String readResource(String resource)
    {
        InputStream is = null;
        try
        {
            is = AppState.midlet.getClass().getResourceAsStream(resource);
        }
        catch (Exception readEx)
        {
        }
        String data = null;
        if (is != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try
            {
                int b;
                while ((b = is.read()) != -1)
                {
                    if (b != 13 && b != 10)
                    {
                        baos.write(b);
                    }
                }
                byte[] bytes = baos.toByteArray();
                data = new String(bytes, "UTF-8");
                is.close();
                baos.close();
            }
            catch (Exception readEx2)
            {
            }
        }
        return data;
    }

    /**
     * When force is set or the store is empty, the store is deleted and rebuilt with one record
     * holding sentFlags; an empty store first has every flag set to 1. Otherwise, record 1 is
     * loaded into sentFlags.
     */
    private void saveSentCounts(boolean force)
    {
        try
        {
            RecordStore rs;
            // count is taken before anything is written, so it tells whether this is the first
            // run.
            int count = (rs = RecordStore.openRecordStore("_paysmscount", true)).getNumRecords();
            if (force || count == 0)
            {
                rs.closeRecordStore();
                // Rebuilding the store keeps it to one record, so the first record id, 1, is the
                // one read back below.
                RecordStore.deleteRecordStore("_paysmscount");
                rs = RecordStore.openRecordStore("_paysmscount", true);
                if (count == 0)
                {
                    for (int i = 0; i < this.sentFlags.length; i++)
                    {
                        this.sentFlags[i] = 1;
                    }
                }
                rs.addRecord(this.sentFlags, 0, this.sentFlags.length);
                rs.closeRecordStore();
            }
            else
            {
                // Copies the stored bytes into the existing sentFlags array, starting at offset 0.
                rs.getRecord(1, this.sentFlags, 0);
                rs.closeRecordStore();
            }
        }
        catch (Exception saveEx)
        {
        }
    }
}
