package com.af.v4.system.common.plugins.io;

import cn.hutool.core.io.FileUtil;

import java.io.File;

/**
 * IO工具
 */
public class IOTools {

    /**
     * 读取文件的 UTF-8 文本
     *
     * @param path 文件路径
     * @return 文件内容
     */
    public static String readText(String path) {
        return FileUtil.readUtf8String(new File(path));
    }
}
