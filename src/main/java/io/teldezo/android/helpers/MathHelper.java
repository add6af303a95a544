package io.teldezo.android.helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathHelper {

    /**
     * Rounds half up to the given number of decimal places, e.g. round(1.235, 2) gives 1.24.
     */
    public static double round(double value, int places) {
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
