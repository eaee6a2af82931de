/*
 * One-method callback receiving an OTP string as it arrives.
 */
package com.nortedor.nortedor_prod.listener;

public interface OtpListener {
    void onOtpReceived(String otp);
}
