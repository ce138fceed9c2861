/*
 * Turns a money amount into display text, either plain or scaled with a K, M or B suffix, rounding
 * half-up and dropping trailing zeros.
 */
package com.zenrilix.donutworthplus.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class TextUtil {
    private TextUtil() {
    }

    /**
     * BigDecimal.valueOf throws NumberFormatException for NaN or infinite values.
     */
    public static String formatMoney(double value, boolean shortSuffixes, int decimals) {
        if (!shortSuffixes) {
            // Stripping 1000.00 leaves 1E+3, so toPlainString is needed to print "1000".
            return BigDecimal.valueOf(value)
                    .setScale(decimals, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString();
        } else {
            // Thresholds test the magnitude so negatives keep their sign: -2500 with two decimals
            // gives "-2.5K".
            double absValue = Math.abs(value);
            String suffix = "";
            double scaledValue = value;

            if (absValue >= 1_000_000_000) {
                suffix = "B";
                scaledValue = value / 1_000_000_000;
            } else if (absValue >= 1_000_000) {
                suffix = "M";
                scaledValue = value / 1_000_000;
            } else if (absValue >= 1_000) {
                suffix = "K";
                scaledValue = value / 1_000;
            }

            // With two decimals, 1234567 scales to 1.234567 and rounds to 1.23, giving "1.23M".
            return BigDecimal.valueOf(scaledValue)
                    .setScale(decimals, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString() + suffix;
        }
    }
}
