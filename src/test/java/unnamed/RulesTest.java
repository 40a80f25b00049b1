/*
 * Each test builds the phone with a variant of SmsPaySessionTest.SERVICE_A and checks one rule.
 * The checks use screen text, the status returned by a key press, the sent messages and
 * AppState.statusFlags. Keys -6 and -7 are used to pay and to go back. Status "2" means paid, "3"
 * not paid, "1" part paid, and null means the session is still loading.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

/** The rules, branches and error paths that the payment screen rests on. */
public class RulesTest
{
    /**
     * A /dcn.bin row. Its number, text, count and tag come back among the fields of the stored
     * unfinished payment.
     */
    private static final String CODE_ROW = "10665555,DCPAID,2,标签,false";

    @After
    public void cleanUp()
    {
        Phone.cleanUp();
    }

    @Test
    public void vendorNumberMinusTwoShowsOnlyTheItem() throws Exception
    {
        // Replacing the vendor's "|0" with "|-2" leaves only a blank line, the item name and the
        // labels on screen, and a single press pays.
        SmsPaySession session = Phone.session(SmsPaySessionTest.SERVICE_A.replaceAll("\\|0", "|-2"));
        Phone.open(session, 2, 0, false, false);
        assertEquals("\n宝剑\n返回\n点播\n", Phone.screen(session));
        assertEquals("2", Phone.press(session, -6));
    }

    @Test
    public void userTipsMarkersAreFilled() throws Exception
    {
        Phone.resource("dcn.bin", true, new String[]{"12304501101", CODE_ROW});
        // Each &n& marker is filled from the purchase. Price 4 at 2 per message gives &1&=2
        // messages, &2&=2, &3&=4 total, &4&=0 sent, &5&=2 left, &6&=item name, &7&=tag and
        // &8&=service name; a repeated &1& is filled again.
        SmsPaySession session = Phone.session(SmsPaySessionTest.SERVICE_A + "SMS-userTips: &1&条&2&元&3&元&4&已&5&余&6&-&7&-&8&&1&\n");
        Phone.open(session, 4, 0, false, false);
        assertEquals("2条2元4元0已2余宝剑-标签-道具服务2\n返回\n点播\n", Phone.screen(session));
    }

    @Test
    public void fullQuotaPaysWithoutSending() throws Exception
    {
        SmsPaySession session = Phone.session(SmsPaySessionTest.SERVICE_A + "SMS-Full: 已满额\n");
        // With fullQuota set, the SMS-Full text is shown and two presses reach status "2" with no
        // message sent and the item flagged as paid.
        Phone.open(session, 4, 0, false, true);
        assertEquals("\n宝剑\n已满额\n返回\n点播\n", Phone.screen(session));
        Phone.press(session, -6);
        assertEquals("2", Phone.press(session, -6));
        assertEquals("", Phone.sms());
        assertEquals(1, AppState.statusFlags[0]);
    }

    @Test
    public void aSendThatFailsShowsTheErrorAndNoPayKey() throws Exception
    {
        // paysmsA2 has no number after the bar, and the error text that item 2 shows after one
        // press proves that its send failed.
        SmsPaySession session = Phone.session(SmsPaySessionTest.SERVICE_A + "paysmsA2: AA02|\n");
        Phone.open(session, 2, 2, false, false);
        Phone.press(session, -6);
        assertEquals("发送失败……\n请返回后重试。\n返回\n", Phone.screen(session));
        Phone.press(session, -6);
        assertEquals("", Phone.sms());
        // After a failed send only the back key leads out: the status is "3" and the flag stays 0.
        assertEquals("3", Phone.press(session, -7));
        assertEquals(0, AppState.statusFlags[2]);
    }

    @Test
    public void backAfterAPartPaymentDependsOnBonus() throws Exception
    {
        SmsPaySession session = Phone.session(SmsPaySessionTest.SERVICE_A);
        // Going back after one of two messages gives "2" and sets the flag without bonus, but "3"
        // and no flag with bonus.
        Phone.open(session, 4, 0, false, false);
        Phone.press(session, -6);
        assertEquals("2", Phone.press(session, -7));
        assertEquals(1, AppState.statusFlags[0]);
        Phone.open(session, 4, 1, true, false);
        Phone.press(session, -6);
        assertEquals("3", Phone.press(session, -7));
        assertEquals(0, AppState.statusFlags[1]);
    }

    @Test
    public void theCodeTableRefusesOddAndThreeDigitPrices() throws Exception
    {
        Phone.resource("dcn.bin", true, new String[]{"12304501101", CODE_ROW});
        Phone.start(SmsPaySessionTest.SERVICE_A);
        // Prices 3 and 100 both leave the screen on the loading text, the pay key returns a null
        // status, and nothing is sent.
        int[] prices = new int[]{3, 100};
        for (int i = 0; i < prices.length; i++)
        {
            // A new session is made for each price, on the phone that was started once.
            SmsPaySession session = new SmsPaySession("12345", 4, AppState.midlet, AppState.font);
            Phone.open(session, prices[i], 0, false, false);
            assertEquals("加载中...\n", Phone.screen(session));
            assertNull(Phone.press(session, -6));
        }
        assertEquals("", Phone.sms());
    }

    @Test
    public void anUnfinishedPaymentIsResumedAndDroppedWhenPaid() throws Exception
    {
        Phone.resource("dcn.bin", true, new String[]{"12304501101", CODE_ROW});
        SmsPaySession session = Phone.session(SmsPaySessionTest.SERVICE_A);
        Phone.open(session, 4, 3, true, false);
        Phone.press(session, -6);
        assertEquals("3", Phone.press(session, -7));
        // The half-paid purchase was stored as number 10665555, text DCPAID, count 2, unit price
        // 200 from smsPric, and the tag from the row.
        assertArrayEquals(new String[]{"10665555", "DCPAID", "2", "200", "标签", "", ""},
            AppState.sendRecord(false, 3, 0, null, 0, null, null, null, null));
        // A new session stands for a restart. It shows one sent and one left, and one more press
        // finishes the payment. The buffer still holds the first message, so two in total appear,
        // and the stored record is gone.
        session = new SmsPaySession("12345", 4, AppState.midlet, AppState.font);
        Phone.open(session, 4, 3, true, false);
        assertTrue(SmsPaySessionTest.flat(Phone.screen(session)).indexOf("您已经发送1条短信，还需发送1条短信") != -1);
        assertEquals("2", Phone.press(session, -6));
        assertEquals("SMS to 10665555: DCPAID\nSMS to 10665555: DCPAID\n", Phone.sms());
        assertNull(AppState.sendRecord(false, 3, 0, null, 0, null, null, null, null));
        assertEquals(1, AppState.statusFlags[3]);
    }

    @Test
    public void decodeSplitsTextAndNumber()
    {
        AppState.decode("GO12|10660001");
        assertEquals("GO12", AppState.lastText);
        assertEquals("10660001", AppState.lastNumeric);
        AppState.decode("300");
        assertEquals("300", AppState.lastText);
        assertEquals("300", AppState.lastNumeric);
    }

    @Test
    public void loadObjectUnpacksGroups()
    {
        Object[] packed = AppState.loadObject("135,136,137;x,");
        assertEquals(2, packed.length);
        assertArrayEquals(new String[]{"135", "136", "137"}, (String[]) packed[0]);
        assertArrayEquals(new String[]{"x", ""}, (String[]) packed[1]);
    }

    @Test
    public void textPopupWrapsScrollsAndCentres() throws Exception
    {
        Phone.start("");
        AppState.font = Font.getDefaultFont();
        final StringBuffer drawn = new StringBuffer();
        Graphics g = new Graphics()
        {
            public void drawString(String s, int x, int y, int anchor)
            {
                drawn.append(s).append('@').append(x).append(',').append(anchor).append('\n');
            }
        };
        TextPopup popup = new TextPopup();
        int width = AppState.font.stringWidth("一二三四");
        // A width of four characters and a height of two lines wrap the text into 甲 / 一二三四 / 五六七八
        // / 九. That is four lines with two visible, so endSeen is false. The anchor TOP|LEFT has
        // the value 20.
        popup.setup("甲\n一二三四五六七八九", 10, 0, width, AppState.font.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
        assertFalse(popup.endSeen);
        popup.paint(g);
        assertEquals("甲@10,20\n一二三四@10,20\n", drawn.toString());
        popup.scroll(false);
        popup.scroll(false);
        assertTrue(popup.endSeen);
        popup.scroll(true);
        assertTrue(popup.endSeen);
        drawn.setLength(0);
        popup.paint(g);
        assertEquals("一二三四@10,20\n五六七八@10,20\n", drawn.toString());
        popup = new TextPopup((byte) 0);
        // A centred single line is drawn at x 10 + 100 / 2 = 60 with anchor TOP|HCENTER, which has
        // the value 17.
        popup.setup("中", 10, 0, 100, 100, Graphics.HCENTER | Graphics.VCENTER);
        assertTrue(popup.endSeen);
        drawn.setLength(0);
        popup.paint(g);
        assertEquals("中@60,17\n", drawn.toString());
    }
}
