package com.af.v4.system.common.plugins.core;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.crypto.digest.MD5;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonTools {

    /**
     * 反射获取类实例
     *
     * @param className 类名
     * @param param     构造方法参数
     * @return 实例对象
     */
    public static Object getInstance(String className, JSONArray param) {

        Class<?> classInstance;
        try {
            classInstance = Class.forName(className);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (param == null || param.isEmpty()) {
            try {
                Constructor<?> constructor = classInstance.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        Object[] objects = new Object[param.length()];

        Class<?>[] paramClasses = new Class[param.length()];
        for (int i = 0; i < param.length(); i++) {
            objects[i] = param.get(i);
            Class<?> clazz = objects[i].getClass();
            try {
                Field f = clazz.getDeclaredField("TYPE");
                paramClasses[i] = (Class<?>) f.get(null);
            } catch (NoSuchFieldException e) {
                paramClasses[i] = clazz;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            Constructor<?> constructor = classInstance.getDeclaredConstructor(paramClasses);
            constructor.setAccessible(true);
            return constructor.newInstance(objects);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 反射获取类实例
     *
     * @param className 类名
     * @return 实例对象
     */
    public static Object getInstance(String className) {
        return getInstance(className, null);
    }

    /**
     * 获取UUID
     *
     * @param isSimple 是否为简单UUID，即不包含中划线
     * @return {@link String}
     */
    public static String getUUID(Boolean isSimple) {
        return UUID.fastUUID().toString(isSimple);
    }

    /**
     * 获取UUID
     *
     * @return {@link String}
     */
    public static String getUUID() {
        return getUUID(false);
    }

    /**
     * MD5
     *
     * @param param 字符串
     * @return MD5字符串
     */
    public static String md5(String param) {
        MD5 md5 = MD5.create();
        return md5.digestHex(param);
    }

    /**
     * MD5加盐MD5
     *
     * @param param 字符串
     * @param salt  盐值
     * @return MD5字符串
     */
    public static String md5(String param, String salt) {
        MD5 md5 = MD5.create();
        md5.setSalt(salt.getBytes(StandardCharsets.UTF_8));
        return md5.digestHex(param);
    }

    /**
     * 签名
     *
     * @param text    待签名文本
     * @param key     私钥
     * @param charset 字符集
     * @param length  签名字符截取长度 0或者等于32，截取为32位
     * @param isUpper 是否全大写
     * @return 签名
     */
    public static String MD5Sign(String text, String key, String charset, int length, boolean isUpper) {

        String md5Hex = DigestUtil.md5Hex(text + key, charset);

        if (length > 0 && length < 32) {
            md5Hex = StrUtil.subPre(md5Hex, length);
        }

        return isUpper ? StrUtil.toUpperCase(md5Hex) : StrUtil.toLowerCase(md5Hex);
    }

    /**
     * 签名校验
     *
     * @param content     待签名文本
     * @param key         私钥
     * @param charset     字符集
     * @param length      签名字符截取长度
     * @param isUpperCase 是否全大写
     * @param sign        待校验签名
     * @return 是否验签
     */
    public static boolean MD5Verify(String content, String key, String charset, int length, boolean isUpperCase, String sign) {
        String calculatedSign = MD5Sign(content, key, charset, length, isUpperCase);
        return calculatedSign.equals(sign);
    }

    /**
     * 获取随机数(min ~ max)
     *
     * @param min 最小值
     * @param max 最大值
     * @return 随机数
     */
    public static int getRandomNumber(Integer min, Integer max) {
        return RandomUtil.randomInt(min, max + 1);
    }

    /**
     * 判断是否是数字
     *
     * @param str 待判断字符串
     * @return 是否为数字
     */
    public static boolean isNumeric(String str) {
        return NumberUtil.isNumeric(str);
    }

    /**
     * 数学加法
     *
     * @param o1 加数1
     * @param o2 加数2
     * @return 和
     */
    public static BigDecimal add(Object o1, Object o2) {
        return CalculateUtil.add(o1, o2);
    }

    /**
     * 数学加法
     *
     * @param o1    加数1
     * @param o2    加数2
     * @param scale 保留小数位数
     * @return 和
     */
    public static BigDecimal add(Object o1, Object o2, Integer scale) {
        return CalculateUtil.add(o1, o2, scale);
    }

    /**
     * 数学减法
     *
     * @param o1 减数
     * @param o2 被减数
     * @return 差
     */
    public static BigDecimal sub(Object o1, Object o2) {
        return CalculateUtil.sub(o1, o2);
    }


    /**
     * 数学减法
     *
     * @param o1    减数
     * @param o2    被减数
     * @param scale 保留小数位数
     * @return 差
     */
    public static BigDecimal sub(Object o1, Object o2, Integer scale) {
        return CalculateUtil.sub(o1, o2, scale);
    }

    /**
     * 数学乘法
     *
     * @param o1 乘数1
     * @param o2 乘数2
     * @return 积
     */
    public static BigDecimal mul(Object o1, Object o2) {
        return CalculateUtil.mul(o1, o2);
    }

    /**
     * 数学乘法
     *
     * @param o1    乘数1
     * @param o2    乘数2
     * @param scale 保留小数位数
     * @return 积
     */
    public static BigDecimal mul(Object o1, Object o2, Integer scale) {
        return CalculateUtil.mul(o1, o2, scale);
    }

    /**
     * 数学除法
     *
     * @param o1 被除数
     * @param o2 除数
     * @return 商
     */
    public static BigDecimal div(Object o1, Object o2) {
        return CalculateUtil.div(o1, o2);
    }

    /**
     * 数学除法
     *
     * @param o1    被除数
     * @param o2    除数
     * @param scale 保留小数位数
     * @return 商
     */
    public static BigDecimal div(Object o1, Object o2, Integer scale) {
        return CalculateUtil.div(o1, o2, scale);
    }

    /**
     * 数学除法，小数位默认向上进位
     *
     * @param o1    被除数
     * @param o2    除数
     * @param scale 保留小数位数
     * @return 商
     */
    public static BigDecimal divUp(Object o1, Object o2, Integer scale) {
        return CalculateUtil.div(o1, o2, scale, RoundingMode.UP);
    }

    /**
     * 切割字符串，返回JSONArray
     *
     * @param str       需要切割的字符串
     * @param separator 分隔符
     * @return 切割后的结果集
     */
    public static JSONArray split(String str, String separator) {
        return new JSONArray(StrUtil.split(str, separator));
    }

    /**
     * Url参数转JSON
     *
     * @param urlParams url 参数
     * @return json
     */
    public static JSONObject url2json(String urlParams) {
        JSONObject result = new JSONObject();

        String[] split = urlParams.split("&");

        for (String entry : split) {
            String[] mapEntry = entry.split("=");
            String value = "";
            if (mapEntry.length > 1) {
                value = mapEntry[1];
            }
            result.put(mapEntry[0], value);
        }
        return result;
    }

    /**
     * 判断字符串是否包含指定字符串
     *
     * @param str          字符串
     * @param searchStr 需要搜索的字符串
     * @return 是否包含
     */
    public static boolean isContains(String str, String searchStr) {
        return StrUtil.contains(str, searchStr);
    }

    /**
     * 数组联合所有元素
     *
     * @param array 数组
     * @return 联合后的字符串
     */
    public static String union(JSONArray array) {
        StringBuilder result = new StringBuilder();
        array.forEach(item -> result.append("'").append(item).append("',"));
        if (!result.isEmpty()) {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * 数组联合所有元素
     *
     * @param array 数组
     * @return 联合后的字符串
     */
    public static String union(String[] array) {
        StringBuilder result = new StringBuilder();
        for (String item : array) {
            result.append("'").append(item).append("',");
        }
        if (!result.isEmpty()) {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * 数组联合对象中某一个特定元素
     *
     * @param array  数组
     * @param column 字段名
     * @return 联合后的字符串
     */
    public static String union(JSONArray array, String column) {
        StringBuilder result = new StringBuilder();
        array.forEach(item -> {
            if (((JSONObject) item).has(column)) {
                result.append("'").append(((JSONObject) item).get(column)).append("',");
            }
        });
        if (!result.isEmpty()) {
            result.deleteCharAt(result.length() - 1);
            return result.toString();
        }
        return null;
    }

    /**
     * 数组联合
     *
     * @param list 数组
     * @return 联合后的字符串
     */
    public static String union(ArrayList<?> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (Object item : list) {
            result.append("'").append(item).append("',");
        }
        result.deleteCharAt(result.length() - 1);
        return result.toString();
    }


    /**
     * 通过指定参数格式化字符串
     *
     * @param str    字符串
     * @param params 参数
     * @return 格式化后的字符串
     */
    public static String formatStrByParams(String str, JSONObject params) {
        Set<String> keys = params.keySet();
        for (String key : keys) {
            str = str.replace("{" + key + "}", params.get(key).toString());
        }
        return str;
    }

    /**
     * 根据分隔符截取字符串
     *
     * @param input                   需要截取的字符串
     * @param delimiter               分隔符
     * @param after                   是否截取分隔符之后的部分，否则截取分隔符之前的部分
     * @param keepOriginalIfNotFound 在找不到分隔符时是否保持原始字符串
     * @return 根据分隔符截取后的字符串
     */
    public static String substringAroundFirst(String input, String delimiter, boolean after, boolean keepOriginalIfNotFound) {
        if (input == null || delimiter == null || delimiter.isEmpty()) {
            return input;
        }
        int index = input.indexOf(delimiter);
        if (index == -1 || index + delimiter.length() >= input.length()) {
            return keepOriginalIfNotFound ? input : "";
        }
        return after ? input.substring(index + delimiter.length()) : input.substring(0, index);
    }

}
