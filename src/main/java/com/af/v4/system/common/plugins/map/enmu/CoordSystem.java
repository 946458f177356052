package com.af.v4.system.common.plugins.map.enmu;

/**
 * 坐标系枚举
 */
public enum CoordSystem {
    WGS84,   // GPS 原始（国际标准）
    GCJ02,   // 国测局加密（高德、腾讯）
    BD09     // 百度加密（百度地图）
}
