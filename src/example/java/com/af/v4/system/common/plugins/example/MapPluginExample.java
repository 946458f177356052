/*
 * Runs the map plugin end to end on one machine. main starts MapApiStubServer first, then builds a
 * Spring context that scans the map plugin package and is given LiuLiConfigServiceStub as the
 * config-center proxy. It then asks the context's GeoService to geocode the address once per
 * CoordSystem value and to reverse-geocode the point.
 */
package com.af.v4.system.common.plugins.example;

import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;
import com.af.v4.system.common.plugins.map.enmu.CoordSystem;
import com.af.v4.system.common.plugins.map.service.GeoService;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import stubs.LiuLiConfigServiceStub;
import stubs.MapApiStubServer;

/**
 * 地图插件示例：只做宿主应用的那部分——扫描地图插件、交入琉璃配置中心（替身）、启动地图 Web API 替身，
 * 再对命令行给出的地址与坐标做正向、逆向地理编码并打印结果。
 * 参数：[地址] [经度 纬度 [源坐标系]]
 */
public class MapPluginExample {

    /**
     * 替身配置目录：其中 MapConfig.json 把三家服务指向本机的地图 API 替身
     */
    public static final Path CONFIG_FOLDER = Path.of("stubs/config");

    /**
     * 像宿主应用一样装配地图插件：组件扫描，并注册琉璃配置中心的实现
     *
     * @param configFolder 琉璃配置中心替身的配置目录
     * @return Spring 上下文
     */
    public static AnnotationConfigApplicationContext start(Path configFolder) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The proxy is registered before refresh(), because refresh creates the singletons; any
        // scanned component that injects ILiuLiConfigServiceProxy can then be wired. The supplier
        // builds the instance only when the bean is created.
        context.registerBean(ILiuLiConfigServiceProxy.class, () -> new LiuLiConfigServiceStub(configFolder));
        context.scan("com.af.v4.system.common.plugins.map");
        context.refresh();
        return context;
    }

    /**
     * 在替身配置中高德地址的端口上启动地图 Web API 替身
     *
     * @return 已启动的替身服务
     */
    public static MapApiStubServer startMapApi() throws IOException {
        // Reads the Amap url from the same config folder the context uses, so the server listens
        // on the port the plugin will call. Only the port is taken; the server always binds to
        // loopback.
        String url = new LiuLiConfigServiceStub(CONFIG_FOLDER).get("MapConfig", false).getJSONObject("Amap").getString("url");
        return new MapApiStubServer(URI.create(url).getPort(), Path.of("stubs/gazetteer.json"));
    }

    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : "北京市 朝阳区";
        // Coordinates come from args[1] and args[2] only when there are at least three arguments.
        // For ["A", "1"] the address is A and the point stays at 116.3975, 39.9092.
        String lng = args.length > 2 ? args[1] : "116.3975";
        String lat = args.length > 2 ? args[2] : "39.9092";
        String sourceSystem = args.length > 3 ? args[3] : "GCJ02";
        // Started before the context and outside the try-with-resources, so the finally stops it
        // even when building the context throws.
        MapApiStubServer mapApi = startMapApi();
        try (AnnotationConfigApplicationContext context = start(CONFIG_FOLDER)) {
            GeoService geoService = context.getBean(GeoService.class);
            // Geocodes the same address once for each coordinate system, so the outputs can be
            // compared side by side.
            for (CoordSystem target : CoordSystem.values()) {
                System.out.println("geocode " + address + " -> " + target + ": " + geoService.geocodeJsonObj(address, target.name()));
            }
            System.out.println("reverseGeocode " + lng + "," + lat + " " + sourceSystem + " -> "
                    + geoService.reverseGeocode(lng, lat, sourceSystem));
        } finally {
            mapApi.stop();
        }
    }
}
