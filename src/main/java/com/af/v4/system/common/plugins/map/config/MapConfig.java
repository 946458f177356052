/*
 * Fetches the settings of one named map service from the "MapConfig" entry of the config service
 * proxy, and throws when either the whole entry or the named section is absent.
 */
package com.af.v4.system.common.plugins.map.config;

import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 地图插件配置类
 */
@Component
public class MapConfig {
	
    private final ILiuLiConfigServiceProxy liuLiConfig;

    public MapConfig(ILiuLiConfigServiceProxy liuLiConfig) {
        this.liuLiConfig = liuLiConfig;
    }
    
    /**
     * 获取地图服务配置
     */
    public JSONObject getMapConfig(String geoName) {
        JSONObject allConfig = liuLiConfig.get("MapConfig", true);
        if (allConfig == null) {
            throw new RuntimeException("未获取到琉璃中心配置[MapConfig]（返回为 null），请检查 af-system/琉璃中心连接与配置发布状态");
        }
        // optJSONObject yields null for a missing key or for a non-object value, so both cases
        // raise the error below.
        JSONObject geoConfig = allConfig.optJSONObject(geoName);
        if (geoConfig == null) {
            throw new RuntimeException("未获取到地图服务配置，请检查琉璃中心配置-MapConfig，geoName=" + geoName);
        }
        return geoConfig;
    }
}
