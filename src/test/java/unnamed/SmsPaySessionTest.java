/*
 * Tests cover each normal use of the payment session and each JAD or resource setting that changes
 * it. SERVICE_A holds the base settings: price, service name, a vendor ending "|0", a support
 * number, and codes for items 0 and 1. flat joins the screen lines so that wrapped text can be
 * searched as one string.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** One test for each use of the payment screen, run as a game runs it. */
public class SmsPaySessionTest
{
    /**
     * smsPric 200 is shown as 2元 per message, and 100 as 1元.
     */
    static final String SERVICE_A = "smsPric: 200\nGameServiceNameA: 道具服务\nSP-Vendor0: 甲公司|0\nKeFuTel: 4001234567\n"
        + "paysmsA0: AA00|10661000\npaysmsA1: AA01|10661001\n";

    static String flat(String screen)
    {
        return screen.replaceAll("\n", "");
    }

    @After
    public void cleanUp()
    {
        Phone.cleanUp();
    }

    @Test
    public void settingsComeFromTheJad() throws Exception
    {
        // The PayRight label is drawn before PayLeft, so the screen ends "退\n买\n". Price 4 at 1元
        // per message needs 4 messages.
        SmsPaySession session = Phone.session("PayLeft: 买\nPayRight: 退\nsmsPric: 100\nSP-Vendor0: 乙公司|7\n"
            + "GameServiceNameA: 秘籍服务\nKeFuTel: 4007654321\npaysmsA1: AA01|10661001\n");
        Phone.open(session, 4, 1, false, false);
        String screen = Phone.screen(session);
        assertTrue(screen, flat(screen).indexOf("乙公司提供的秘籍服务，信息费1元/条") != -1);
        assertTrue(screen, flat(screen).indexOf("需要发送4条短信") != -1);
        assertTrue(screen, flat(screen).indexOf("4007654321") != -1);
        assertTrue(screen, screen.endsWith("退\n买\n"));
    }

    @Test
    public void openShowsLoadingThenTheFeeText() throws Exception
    {
        SmsPaySession session = Phone.session(SERVICE_A);
        assertEquals("加载中...\n", Phone.open(session, 4, 0, false, false));
        String screen = Phone.screen(session);
        // Price 4 at 2元 per message gives 2 messages totalling 4元.
        assertTrue(screen, flat(screen).indexOf("获送宝剑,信息费2元/条，共2条，合计4元") != -1);
        assertTrue(screen, screen.endsWith("返回\n点播\n"));
    }

    @Test
    public void payingSendsEachSmsAndKeepsTheItemPaid() throws Exception
    {
        SmsPaySession session = Phone.session(SERVICE_A);
        Phone.open(session, 4, 1, false, false);
        // The first press sends one message and reports "1"; the second completes the payment with
        // "2".
        assertEquals("1", Phone.press(session, -6));
        assertTrue(flat(Phone.screen(session)).indexOf("您已经发送1条短信，还需发送1条短信") != -1);
        assertEquals("2", Phone.press(session, -6));
        assertEquals("SMS to 10661001: AA01\nSMS to 10661001: AA01\n", Phone.sms());
        assertEquals(1, AppState.statusFlags[1]);
        // Building a new session after the payment leaves item 1 flagged as paid and item 0
        // unpaid.
        new SmsPaySession("12345", 4, AppState.midlet, AppState.font);
        assertEquals(1, AppState.statusFlags[1]);
        assertEquals(0, AppState.statusFlags[0]);
    }

    @Test
    public void backLeavesTheItemUnpaid() throws Exception
    {
        SmsPaySession session = Phone.session(SERVICE_A);
        Phone.open(session, 4, 0, false, false);
        assertEquals("3", Phone.press(session, -7));
        assertEquals(0, AppState.statusFlags[0]);
        assertTrue(Phone.sms().indexOf("SMS to") == -1);
    }

    @Test
    public void theEndOfALongTextShowsThePayKey() throws Exception
    {
        StringBuffer tips = new StringBuffer();
        // The tips are 300 segments with a line break after every tenth, too long for one screen.
        // The pay label stays hidden and -6 sends nothing until key 6 has scrolled down to "末行".
        // The loop is capped at 400 presses.
        for (int i = 0; i < 300; i++)
        {
            tips.append(i % 10 == 9 ? "\n " : "").append("第").append(i).append("段说明文字。");
        }
        SmsPaySession session = Phone.session(SERVICE_A + "SMS-userTips: " + tips + "末行\n");
        Phone.open(session, 2, 0, false, false);
        String screen = Phone.screen(session);
        assertTrue(screen, screen.startsWith("第0段") && flat(screen).indexOf("末行") == -1 && screen.endsWith("返回\n"));
        Phone.press(session, -6);
        assertTrue(Phone.sms().indexOf("SMS to") == -1);
        for (int i = 0; i < 400 && flat(screen).indexOf("末行") == -1; i++)
        {
            Phone.press(session, 6);
            screen = Phone.screen(session);
        }
        assertTrue(screen, flat(screen).indexOf("末行") != -1 && screen.endsWith("返回\n点播\n"));
        // After key 1 the pay label is still drawn, so having reached the end once is enough.
        Phone.press(session, 1);
        assertTrue(Phone.screen(session).endsWith("点播\n"));
        assertEquals("2", Phone.press(session, -6));
    }

    @Test
    public void theGamesOwnCodesAndTipAreUsed() throws Exception
    {
        Phone.resource("yicha.txt", "YC01|10669999\r\n".getBytes("UTF-8"));
        Phone.resource("yichaTip.txt", "游戏自己的资费说明".getBytes("UTF-8"));
        // With vendor suffix 5, the yicha.txt code and the yichaTip.txt text replace the JAD codes
        // and fee text.
        SmsPaySession session = Phone.session(SERVICE_A.replaceAll("SP-Vendor0: 甲公司\\|0", "SP-Vendor0: 甲公司|5"));
        Phone.open(session, 2, 0, false, false);
        assertTrue(flat(Phone.screen(session)).indexOf("游戏自己的资费说明") != -1);
        assertEquals("2", Phone.press(session, -6));
        assertTrue(Phone.sms(), Phone.sms().indexOf("SMS to 10669999: YC01\n") != -1);
    }

    @Test
    public void theCarrierPicksServiceB() throws Exception
    {
        // With this SMSC number and the sdm.bin groups, the session shows and sends with the B
        // settings.
        System.setProperty("wireless.messaging.sms.smsc", "+8613800100500");
        Phone.resource("sdm.bin", false, new String[]{"135,136;x", "139,138;y"});
        SmsPaySession session = Phone.session(SERVICE_A + "smsPric1: 100\nGameServiceNameB: 乙服务\nSP-Vendor1: 乙公司|9\n"
            + "paysmsB0: BB00|10662000\n");
        Phone.open(session, 2, 0, false, false);
        String screen = Phone.screen(session);
        assertTrue(screen, flat(screen).indexOf("乙公司提供的乙服务，信息费1元/条") != -1);
        Phone.press(session, -6);
        assertEquals("2", Phone.press(session, -6));
        assertEquals("SMS to 10662000: BB00\nSMS to 10662000: BB00\n", Phone.sms());
    }

    @Test
    public void theCodeTableGivesTheCodesWithAFreeSmsFirst() throws Exception
    {
        // The second key is the first with price "4" appended. Its row is a free message, which is
        // marked 本条免费 and sent before the two paid ones after key 6 and -6.
        Phone.resource("dcn.bin", true, new String[]{"12304501101", "10665555,DCPAID,2,标签,true", "123045011014", "10660000,FREE1"});
        SmsPaySession session = Phone.session(SERVICE_A);
        Phone.open(session, 4, 2, false, false);
        assertTrue(Phone.screen(session), flat(Phone.screen(session)).indexOf("本条免费") != -1);
        Phone.press(session, 6);
        Phone.press(session, -6);
        assertTrue(Phone.screen(session), flat(Phone.screen(session)).indexOf("共2条，合计4元") != -1);
        Phone.press(session, -6);
        assertEquals("2", Phone.press(session, -6));
        assertEquals("SMS to 10660000: FREE1\nSMS to 10665555: DCPAID\nSMS to 10665555: DCPAID\n", Phone.sms());
    }

    @Test
    public void anSmsextValueThatDoesNotMatchLeavesThePaymentInForce() throws Exception
    {
        SmsPaySession session = Phone.session(SERVICE_A + "smsext0: 0000\n");
        Phone.open(session, 2, 0, false, false);
        // With a non-matching smsext0 the purchase is not marked paid on open, the fee is still
        // shown, and back gives "3".
        assertFalse("2".equals(session.pollStatus()[0]));
        assertTrue(flat(Phone.screen(session)).indexOf("合计2元") != -1);
        assertEquals("3", Phone.press(session, -7));
    }
}
