/*
 * Pins StringUtil's text helpers: blank checks, joins (one of which quotes values for SQL), and
 * conversions. The conversions are splitting into a list, trimming only the right side, shortening
 * with an ellipsis, printing BigDecimal plainly, and URL form encoding.
 */
package kd.imsc.dmw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void emptyMeansNullOrBlank() {
        assertTrue(StringUtil.isEmpty(" \t"));
        assertTrue(StringUtil.isEmpty((Object) null));
        assertFalse(StringUtil.isEmpty("a"));
        // A single blank element makes areNotEmpty false, and so does an empty array.
        assertFalse(StringUtil.areNotEmpty(new String[] {"a", " "}));
        assertTrue(StringUtil.areNotEmpty(new String[] {"a", "b"}));
        assertFalse(StringUtil.areNotEmpty(new String[0]));
    }

    @Test
    void joins() {
        // With 1 as the extra argument, only the first two of the three elements are joined.
        assertEquals("a,b", StringUtil.join(new Object[] {"a", "b", "c"}, 1, ","));
        assertEquals("", StringUtil.join(new Object[0], ","));
        assertEquals("1,2", StringUtil.join(Arrays.asList(1, 2), ","));
        assertEquals("a, b", StringUtil.join(", ", "a", "b"));
        // Each value is quoted and any quote inside it is doubled, so o'k becomes 'o''k'.
        assertEquals("'a','o''k'", StringUtil.joinToSql(Arrays.asList("a", "o'k"), ","));
    }

    @Test
    void conversions() {
        // An empty item in the middle is kept, but the trailing one is dropped.
        assertEquals(Arrays.asList("a", "", "b"), StringUtil.toList("a,,b,"));
        assertEquals(" ab", StringUtil.rtrim(" ab\t\n"));
        // With a limit of 6, an 8-character value keeps 3 characters plus "...", so the result is
        // exactly 6 long; a value that fits is returned unchanged.
        assertEquals("abc...", StringUtil.subDataDeal("abcdefgh", 6));
        assertEquals("abc", StringUtil.subDataDeal("abc", 6));
        // The BigDecimal is printed as 1000 rather than 1E+3, and a blank string gives null.
        assertEquals("1000", StringUtil.toString(new BigDecimal("1E+3")));
        assertNull(StringUtil.toString("  "));
        assertEquals(Arrays.asList(1L, 22L), StringUtil.convertToLong(new String[] {"1", "22"}));
        // A space encodes to "+" and "&" to "%26", in form style, and decoding reverses both.
        assertEquals("a+b%26", StringUtil.urlEncode("a b&"));
        assertEquals("a b&", StringUtil.urlDecode("a+b%26"));
    }
}
