/*
 * Calls the Amap REST geocoding service for both address-to-coordinate and coordinate-to-address
 * lookups. Each call reads the provider's settings from MapConfig under the name Amap, taking the
 * base URL (DEFAULT_URL when absent) and the key. It then builds a query URL and parses the JSON
 * reply. Failures inside the request or parsing are logged and reported as null so GeoService can
 * move to another adapter, while a missing key throws before the request.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 高德地理编码适配器（默认主要适配器）
 */
@Component
public class AmapGeocodingAdapter implements GeocodingAdapter{
    private static final Logger log = LoggerFactory.getLogger(AmapGeocodingAdapter.class);

    private final RestTemplate restTemplate = new RestTemplate();
    private final CoordinateConverter converter;
    private final MapConfig mapConfig;

    /**
     * Lookup name passed to MapConfig.getMapConfig to fetch this provider's settings.
     */
    public final String GeoName = "Amap";

    /**
     * 配置中没有 url 时使用的 API 地址
     */
    private static final String DEFAULT_URL = "https://restapi.amap.com";

    public AmapGeocodingAdapter(CoordinateConverter converter, MapConfig mapConfig) {
        this.converter = converter;
        this.mapConfig = mapConfig;
    }

    @Override
    public Location geocode(String address) {
        JSONObject config = mapConfig.getMapConfig(GeoName);
        // The address is percent-encoded here and the URL is handed over as a URI, so RestTemplate
        // does not encode it a second time.
        String url = String.format("%s/v3/geocode/geo?address=%s&key=%s&output=JSON",
                config.optString("url", DEFAULT_URL),
                encodeValue(address), config.getString("key"));
        try {
            ResponseEntity<String> response = restTemplate.getForEntity(URI.create(url), String.class);
            JSONObject responseBody = null;
            if(null != response.getBody()){
                responseBody = new JSONObject(response.getBody());
            }

            // Amap reports success as the string "1" in status. Any other value, or an empty body,
            // falls through to the warning and returns null.
            if (responseBody != null && "1".equals(responseBody.getString("status"))) {
                JSONArray geocodes = responseBody.getJSONArray("geocodes");
                if (!geocodes.isEmpty()) {
                    // Only the first match is used. Its location is a "lng,lat" string, so
                    // "116.48,39.99" gives lng 116.48 and lat 39.99.
                    String locationStr = geocodes.getJSONObject(0).getString("location");
                    String[] lngLat = locationStr.split(",");
                    // A value that does not split into exactly two parts falls through to the
                    // warning.
                    if (lngLat.length == 2) {
                        double lng = Double.parseDouble(lngLat[0]);
                        double lat = Double.parseDouble(lngLat[1]);
                        // 高德返回的就是 GCJ02
                        return new Location(lng, lat, CoordSystem.GCJ02);
                    }
                }
            }
            log.warn("高德地理编码失败，address={}, response={}", address, response.getBody());
        } catch (Exception e) {
            log.error("高德地理编码异常", e);
        }
        return null;
    }

    @Override
    public String reverseGeocode(Location location) {
        // 高德反向地理编码需要 GCJ02 坐标，先转换
        double[] gcj = converter.convert(location.getLongitude(), location.getLatitude(),
                location.getCoordSystem(), CoordSystem.GCJ02);
        JSONObject config = mapConfig.getMapConfig(GeoName);
        // Amap expects longitude first. %f renders each value with six decimals, so 116.4 becomes
        // 116.400000.
        String url = String.format("%s/v3/geocode/regeo?location=%f,%f&key=%s&output=JSON",
                config.optString("url", DEFAULT_URL),
                gcj[0], gcj[1], config.getString("key"));
        try {
            // The URL is passed as a String, so RestTemplate treats it as a URI template and
            // encodes it itself.
            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);
            JSONObject responseBody = null;
            if(null != response.getBody()){
                responseBody = new JSONObject(response.getBody());
            }
            if (responseBody != null && "1".equals(responseBody.getString("status"))) {
                JSONObject regeocode = responseBody.getJSONObject("regeocode");
                // optString yields an empty string when the field is absent, and the next check
                // treats that as a failure.
                String formattedAddress = regeocode.optString("formatted_address");
                if (formattedAddress != null && !formattedAddress.isEmpty()) {
                    return formattedAddress;
                }
            }
            // Logs the converted GCJ02 coordinates rather than the caller's input.
            log.warn("高德逆地理编码失败，坐标=({},{})", gcj[0], gcj[1]);
        } catch (Exception e) {
            log.error("高德逆地理编码异常", e);
        }
        return null;
    }

    /**
     * Uses UTF-8 form encoding, so a space becomes '+' and Chinese characters become %XX byte
     * sequences.
     */
    private String encodeValue(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
