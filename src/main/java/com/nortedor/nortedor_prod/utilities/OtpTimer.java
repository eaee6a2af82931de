/*
 * Calls listener.onTick at a fixed interval for up to one hour through an inner CountDownTimer.
 * cancel stops the timer and drops it, and the timer calls cancel itself when the hour ends.
 */
package com.nortedor.nortedor_prod.utilities;

import android.os.CountDownTimer;

import com.nortedor.nortedor_prod.listener.MessageActionListener;

public class OtpTimer {

    int intervalSeconds;
    private TickTimer timer;
    private MessageActionListener listener;


    public void cancel() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start(MessageActionListener listener, int intervalSeconds) {
        this.listener = listener;
        this.intervalSeconds = intervalSeconds;
        // 3600000 ms is one hour. The interval in seconds is turned into milliseconds, so 30 gives
        // a tick every 30000 ms.
        timer = new TickTimer(3600000, intervalSeconds * 1000);
        timer.start();
    }

    public class TickTimer extends CountDownTimer {

        private TickTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Uses the listener from the most recent start call.
            listener.onTick();
        }

        @Override
        public void onFinish() {
            try {
                // Reaches the outer instance so the finished timer is cleared the same way as a
                // manual cancel.
                OtpTimer.this.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
