/*
 * Expects calculatePercentage to round a/b × 100 half up, so 2/3 gives 67 and 1/200 (0.5) gives 1,
 * and to give 0 when b is 0.
 */
package kd.imsc.dmw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MathUtilsTest {

    @Test
    void percentageRoundsHalfUpAndGivesZeroForNoDivisor() {
        assertEquals(67, MathUtils.calculatePercentage(2, 3));
        assertEquals(33, MathUtils.calculatePercentage(1, 3));
        assertEquals(1, MathUtils.calculatePercentage(1, 200));
        assertEquals(100, MathUtils.calculatePercentage(7, 7));
        assertEquals(0, MathUtils.calculatePercentage(5, 0));
    }
}
