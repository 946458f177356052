/*
 * Chooses which registered GeocodingAdapter handles a request. The constructor indexes the
 * injected adapters by runtime class and builds a fixed table mapping each source coordinate
 * system to a class order. Reverse lookups walk that order, take the first class that has a
 * registered instance, and otherwise fall back to the first injected adapter. Forward lookups
 * return the Amap instance.
 */
package com.af.v4.system.common.plugins.map;

import com.af.v4.system.common.plugins.map.enmu.CoordSystem;
import com.af.v4.system.common.plugins.map.service.GeocodingAdapter;
import com.af.v4.system.common.plugins.map.service.impl.AmapGeocodingAdapter;
import com.af.v4.system.common.plugins.map.service.impl.BaiduGeocodingAdapter;
import com.af.v4.system.common.plugins.map.service.impl.TencentGeocodingAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 地理编码适配器工厂
 * 根据场景预先定义好适配器的调用优先级
 */
@Component
public class GeocodingAdapterFactory {

    // 适配器实例映射（按类索引）
    private final Map<Class<?>, GeocodingAdapter> adapterMap;
    // 所有适配器的列表（用于回退遍历）
    private final List<GeocodingAdapter> allAdapters;

    // 反向地理编码优先级：按源坐标系定义顺序
    private final Map<CoordSystem, List<Class<?>>> reversePriority;

    /**
     * Collectors.toMap throws IllegalStateException if two injected adapters share a class, so
     * each adapter class may appear only once.
     */
    public GeocodingAdapterFactory(List<GeocodingAdapter> adapters) {
        // The same list, in injection order, supplies the fallback adapter; List.getFirst throws
        // NoSuchElementException if it is empty.
        this.allAdapters = adapters;
        this.adapterMap = adapters.stream()
                .collect(Collectors.toMap(a -> a.getClass(), Function.identity()));
        // 初始化反向优先级
        this.reversePriority = initReversePriority();
    }

    /**
     * Each order starts with the provider whose native system matches the source: GCJ02 tries
     * Amap, then Tencent, then Baidu.
     */
    private Map<CoordSystem, List<Class<?>>> initReversePriority() {
        Map<CoordSystem, List<Class<?>>> map = new HashMap<>();

        map.put(CoordSystem.BD09, Arrays.asList(
                BaiduGeocodingAdapter.class,
                AmapGeocodingAdapter.class,
                TencentGeocodingAdapter.class
        ));

        map.put(CoordSystem.GCJ02, Arrays.asList(
                AmapGeocodingAdapter.class,
                TencentGeocodingAdapter.class,
                BaiduGeocodingAdapter.class
        ));

        map.put(CoordSystem.WGS84, Arrays.asList(
                TencentGeocodingAdapter.class,
                AmapGeocodingAdapter.class,
                BaiduGeocodingAdapter.class
        ));
        return map;
    }

    /**
     * 用于正向地理编码：返回默认适配器（高德）
     */
    public GeocodingAdapter getAdapterForGeocode(String address) {
        // The address is not consulted; the result is null when no Amap adapter is registered.
        return adapterMap.get(AmapGeocodingAdapter.class);
    }

    /**
     * 用于反向地理编码：根据源坐标系返回优先级列表中第一个已注册的适配器
     * 若没有对应列表或列表中的适配器均未注册，则回退到全部适配器的第一个。
     */
    public GeocodingAdapter getAdapterForReverseGeocode(CoordSystem sourceSystem) {
        // A null source system, or one without an entry, leaves priorityList null and goes
        // straight to the fallback.
        List<Class<?>> priorityList = reversePriority.get(sourceSystem);
        // For BD09 with only Amap and Tencent registered, Baidu is absent from adapterMap, so Amap
        // is returned.
        if (priorityList != null) {
            for (Class<?> clazz : priorityList) {
                GeocodingAdapter adapter = adapterMap.get(clazz);
                if (adapter != null) {
                    return adapter;
                }
            }
        }
        // 回退：返回第一个可用适配器
        return allAdapters.getFirst();
    }
}
