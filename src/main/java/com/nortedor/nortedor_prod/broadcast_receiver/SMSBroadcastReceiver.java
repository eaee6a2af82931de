/*
 * Forwards the body of each received SMS part to a single static OtpListener that setListener
 * installs. Because the listener is static, a later setListener call replaces the earlier one, and
 * passing null stops forwarding.
 */
package com.nortedor.nortedor_prod.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.nortedor.nortedor_prod.listener.OtpListener;

/**
 * Registered by AppController for SMS_RECEIVED. Every message body is handed to the listener set
 * by the screen waiting for the OTP; with no listener the SMS is ignored.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    private static OtpListener otpListener;

    public static void setListener(OtpListener listener) {
        otpListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getMessagesFromIntent exists from API 19, the level AppController registers this from.
        if (otpListener == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        // A long SMS arrives as several parts, and each part's body goes to the listener
        // separately, so one message can produce more than one call.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            otpListener.onOtpReceived(message.getMessageBody());
        }
    }
}
