/*
 * Checks that the login screen refuses a five-digit number without moving on, and that editing
 * from the confirmation screen returns with the number filled in and reuses the same six-digit
 * OTP.
 */
package com.nortedor.nortedor_prod.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.nortedor.nortedor_prod.Host;
import com.nortedor.nortedor_prod.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void numberOutsideSixToTenIsRefused() throws Exception {
        Activity login = Host.start(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        Host.type(login, R.id.edtMobileNo, "12345");
        Host.click(login, R.id.llNextButton);
        // Five digits fall outside six to ten, so the field gets an error and no activity is
        // started.
        assertNotNull(((EditText) login.findViewById(R.id.edtMobileNo)).getError());
        assertNull(Host.nextIntent());
    }

    @Test
    public void editReturnsToLoginWithTheNumberAndOtp() throws Exception {
        Activity login = Host.start(new Intent(RuntimeEnvironment.getApplication(), Login.class));
        Host.type(login, R.id.edtMobileNo, "9123456780");
        Host.click(login, R.id.llNextButton);
        Activity confirmation = Host.next();
        // The confirmation screen receives the OTP as an extra; it must be six characters long.
        String otp = confirmation.getIntent().getStringExtra("otp");
        assertEquals(6, otp.length());
        Host.click(confirmation, R.id.tvConfirmEdit);
        Activity again = Host.next();
        assertEquals("9123456780", ((EditText) again.findViewById(R.id.edtMobileNo)).getText().toString());
        Host.click(again, R.id.llNextButton);
        // Submitting the same number again passes the first OTP, not a new one.
        assertEquals(otp, Host.next().getIntent().getStringExtra("otp"));
    }
}
