package com.af.v4.system.common.plugins.map.service;

import com.af.v4.system.common.plugins.map.entity.Location;

/**
 * 地理编码适配器接口
 */
public interface GeocodingAdapter {
    /**
     * 根据地址获取经纬度
     * @param address 普通地址
     * @return 经纬度信息（含坐标系），失败返回 null
     */
    Location geocode(String address);

    /**
     * 根据经纬度获取地址描述
     * @param location 经纬度及坐标系
     * @return 地址字符串，失败返回 null
     */
    String reverseGeocode(Location location);
}
