/*
 * Compares the static helpers' outputs with fixed values: reflective construction, UUIDs, MD5
 * digests and signatures, bounded random numbers, numeric checks, exact decimal arithmetic with
 * scale rounding, and string joining and splitting. BigDecimal.equals also compares scale, so each
 * expected decimal fixes its scale as well as its value.
 */
package com.af.v4.system.common.plugins.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CommonToolsTest {

    @Test
    void getInstanceByNameWithAndWithoutArguments() {
        assertEquals("ab", CommonTools.getInstance("java.lang.StringBuilder", new JSONArray().put("ab")).toString());
        // Integer 参数按基本类型 int 匹配构造方法
        assertEquals(new BigDecimal("7"), CommonTools.getInstance("java.math.BigDecimal", new JSONArray().put(7)));
        assertEquals(new ArrayList<>(), CommonTools.getInstance("java.util.ArrayList"));
        assertThrows(RuntimeException.class, () -> CommonTools.getInstance("no.such.Clazz"));
    }

    @Test
    void uuidWithOrWithoutDashes() {
        assertTrue(CommonTools.getUUID().matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        // Passing true drops the dashes, leaving 32 lowercase hex digits.
        assertTrue(CommonTools.getUUID(true).matches("[0-9a-f]{32}"));
    }

    @Test
    void md5PlainAndSalted() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonTools.md5("abc"));
        // The salted form equals the digest of the salt placed before the text.
        assertEquals(CommonTools.md5("saltabc"), CommonTools.md5("abc", "salt"));
    }

    @Test
    void md5SignCutsCasesAndVerifies() {
        String full = CommonTools.md5("abckey");
        // Length 0 keeps the full digest of text plus key, and false keeps it lowercase.
        assertEquals(full, CommonTools.MD5Sign("abc", "key", "UTF-8", 0, false));
        // Length 8 with true keeps the first eight hex characters and upper-cases them.
        String sign = CommonTools.MD5Sign("abc", "key", "UTF-8", 8, true);
        assertEquals(full.substring(0, 8).toUpperCase(), sign);
        assertTrue(CommonTools.MD5Verify("abc", "key", "UTF-8", 8, true, sign));
        // Changing one character of the text makes verification fail.
        assertFalse(CommonTools.MD5Verify("abd", "key", "UTF-8", 8, true, sign));
    }

    @Test
    void randomNumberIncludesBothBounds() {
        List<Integer> seen = new ArrayList<>();
        // With three possible values, missing a given bound in 300 draws has chance (2/3)^300, so
        // both bounds appearing is practically certain.
        for (int i = 0; i < 300; i++) {
            seen.add(CommonTools.getRandomNumber(3, 5));
        }
        assertTrue(seen.stream().allMatch(n -> n >= 3 && n <= 5));
        assertTrue(seen.contains(3) && seen.contains(5));
    }

    @Test
    void isNumeric() {
        assertTrue(CommonTools.isNumeric("12"));
        assertTrue(CommonTools.isNumeric("-3.5"));
        assertFalse(CommonTools.isNumeric(null));
        assertFalse(CommonTools.isNumeric(""));
        assertFalse(CommonTools.isNumeric("1.2.3"));
        assertFalse(CommonTools.isNumeric("12a"));
    }

    @Test
    void exactArithmeticOnNumbersAndStrings() {
        // The double 0.1 must be read through its decimal text; its binary value would not sum to
        // exactly 0.3.
        assertEquals(new BigDecimal("0.3"), CommonTools.add(0.1, "0.2"));
        assertEquals(new BigDecimal("3.75"), CommonTools.sub(5, "1.25"));
        // The expected 3.0 has scale 1, the sum of the operand scales 1 and 0.
        assertEquals(new BigDecimal("3.0"), CommonTools.mul("1.5", 2));
        assertEquals(new BigDecimal("2.5"), CommonTools.div(5, 2));
        // compareTo ignores scale, so only the value of the 34-digit quotient is checked.
        assertEquals(0, CommonTools.div(1, 3).compareTo(new BigDecimal("0.3333333333333333333333333333333333")));
    }

    @Test
    void scaleRoundsHalfUpAndDivUpRoundsUp() {
        // 1.005 rounds half up to 1.01, which again depends on reading the double through its
        // text.
        assertEquals(new BigDecimal("1.01"), CommonTools.add(1.005, 0, 2));
        // Half-up rounding goes away from zero, so -1.005 becomes -1.01.
        assertEquals(new BigDecimal("-1.01"), CommonTools.sub(0, "1.005", 2));
        assertEquals(new BigDecimal("0.13"), CommonTools.mul("0.25", "0.5", 2));
        assertEquals(new BigDecimal("0.33"), CommonTools.div(1, 3, 2));
        assertEquals(new BigDecimal("0.67"), CommonTools.div(2, 3, 2));
        // divUp turns 0.333... into 0.34 where div gives 0.33.
        assertEquals(new BigDecimal("0.34"), CommonTools.divUp(1, 3, 2));
    }

    @Test
    void stringHelpers() {
        assertEquals(List.of("a", "b"), CommonTools.split("a,b", ",").toList());
        // A pair without = maps to an empty string.
        assertTrue(new JSONObject("{\"a\":\"1\",\"b\":\"\"}").similar(CommonTools.url2json("a=1&b")));
        assertTrue(CommonTools.isContains("abc", "bc"));
        assertEquals("'a','b'", CommonTools.union(new JSONArray().put("a").put("b")));
        assertEquals("'a','b'", CommonTools.union(new String[]{"a", "b"}));
        assertEquals("'a','b'", CommonTools.union(new ArrayList<>(List.of("a", "b"))));
        assertEquals("", CommonTools.union(new ArrayList<>()));
        JSONArray rows = new JSONArray("[{\"id\":1},{\"x\":2},{\"id\":3}]");
        assertEquals("'1','3'", CommonTools.union(rows, "id"));
        // Rows lacking the key are skipped; when no row has it the result is null, unlike the
        // empty string for an empty list.
        assertNull(CommonTools.union(rows, "none"));
        // Placeholders with no matching parameter stay as written.
        assertEquals("1-x-{c}", CommonTools.formatStrByParams("{a}-{b}-{c}", new JSONObject("{\"a\":1,\"b\":\"x\"}")));
    }

    @Test
    void substringAroundFirstDelimiter() {
        assertEquals("v=w", CommonTools.substringAroundFirst("k=v=w", "=", true, false));
        assertEquals("k", CommonTools.substringAroundFirst("k=v=w", "=", false, false));
        // When the delimiter is absent, the fourth argument chooses between the whole string and
        // an empty one.
        assertEquals("kv", CommonTools.substringAroundFirst("kv", "=", true, true));
        assertEquals("", CommonTools.substringAroundFirst("kv", "=", true, false));
    }
}
