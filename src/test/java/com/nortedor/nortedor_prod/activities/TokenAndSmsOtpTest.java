/*
 * Two checks on the OTP screens. Login saves a device token and passes that same token to the next
 * screen as FCMToken. An SMS_RECEIVED broadcast whose text holds the expected OTP fills the
 * verification screen's OTP box. pdu builds the raw SMS bytes that the broadcast carries.
 */
package com.nortedor.nortedor_prod.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.nortedor.nortedor_prod.Host;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.utilities.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TokenAndSmsOtpTest {
    private final AppController app = (AppController) RuntimeEnvironment.getApplication();

    @Test
    public void loginSavesTheTokenItSignsInWith() throws Exception {
        Activity login = Host.start(new Intent(app, Login.class));
        Host.type(login, R.id.edtMobileNo, Host.ADMIN);
        Host.click(login, R.id.llNextButton);
        assertNotNull(app.getSavedDeviceId());
        // The token in the started intent must be the very one saved, not another fetched later.
        assertEquals(app.getSavedDeviceId(), Host.nextIntent().getStringExtra("FCMToken"));
    }

    @Test
    public void smsWithTheOtpFillsIt() throws Exception {
        Activity verification = Host.start(new Intent(app, MobileVerification.class)
                .putExtra("mobileNo", Host.ADMIN).putExtra("otp", "482913"));
        // Sent with the RECEIVE_SMS permission required of receivers, as the system's broadcast
        // is, in the "3gpp" PDU format.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new byte[][]{pdu("Your OTP is 482913")}), Manifest.permission.RECEIVE_SMS);
        // Delivers the broadcast and runs whatever the screen posts in response before the box is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[482913]", Host.texts(verification.findViewById(R.id.edtOtpText)).toString());
    }

    /** An SMS-DELIVER from 1234, GSM 7-bit text packed into septets. */
    private static byte[] pdu(String text) {
        // The last header byte is the text length counted in septets, not bytes.
        byte[] head = {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length()};
        // Packed bytes needed are the septet bits rounded up to whole bytes: 18 characters give
        // 126 bits, so (126 + 7) / 8 = 16 bytes.
        byte[] pdu = Arrays.copyOf(head, head.length + (text.length() * 7 + 7) / 8);
        for (int i = 0; i < text.length() * 7; i++) {
            // Bit i of the packed data is bit i % 7 of character i / 7, stored in bit i % 8 of
            // byte i / 8, lowest bits first. For example, bit 0 of 'o' becomes bit 7 of the first
            // byte. Character codes are used as septets directly, which matches the GSM alphabet
            // for the letters, digits and spaces used here.
            if ((text.charAt(i / 7) >> (i % 7) & 1) != 0) pdu[head.length + i / 8] |= 1 << (i % 8);
        }
        return pdu;
    }
}
