/*
 * Exposes forward and reverse geocoding with fallback across providers. Each public call first
 * asks GeocodingAdapterFactory for a preferred adapter. It then tries every other injected adapter
 * in list order, skipping the preferred one by identity, and throws RuntimeException when none
 * yields a result. Forward results are converted from the provider's own coordinate system into
 * the caller's target system through CoordinateConverter. Reverse calls pass the source system
 * along and leave conversion to each adapter. String overloads upper-case the system name before
 * CoordSystem.valueOf.
 */
package com.af.v4.system.common.plugins.map.service;

import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.plugins.map.CoordinateConverter;
import com.af.v4.system.common.plugins.map.GeocodingAdapterFactory;
import com.af.v4.system.common.plugins.map.enmu.CoordSystem;
import com.af.v4.system.common.plugins.map.entity.Location;

import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 对外统一入口
 */
@Service
public class GeoService {

    private static final Logger log = LoggerFactory.getLogger(GeoService.class);
    private final GeocodingAdapterFactory adapterFactory;
    /**
     * This is the same injected list the factory holds; its order is the fallback order.
     */
    private final List<GeocodingAdapter> allAdapters;
    private final CoordinateConverter converter;

    public GeoService(List<GeocodingAdapter> adapters,
                      GeocodingAdapterFactory adapterFactory,
                      CoordinateConverter converter) {
        this.allAdapters = adapters;
        this.adapterFactory = adapterFactory;
        this.converter = converter;
    }

    public JSONObject geocodeJsonObj(String address, String targetSystem) {
        // The JSONObject is built from the Location's bean getters. An unknown system name makes
        // valueOf throw IllegalArgumentException before any request is made.
        return new JSONObject(geocode(address, CoordSystem.valueOf(targetSystem.toUpperCase())));
    }

    public Location geocode(String address, String targetSystem) {
        return geocode(address, CoordSystem.valueOf(targetSystem.toUpperCase()));
    }

    /**
     * 地址 → 经纬度
     */
    public Location geocode(String address, CoordSystem targetSystem) {
        GeocodingAdapter primary = adapterFactory.getAdapterForGeocode(address);
        Location location = tryGeocode(primary, address);
        if (location != null) {
            return convertLocation(location, targetSystem);
        }
        // Reached when the preferred adapter returned null or threw; tryGeocode turns both
        // outcomes into null.
        for (GeocodingAdapter adapter : allAdapters) {
            if (adapter == primary) continue;
            location = tryGeocode(adapter, address);
            if (location != null) return convertLocation(location, targetSystem);
        }
        throw new RuntimeException("地址的所有地理编码适配器均失败: " + address);
    }

    public String reverseGeocode(String lng, String lat, String sourceSystem) {
        return reverseGeocode(
                ConvertTools.stringToDouble(lng),
                ConvertTools.stringToDouble(lat),
                CoordSystem.valueOf(sourceSystem.toUpperCase())
        );
    }

    public String reverseGeocode(double lng, double lat, String sourceSystem) {
        return reverseGeocode(lng, lat, CoordSystem.valueOf(sourceSystem.toUpperCase()));
    }
    /**
     * 经纬度 → 地址（自动转译）
     */
    public String reverseGeocode(double lng, double lat, CoordSystem sourceSystem) {
        GeocodingAdapter primary = adapterFactory.getAdapterForReverseGeocode(sourceSystem);
        // The coordinates stay in sourceSystem here; each adapter converts them to the system its
        // provider expects.
        String address = tryReverseGeocode(primary, lng, lat, sourceSystem);
        if (address != null) return address;
        for (GeocodingAdapter adapter : allAdapters) {
            if (adapter == primary) continue;
            address = tryReverseGeocode(adapter, lng, lat, sourceSystem);
            if (address != null) return address;
        }
        throw new RuntimeException("所有反向地理编码适配器均失败");
    }

    /**
     * Catches any Exception, including one from a missing configuration key, and logs only the
     * adapter class and message. A failing provider therefore does not stop the fallback loop.
     */
    private Location tryGeocode(GeocodingAdapter adapter, String address) {
        try {
            return adapter.geocode(address);
        } catch (Exception e) {
            log.warn("适配器 {} 地理编码失败原因: {}", adapter.getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }

    private String tryReverseGeocode(GeocodingAdapter adapter, double lng, double lat, CoordSystem sourceSys) {
        try {
            Location input = new Location(lng, lat, sourceSys);
            return adapter.reverseGeocode(input);
        } catch (Exception e) {
            log.warn("适配器 {} 反向地理编码失败原因: {}", adapter.getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }

    /**
     * Converts the provider's native coordinates, for example Amap's GCJ02, into target; index 0
     * of the result is read as longitude and index 1 as latitude.
     */
    private Location convertLocation(Location src, CoordSystem target) {
        double[] converted = converter.convert(src.getLongitude(), src.getLatitude(), src.getCoordSystem(), target);
        return new Location(converted[0], converted[1], target);
    }

}
