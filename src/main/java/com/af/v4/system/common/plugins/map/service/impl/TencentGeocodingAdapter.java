/*
 * Calls the Tencent map web service for forward and reverse geocoding. Settings come from
 * MapConfig under the name Tencent, with key as the credential and DEFAULT_URL used when no url is
 * configured. Forward results are tagged GCJ02, and reverse input is converted to GCJ02 and sent
 * latitude first. Errors during the request or parsing are logged and give null, letting
 * GeoService fall back; a missing key throws before the request.
 */
package com.af.v4.system.common.plugins.map.service.impl;

import com.af.v4.system.common.plugins.map.CoordinateConverter;
import com.af.v4.system.common.plugins.map.config.MapConfig;
import com.af.v4.system.common.plugins.map.enmu.CoordSystem;
import com.af.v4.system.common.plugins.map.entity.Location;
import com.af.v4.system.common.plugins.map.service.GeocodingAdapter;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 腾讯地理编码适配器
 */
@Component
public class TencentGeocodingAdapter implements GeocodingAdapter{

    private static final Logger log = LoggerFactory.getLogger(TencentGeocodingAdapter.class);

    private final RestTemplate restTemplate = new RestTemplate();
    private final CoordinateConverter converter;
    private final MapConfig mapConfig;

    /**
     * Name under which MapConfig holds this provider's url and key.
     */
    public final String GeoName = "Tencent";

    /**
     * 配置中没有 url 时使用的 API 地址
     */
    private static final String DEFAULT_URL = "https://apis.map.qq.com";

    public TencentGeocodingAdapter(CoordinateConverter converter,
                                   MapConfig mapConfig) {
        this.converter = converter;
        this.mapConfig = mapConfig;
    }

    /**
     * @param address 普通地址
     */
    @Override
    public Location geocode(String address) {
        JSONObject config = mapConfig.getMapConfig(GeoName);
        // Forward and reverse lookups share the same geocoder path and differ only in whether the
        // address or the location parameter is sent.
        String url = String.format("%s/ws/geocoder/v1/?address=%s&key=%s",
                config.optString("url", DEFAULT_URL),
                encodeValue(address), config.getString("key"));
        try {
            ResponseEntity<String> response = restTemplate.getForEntity(URI.create(url), String.class);
            JSONObject responseBody = null;
            if(null != response.getBody()){
                responseBody = new JSONObject(response.getBody());
            }
            // Success is integer status 0. Any other status is logged with the raw body and gives
            // null.
            if (responseBody != null && responseBody.getInt("status") == 0) {
                JSONObject locationNode = responseBody.getJSONObject("result").getJSONObject("location");
                double lng = locationNode.getDouble("lng");
                double lat = locationNode.getDouble("lat");
                // 腾讯返回的就是 GCJ02
                return new Location(lng, lat, CoordSystem.GCJ02);
            }
            log.warn("腾讯地理编码失败，address={}, response={}", address, response.getBody());
        } catch (Exception e) {
            log.error("腾讯地理编码异常", e);
        }
        return null;
    }

    @Override
    public String reverseGeocode(Location location) {
        // Conversion runs outside the try, so a converter exception propagates to the catch in
        // GeoService.
        double[] gcj = converter.convert(location.getLongitude(), location.getLatitude(),
                location.getCoordSystem(), CoordSystem.GCJ02);
        JSONObject config = mapConfig.getMapConfig(GeoName);
        // With gcj = {113.32, 23.13}, the query reads location=23.130000,113.320000.
        String url = String.format("%s/ws/geocoder/v1/?location=%f,%f&key=%s",
                config.optString("url", DEFAULT_URL),
                gcj[1], gcj[0], config.getString("key")); // 注意腾讯是纬度在前，经度在后
        try {
            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);
            JSONObject responseBody = null;
            if(null != response.getBody()){
                responseBody = new JSONObject(response.getBody());
            }
            if (responseBody != null && responseBody.getInt("status") == 0) {
                // Reverse results are read from the address field. getString throws if that field
                // is missing, and the catch then returns null.
                String address = responseBody.getJSONObject("result").getString("address");
                if (address != null && !address.isEmpty()) {
                    return address;
                }
            }
            // Logs longitude before latitude, the reverse of the request order.
            log.warn("腾讯逆地理编码失败，坐标=({},{})", gcj[0], gcj[1]);
        } catch (Exception e) {
            log.error("腾讯逆地理编码异常", e);
        }
        return null;
    }

    /**
     * Uses UTF-8 form encoding, so a space becomes '+'.
     */
    private String encodeValue(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
