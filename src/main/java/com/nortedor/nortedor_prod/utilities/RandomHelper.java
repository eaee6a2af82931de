/*
 * Produces a six-digit OTP and a random color resource ID chosen from a fixed set.
 */
package com.nortedor.nortedor_prod.utilities;

import com.nortedor.nortedor_prod.R;

import java.security.SecureRandom;
import java.util.Random;

public class RandomHelper {

    public int generateOtp() {
        SecureRandom random = new SecureRandom();
        // SecureRandom.nextInt(900000) gives 0 to 899999. Adding 100000 gives 100000 to 999999, so
        // the OTP always has six digits.
        return random.nextInt(900000) + 100000;
    }

    private int randomDigit() {
        Random random = new Random();
        // Gives 1 to 9, with each value equally likely.
        return random.nextInt(9) + 1;
    }

    /**
     * Returns an R.color resource ID, not a color value. Over the nine digits, dark blue, white
     * and orange coral each have a 2/9 chance, and purple, yellow-red and red each have 1/9.
     */
    public int randomColor() {
        switch (randomDigit()) {
            case 1:
                return R.color.darkBlueColor;
            case 2:
                return R.color.colorPurple;
            case 3:
                return R.color.white;
            case 4:
                return R.color.colorOrangeCoral;
            case 5:
                return R.color.yelloRedColor;
            case 0:
            case 6:
                return R.color.redColor;
            case 7:
                return R.color.colorOrangeCoral;
            case 8:
                return R.color.darkBlueColor;
            case 9:
                return R.color.white;
            default:
                return 0;
        }
    }
}
