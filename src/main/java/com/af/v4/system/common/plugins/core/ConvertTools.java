package com.af.v4.system.common.plugins.core;

/**
 * 类型转换工具
 */
public class ConvertTools {

    /**
     * 字符串转 double
     *
     * @param str 数字字符串
     * @return double 值
     */
    public static double stringToDouble(String str) {
        return Double.parseDouble(str);
    }
}
