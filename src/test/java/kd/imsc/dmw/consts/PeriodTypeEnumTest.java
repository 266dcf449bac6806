/*
 * Checks that PeriodTypeEnum.of maps codes to their constants and falls back to PERIODTYPE_DAY for
 * an unknown code or null.
 */
package kd.imsc.dmw.consts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PeriodTypeEnumTest {

    @Test
    void codeLookupFallsBackToDaily() {
        assertEquals(PeriodTypeEnum.PERIODTYPE_MONTH, PeriodTypeEnum.of("3"));
        assertEquals(PeriodTypeEnum.PERIODTYPE_YEAR, PeriodTypeEnum.of("6"));
        // An unknown code and null take the same fallback; neither throws.
        assertEquals(PeriodTypeEnum.PERIODTYPE_DAY, PeriodTypeEnum.of("7"));
        assertEquals(PeriodTypeEnum.PERIODTYPE_DAY, PeriodTypeEnum.of(null));
        assertEquals("季报", PeriodTypeEnum.of("4").getName());
    }
}
