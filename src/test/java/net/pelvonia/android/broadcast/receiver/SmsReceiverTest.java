package net.pelvonia.android.broadcast.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.utilities.DBManager;

import org.junit.Before;
import org.junit.Test;

public class SmsReceiverTest extends OaTest {
    private final List<Intent> passedOn = new ArrayList<>();

    @Before
    public void loggedInWithAddressBook() throws Exception {
        DBManager.releaseInstance();
        login(5);
        // the address book has been downloaded
        DBManager.getInstance(app).addColleaguesFromJsonString(server.table("users").toString());
        // the phone's own SMS app, below SmsReceiver
        IntentFilter filter = new IntentFilter(SmsReceiver.SMS_RECEIVED);
        filter.setPriority(0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn.add(intent);
            }
        }, filter);
    }

    /** An SMS as the radio delivers it: one SMS-DELIVER PDU a part, from the number, in UCS-2. */
    private void receiveSms(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int k = 0; k < parts.length; k++) {
            pdus[k] = pdu(from, parts[k]);
        }
        Intent sms = new Intent(SmsReceiver.SMS_RECEIVED).putExtra("pdus", pdus).putExtra("format", "3gpp");
        app.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // PID
        pdu.write(0x08); // UCS-2
        for (int octet : new int[] { 0x52, 0x01, 0x81, 0x90, 0x00, 0x00, 0x23 }) {
            pdu.write(octet); // 2025-10-18 09:00:00 +08
        }
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    @Test
    public void satelliteSmsFromColleagueBecomesChatMessageAndStopsThere() {
        receiveSms("+8613800000007", "已到达营地");
        List<ChatHistoryInfo> chat = DBManager.getInstance(app).queryAllChatListOnSpecifyUser("7");
        assertEquals(1, chat.size());
        assertEquals("【卫星短信】已到达营地", chat.get(0).msgContent);
        assertEquals(7, chat.get(0).userId);
        assertTrue(passedOn.isEmpty());
        // a long SMS arrives in parts and becomes one message
        receiveSms("+8613800000007", "明天八点", "出发");
        chat = DBManager.getInstance(app).queryAllChatListOnSpecifyUser("7");
        assertEquals(2, chat.size());
        assertTrue(chat.stream().anyMatch(c -> c.msgContent.equals("【卫星短信】明天八点出发")));
    }

    @Test
    public void smsFromAStrangerIsLeftToThePhone() {
        receiveSms("13900000000", "验证码1234");
        assertTrue(DBManager.getInstance(app).queryAllChatListOnSpecifyUser("7").isEmpty());
        assertEquals(1, passedOn.size());
    }
}
