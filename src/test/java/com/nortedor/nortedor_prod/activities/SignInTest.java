/*
 * Tests the OTP sign-in screens. One test walks Login, the confirmation screen, MobileVerification
 * and MainActivity, typing the OTP the server last issued. The other tests start
 * MobileVerification directly with an intent carrying mobileNo, otp and FCMToken to check a wrong
 * OTP, an unknown number, the resend limit and the resend timer. dialogTexts reads the latest
 * dialog, and resendAndWaitForTheAnswer clicks resend and waits for its loading dialog to close.
 */
package com.nortedor.nortedor_prod.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.nortedor.nortedor_prod.Host;
import com.nortedor.nortedor_prod.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Kept so a test can read lastOtp, the code the server issued during the Login step.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void otpSignInOpensTheUsersMessages() throws Exception {
        Activity login = Host.start(new Intent(app, Login.class));
        Host.type(login, R.id.edtMobileNo, Host.ADMIN);
        Host.click(login, R.id.llNextButton);
        Activity confirmation = Host.next();
        Host.click(confirmation, R.id.tvConfirmOk);
        Activity verification = Host.next();
        // The OTP the server generated when the Login step sent Host.ADMIN.
        Host.type(verification, R.id.edtOtpText, server.lastOtp);
        Host.click(verification, R.id.llDone);
        Activity main = Host.next();
        final RecyclerView messages = (RecyclerView) main.findViewById(R.id.rv_messageList);
        // Passes once the signed-in user's message list has at least one item.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return messages.getAdapter().getItemCount() > 0;
            }
        });
    }

    @Test
    public void wrongOtpIsRefused() throws Exception {
        Activity verification = Host.start(verificationIntent(Host.ADMIN, "123456"));
        Host.type(verification, R.id.edtOtpText, "654321");
        Host.click(verification, R.id.llDone);
        // The intent's otp is "123456" and "654321" is typed, so the refusal is asserted straight
        // after the click, with no wait.
        assertTrue(dialogTexts().contains("Please enter valid OTP"));
    }

    @Test
    public void unknownNumberGetsTheServersMessage() throws Exception {
        // The typed OTP matches the intent's, so the request reaches the server, which does not
        // know this number; its text arrives later, hence the wait.
        Activity verification = Host.start(verificationIntent("9000000001", "123456"));
        Host.type(verification, R.id.edtOtpText, "123456");
        Host.click(verification, R.id.llDone);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogTexts().contains("This mobile number is not registered.");
            }
        });
    }

    @Test
    public void resendAtMostThreeTimes() throws Exception {
        Activity verification = Host.start(verificationIntent(Host.ADMIN, "123456"));
        for (int i = 0; i < 3; i++) {
            // each answer is handled before the next send, and before the test ends
            resendAndWaitForTheAnswer(verification);
        }
        // Three resends alone must not trigger the limit message.
        assertTrue(!dialogTexts().contains("Contact your admin"));
        Host.click(verification, R.id.ivResendOtp);
        // The fourth press is refused with the admin message.
        assertTrue(dialogTexts().contains("Contact your admin for mobile number verification"));
    }

    @Test
    public void resendPressedAsSoonAsItCanBeIsPressableAgainAMinuteLater() throws Exception {
        MobileVerification verification = (MobileVerification) Host.start(verificationIntent(Host.ADMIN, "123456"));
        // 59 s pass, on the screen's wall clock and on its timers
        verification.expiryTimeMillis -= 59000;
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        // After 59 s the resend button must already be pressable.
        assertTrue(verification.resendImage.isClickable());
        resendAndWaitForTheAnswer(verification);
        // After that resend, a further 61 s on both clocks must make the button pressable again.
        verification.expiryTimeMillis -= 61000;
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(verification.resendImage.isClickable());
    }

    private static void resendAndWaitForTheAnswer(Activity verification) throws Exception {
        Host.click(verification, R.id.ivResendOtp);
        // The latest dialog right after the click is taken to be the loading dialog. Waiting for
        // it to hide means the server's answer has been handled before the next click or the end
        // of the test.
        final Dialog loading = ShadowDialog.getLatestDialog();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !loading.isShowing();
            }
        });
    }

    private Intent verificationIntent(String mobileNo, String otp) {
        return new Intent(app, MobileVerification.class).putExtra("mobileNo", mobileNo).putExtra("otp", otp)
                .putExtra("FCMToken", "token");
    }

    private static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog was shown, else the texts list's toString, such as "[Please
        // enter valid OTP]", which the callers search with contains.
        return dialog == null ? "" : Host.texts(dialog.getWindow().getDecorView()).toString();
    }
}
