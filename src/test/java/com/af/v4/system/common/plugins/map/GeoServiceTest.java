/*
 * Starts the map web API server and a Spring-wired plugin context once for the whole class through
 * MapPluginExample, then checks geocoding into each coordinate system, which provider answers
 * reverse geocoding per system, fallback between providers, the errors when every provider fails,
 * and MapConfig lookup errors. Tests needing a different configuration build their own context
 * with contextWith from an edited copy of MapConfig.json and close it in try-with-resources. The
 * shared context must be closed before the API server stops.
 */
package com.af.v4.system.common.plugins.map;

import com.af.v4.system.common.plugins.example.MapPluginExample;
import com.af.v4.system.common.plugins.map.config.MapConfig;
import com.af.v4.system.common.plugins.map.entity.Location;
import com.af.v4.system.common.plugins.map.service.GeoService;
import com.af.v4.system.common.plugins.map.service.impl.AmapGeocodingAdapter;
import com.af.v4.system.common.plugins.map.service.impl.BaiduGeocodingAdapter;
import com.af.v4.system.common.plugins.map.service.impl.TencentGeocodingAdapter;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import stubs.MapApiStubServer;

import static com.af.v4.system.common.plugins.map.enmu.CoordSystem.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * 像示例一样由 Spring 装配地图插件，运行在琉璃配置中心与地图 Web API 的替身上
 */
class GeoServiceTest {

    // 地名表中“北京市朝阳区人民政府”与“北京市东城区天安门”的 WGS84 坐标
    private static final double[] CHAOYANG = {116.4369, 39.9201};
    private static final double[] TIANANMEN = {116.3912, 39.9078};

    /**
     * Shared by every test; set once in start and released in stop.
     */
    private static MapApiStubServer mapApi;
    private static AnnotationConfigApplicationContext context;
    private static GeoService geoService;
    private static CoordinateConverter converter;

    /**
     * A fresh folder for each test; contextWith writes its edited MapConfig.json here, so edits
     * never touch the shared configuration folder.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void start() throws Exception {
        mapApi = MapPluginExample.startMapApi();
        context = MapPluginExample.start(MapPluginExample.CONFIG_FOLDER);
        geoService = context.getBean(GeoService.class);
        converter = context.getBean(CoordinateConverter.class);
    }

    @AfterAll
    static void stop() {
        // The context is closed before the API server is stopped.
        context.close();
        mapApi.stop();
    }

    /**
     * 以 MapConfig.json 的内容（经 edit 修改）为配置另起一个上下文
     */
    private AnnotationConfigApplicationContext contextWith(String edit) throws Exception {
        // Always reads the shared file, so each call starts from the unedited configuration.
        JSONObject config = new JSONObject(Files.readString(MapPluginExample.CONFIG_FOLDER.resolve("MapConfig.json")));
        // With a null edit nothing is written, the temp folder stays empty and the new context
        // finds MapConfig unpublished.
        if (edit != null) {
            JSONObject changes = new JSONObject(edit);
            // A null section removes it; any other section merges its keys one level deep. For
            // example, {"Amap":null,"Baidu":{"ak":""}} drops Amap and blanks only Baidu.ak,
            // keeping Baidu's other keys.
            changes.keySet().forEach(section -> {
                if (changes.isNull(section)) {
                    config.remove(section);
                } else {
                    // getJSONObject throws if the section is absent from the base file, so edits
                    // can only change existing sections.
                    changes.getJSONObject(section).keySet().forEach(key -> config.getJSONObject(section).put(key, changes.getJSONObject(section).get(key)));
                }
            });
            Files.writeString(folder.resolve("MapConfig.json"), config.toString());
        }
        return MapPluginExample.start(folder);
    }

    @Test
    void geocodeIntoEachSystem() {
        // The same district is asked for in three spellings, and the coordinate system is given as
        // an enum, a lowercase name and an uppercase name.
        Location wgs = geoService.geocode("北京市 朝阳区", WGS84);
        assertEquals(WGS84, wgs.getCoordSystem());
        assertArrayEquals(CHAOYANG, new double[]{wgs.getLongitude(), wgs.getLatitude()}, 3e-5);
        Location gcj = geoService.geocode("北京市朝阳区", "gcj02");
        // The GCJ02 and BD09 results are checked against the converter's output for the known
        // WGS84 point.
        assertArrayEquals(converter.convert(CHAOYANG[0], CHAOYANG[1], WGS84, GCJ02), new double[]{gcj.getLongitude(), gcj.getLatitude()}, 1e-6);
        JSONObject bd = geoService.geocodeJsonObj("朝阳区", "BD09");
        assertEquals("BD09", bd.get("coordSystem").toString());
        assertArrayEquals(converter.convert(CHAOYANG[0], CHAOYANG[1], WGS84, BD09), new double[]{bd.getDouble("longitude"), bd.getDouble("latitude")}, 1e-5);
    }

    @Test
    void reverseGeocodeFromEachSystemPicksItsProvider() {
        GeocodingAdapterFactory factory = context.getBean(GeocodingAdapterFactory.class);
        // Reverse geocoding picks the provider from the input system: WGS84 to Tencent, GCJ02 to
        // Amap, BD09 to Baidu.
        assertInstanceOf(TencentGeocodingAdapter.class, factory.getAdapterForReverseGeocode(WGS84));
        assertInstanceOf(AmapGeocodingAdapter.class, factory.getAdapterForReverseGeocode(GCJ02));
        assertInstanceOf(BaiduGeocodingAdapter.class, factory.getAdapterForReverseGeocode(BD09));
        // Uses the overload that takes coordinates as strings.
        assertEquals("北京市东城区天安门", geoService.reverseGeocode(String.valueOf(TIANANMEN[0]), String.valueOf(TIANANMEN[1]), "wgs84"));
        double[] gcj = converter.convert(TIANANMEN[0], TIANANMEN[1], WGS84, GCJ02);
        assertEquals("北京市东城区天安门", geoService.reverseGeocode(gcj[0], gcj[1], "GCJ02"));
        double[] bd = converter.convert(CHAOYANG[0], CHAOYANG[1], WGS84, BD09);
        assertEquals("北京市朝阳区人民政府", geoService.reverseGeocode(bd[0], bd[1], BD09));
    }

    @Test
    void fallsBackWhenProvidersFailOrAreNotConfigured() throws Exception {
        // 高德未配置，百度 ak 为空：由腾讯作答
        try (AnnotationConfigApplicationContext ctx = contextWith("{\"Amap\":null,\"Baidu\":{\"ak\":\"\"}}")) {
            GeoService service = ctx.getBean(GeoService.class);
            // Neither Amap nor Baidu can answer here, yet the GCJ02 result must still match the
            // converted point and BD09 input must still reverse to the right place.
            Location gcj = service.geocode("朝阳区", GCJ02);
            assertArrayEquals(converter.convert(CHAOYANG[0], CHAOYANG[1], WGS84, GCJ02), new double[]{gcj.getLongitude(), gcj.getLatitude()}, 1e-6);
            double[] bd = converter.convert(TIANANMEN[0], TIANANMEN[1], WGS84, BD09);
            assertEquals("北京市东城区天安门", service.reverseGeocode(bd[0], bd[1], BD09));
        }
    }

    @Test
    void allProvidersFailingEndsInGeoServiceError() throws Exception {
        // An address no provider knows makes every adapter fail; the message ends with that
        // address.
        assertEquals("地址的所有地理编码适配器均失败: 火星基地",
                assertThrows(RuntimeException.class, () -> geoService.geocode("火星基地", WGS84)).getMessage());
        // Blank keys for all three providers make every reverse geocoding adapter fail.
        try (AnnotationConfigApplicationContext ctx = contextWith("{\"Amap\":{\"key\":\"\"},\"Baidu\":{\"ak\":\"\"},\"Tencent\":{\"key\":\"\"}}")) {
            assertEquals("所有反向地理编码适配器均失败", assertThrows(RuntimeException.class,
                    () -> ctx.getBean(GeoService.class).reverseGeocode(TIANANMEN[0], TIANANMEN[1], WGS84)).getMessage());
        }
    }

    @Test
    void mapConfigErrorsWhenNotPublishedOrSectionMissing() throws Exception {
        // The shared context reads the key from the unedited configuration.
        assertEquals("stub-amap-key", context.getBean(MapConfig.class).getMapConfig("Amap").getString("key"));
        try (AnnotationConfigApplicationContext ctx = contextWith(null)) {
            assertTrue(assertThrows(RuntimeException.class, () -> ctx.getBean(MapConfig.class).getMapConfig("Amap"))
                    .getMessage().startsWith("未获取到琉璃中心配置[MapConfig]"));
        }
        // MapConfig is published but lacks the Amap section, so the error names the missing
        // section.
        try (AnnotationConfigApplicationContext ctx = contextWith("{\"Amap\":null}")) {
            assertTrue(assertThrows(RuntimeException.class, () -> ctx.getBean(MapConfig.class).getMapConfig("Amap"))
                    .getMessage().endsWith("geoName=Amap"));
        }
    }
}
