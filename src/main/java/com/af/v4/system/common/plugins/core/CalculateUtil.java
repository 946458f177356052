package com.af.v4.system.common.plugins.core;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * 精确数学计算工具，参数可为数字或数字字符串
 */
public class CalculateUtil {

    /**
     * 加法
     *
     * @param o1 加数1
     * @param o2 加数2
     * @return 和
     */
    public static BigDecimal add(Object o1, Object o2) {
        return toBigDecimal(o1).add(toBigDecimal(o2));
    }

    /**
     * 加法
     *
     * @param o1    加数1
     * @param o2    加数2
     * @param scale 保留小数位数（四舍五入）
     * @return 和
     */
    public static BigDecimal add(Object o1, Object o2, Integer scale) {
        return add(o1, o2).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 减法
     *
     * @param o1 被减数
     * @param o2 减数
     * @return 差
     */
    public static BigDecimal sub(Object o1, Object o2) {
        return toBigDecimal(o1).subtract(toBigDecimal(o2));
    }

    /**
     * 减法
     *
     * @param o1    被减数
     * @param o2    减数
     * @param scale 保留小数位数（四舍五入）
     * @return 差
     */
    public static BigDecimal sub(Object o1, Object o2, Integer scale) {
        return sub(o1, o2).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 乘法
     *
     * @param o1 乘数1
     * @param o2 乘数2
     * @return 积
     */
    public static BigDecimal mul(Object o1, Object o2) {
        return toBigDecimal(o1).multiply(toBigDecimal(o2));
    }

    /**
     * 乘法
     *
     * @param o1    乘数1
     * @param o2    乘数2
     * @param scale 保留小数位数（四舍五入）
     * @return 积
     */
    public static BigDecimal mul(Object o1, Object o2, Integer scale) {
        return mul(o1, o2).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 除法，除不尽时保留 34 位有效数字
     *
     * @param o1 被除数
     * @param o2 除数
     * @return 商
     */
    public static BigDecimal div(Object o1, Object o2) {
        return toBigDecimal(o1).divide(toBigDecimal(o2), MathContext.DECIMAL128);
    }

    /**
     * 除法
     *
     * @param o1    被除数
     * @param o2    除数
     * @param scale 保留小数位数（四舍五入）
     * @return 商
     */
    public static BigDecimal div(Object o1, Object o2, Integer scale) {
        return div(o1, o2, scale, RoundingMode.HALF_UP);
    }

    /**
     * 除法
     *
     * @param o1           被除数
     * @param o2           除数
     * @param scale        保留小数位数
     * @param roundingMode 舍入方式
     * @return 商
     */
    public static BigDecimal div(Object o1, Object o2, Integer scale, RoundingMode roundingMode) {
        return toBigDecimal(o1).divide(toBigDecimal(o2), scale, roundingMode);
    }

    private static BigDecimal toBigDecimal(Object o) {
        return o instanceof BigDecimal decimal ? decimal : new BigDecimal(String.valueOf(o));
    }
}
