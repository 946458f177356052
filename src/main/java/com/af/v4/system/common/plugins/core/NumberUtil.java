/*
 * Tests a string against a plain decimal pattern; null gives false.
 */
package com.af.v4.system.common.plugins.core;

import java.util.regex.Pattern;

/**
 * 数字工具
 */
public class NumberUtil {

    /**
     * Digits are needed on both sides of a dot, so "1." and ".5" fail, and exponents such as "1e5"
     * are rejected.
     */
    private static final Pattern NUMERIC = Pattern.compile("[+-]?\\d+(\\.\\d+)?");

    /**
     * 判断是否是数字（整数或小数，可带正负号）
     *
     * @param str 待判断字符串
     * @return 是否为数字
     */
    public static boolean isNumeric(String str) {
        return str != null && NUMERIC.matcher(str).matches();
    }
}
