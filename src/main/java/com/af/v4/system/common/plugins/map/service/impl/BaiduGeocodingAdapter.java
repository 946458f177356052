/*
 * Calls the Baidu REST geocoding service in both directions. Settings come from MapConfig under
 * the name Baidu, using the ak value as the credential and DEFAULT_URL when no url is set. Forward
 * results are tagged BD09, and reverse input is first converted to BD09 and sent latitude first.
 * Request or parse failures are logged and return null so GeoService can try another adapter; a
 * missing ak throws before the request.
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
 * 百度地理编码适配器
 */
@Component
public class BaiduGeocodingAdapter implements GeocodingAdapter{

    private static final Logger log = LoggerFactory.getLogger(BaiduGeocodingAdapter.class);

    private final RestTemplate restTemplate = new RestTemplate();
    private final CoordinateConverter converter;
    private final MapConfig mapConfig;

    public final String GeoName = "Baidu";

    /**
     * 配置中没有 url 时使用的 API 地址
     */
    private static final String DEFAULT_URL = "https://api.map.baidu.com";

    public BaiduGeocodingAdapter(CoordinateConverter converter, MapConfig mapConfig) {
        this.converter = converter;
        this.mapConfig = mapConfig;
    }

    /**
     * @param address 普通地址
     */
    @Override
    public Location geocode(String address) {
        JSONObject config = mapConfig.getMapConfig(GeoName);
        // The address is encoded here and the URL is passed through the URI overload, which keeps
        // the percent-encoding from being applied twice.
        String url = String.format("%s/geocoding/v3/?address=%s&output=json&ak=%s",
                config.optString("url", DEFAULT_URL),
                encodeValue(address), config.getString("ak"));
        try {
            ResponseEntity<String> response = restTemplate.getForEntity(URI.create(url), String.class);
            JSONObject responseBody = null;
            if(null != response.getBody()){
                responseBody = new JSONObject(response.getBody());
            }
            // Baidu signals success with integer status 0. getInt throws if status is missing, and
            // the catch turns that into null.
            if (responseBody != null && responseBody.getInt("status") == 0) {
                // Coordinates come back as numbers under result.location, not as a comma-separated
                // string.
                JSONObject locationNode = responseBody.getJSONObject("result").getJSONObject("location");
                double lng = locationNode.getDouble("lng");
                double lat = locationNode.getDouble("lat");
                return new Location(lng, lat, CoordSystem.BD09);
            }
            log.warn("百度地理编码失败，address={}, response={}", address, response.getBody());
        } catch (Exception e) {
            log.error("百度地理编码异常", e);
        }
        return null;
    }

    @Override
    public String reverseGeocode(Location location) {
        // Conversion runs before the try, so a converter exception reaches GeoService, which logs
        // it and moves on.
        double[] bd = converter.convert(location.getLongitude(), location.getLatitude(),
                location.getCoordSystem(), CoordSystem.BD09);
        // 百度是纬度在前，经度在后
        JSONObject config = mapConfig.getMapConfig(GeoName);
        // bd[1] is latitude and bd[0] is longitude, so lng 116.40 and lat 39.91 produce
        // location=39.910000,116.400000.
        String url = String.format("%s/reverse_geocoding/v3/?ak=%s&output=json&location=%f,%f",
                config.optString("url", DEFAULT_URL),
                config.getString("ak"), bd[1], bd[0]);
        try {
            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);
            JSONObject responseBody = null;
            if(null != response.getBody()){
                responseBody = new JSONObject(response.getBody());
            }
            if (responseBody != null && responseBody.getInt("status") == 0) {
                JSONObject result = responseBody.getJSONObject("result");
                // getString throws when formatted_address is absent; the catch then logs the error
                // and the method returns null.
                String formattedAddress = result.getString("formatted_address");
                if (formattedAddress != null && !formattedAddress.isEmpty()) {
                    return formattedAddress;
                }
            }
            // Logs the converted BD09 values with longitude first.
            log.warn("百度逆地理编码失败，坐标=({},{})", bd[0], bd[1]);
        } catch (Exception e) {
            log.error("百度逆地理编码异常", e);
        }
        return null;
    }

    /**
     * Uses UTF-8 form encoding, so a space becomes '+' and non-ASCII characters become %XX
     * sequences.
     */
    private String encodeValue(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

}
