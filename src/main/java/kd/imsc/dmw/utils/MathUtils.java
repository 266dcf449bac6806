/*
 * Integer percentage helper.
 */
package kd.imsc.dmw.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字类操作方法.
 *
 */
public class MathUtils {
    private static final char ZERO = '0';
    private static final char DOT = '.';

    public MathUtils() {
    }

    /**
     * The quotient is rounded half-up to four places, scaled by 100, then rounded to a whole
     * number: 2 of 3 gives 0.6667, then 66.67, then 67. A zero divisor yields 0.
     */
    public static int calculatePercentage(int dividend, int divisor) {
        if (divisor == 0) {
            return 0;
        } else {
            BigDecimal result = BigDecimal.valueOf(dividend).divide(BigDecimal.valueOf(divisor), 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L));
            BigDecimal roundedResult = result.setScale(0, RoundingMode.HALF_UP);
            return roundedResult.intValue();
        }
    }
}
