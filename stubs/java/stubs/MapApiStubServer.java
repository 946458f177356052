/*
 * Answers the map adapters' geocoding calls over a loopback HTTP server, using a list of places
 * read once from a JSON file. It differs from the real web services in three ways: any non-blank
 * key is accepted; forward lookup is a substring match of the whitespace-stripped address against
 * place names; and reverse lookup returns the nearest listed place, however far away it is,
 * measured as planar distance in degrees.
 */
package stubs;

import cn.hutool.core.util.CoordinateUtil;
import cn.hutool.core.util.CoordinateUtil.Coordinate;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替身（stand-in）：高德、百度、腾讯地图 Web API，运行在 127.0.0.1，只服务地图适配器调用的路径。
 * 地名表（gazetteer.json，WGS84 坐标）作答：正向编码按地址查找地名，逆向编码取最近的地名；
 * 按各家的 JSON 格式与坐标系返回（高德、腾讯 GCJ02，百度 BD09）；查无此地或缺少 key 时返回各家的失败状态。
 */
public class MapApiStubServer {

    private final JSONArray places;

    private final HttpServer server;

    public MapApiStubServer(int port, Path gazetteer) throws IOException {
        places = new JSONArray(Files.readString(gazetteer));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v3/geocode/geo", exchange -> answer(exchange, query -> amap(query, false)));
        server.createContext("/v3/geocode/regeo", exchange -> answer(exchange, query -> amap(query, true)));
        server.createContext("/geocoding/v3/", exchange -> answer(exchange, query -> baidu(query, false)));
        server.createContext("/reverse_geocoding/v3/", exchange -> answer(exchange, query -> baidu(query, true)));
        server.createContext("/ws/geocoder/v1/", exchange -> answer(exchange, this::tencent));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, Function<Map<String, String>, JSONObject> handler) throws IOException {
        // 表单编码中 '+' 为空格（字面的 '+' 会编码为 %2B）
        String rawQuery = exchange.getRequestURI().getRawQuery().replace("+", "%20");
        Map<String, String> query = HttpUtil.decodeParamMap(rawQuery, StandardCharsets.UTF_8);
        byte[] body = handler.apply(query).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject amap(Map<String, String> query, boolean reverse) {
        if (StrUtil.isBlank(query.get("key"))) {
            return new JSONObject().put("status", "0").put("info", "INVALID_USER_KEY").put("infocode", "10001");
        }
        JSONObject ok = new JSONObject().put("status", "1").put("info", "OK").put("infocode", "10000");
        if (reverse) {
            JSONObject place = nearest(query.get("location"), false, false);
            return ok.put("regeocode", new JSONObject().put("formatted_address", place.getString("name")));
        }
        JSONArray geocodes = new JSONArray();
        JSONObject place = find(query.get("address"));
        if (place != null) {
            Coordinate gcj = coordinate(place, false);
            geocodes.put(new JSONObject().put("formatted_address", place.getString("name"))
                    .put("location", gcj.getLng() + "," + gcj.getLat()));
        }
        return ok.put("count", String.valueOf(geocodes.length())).put("geocodes", geocodes);
    }

    private JSONObject baidu(Map<String, String> query, boolean reverse) {
        if (StrUtil.isBlank(query.get("ak"))) {
            return new JSONObject().put("status", 101).put("message", "AK参数不存在");
        }
        JSONObject place = reverse ? nearest(query.get("location"), true, true) : find(query.get("address"));
        if (place == null) {
            return new JSONObject().put("status", 1).put("msg", "Internal Service Error:无相关结果");
        }
        return new JSONObject().put("status", 0)
                .put("result", result(place, true).put("formatted_address", place.getString("name")));
    }

    private JSONObject tencent(Map<String, String> query) {
        if (StrUtil.isBlank(query.get("key"))) {
            return new JSONObject().put("status", 311).put("message", "key格式错误");
        }
        boolean reverse = query.containsKey("location");
        JSONObject place = reverse ? nearest(query.get("location"), true, false) : find(query.get("address"));
        if (place == null) {
            return new JSONObject().put("status", 347).put("message", "查询无结果");
        }
        return new JSONObject().put("status", 0).put("message", "query ok")
                .put("result", result(place, false).put(reverse ? "address" : "title", place.getString("name")));
    }

    private JSONObject result(JSONObject place, boolean bd09) {
        Coordinate coordinate = coordinate(place, bd09);
        return new JSONObject().put("location", new JSONObject().put("lng", coordinate.getLng()).put("lat", coordinate.getLat()));
    }

    private Coordinate coordinate(JSONObject place, boolean bd09) {
        double lng = place.getDouble("lng");
        double lat = place.getDouble("lat");
        return bd09 ? CoordinateUtil.wgs84ToBd09(lng, lat) : CoordinateUtil.wgs84ToGcj02(lng, lat);
    }

    /**
     * 名称包含该地址（去掉空白后）的第一个地名
     */
    private JSONObject find(String address) {
        String name = StrUtil.cleanBlank(address);
        if (StrUtil.isEmpty(name)) {
            return null;
        }
        for (Object place : places) {
            if (((JSONObject) place).getString("name").contains(name)) {
                return (JSONObject) place;
            }
        }
        return null;
    }

    /**
     * 离 "经度,纬度"（latFirst 时为 "纬度,经度"）最近的地名，在该服务商的坐标系中比较
     */
    private JSONObject nearest(String location, boolean latFirst, boolean bd09) {
        String[] parts = location.split(",");
        double lng = Double.parseDouble(parts[latFirst ? 1 : 0]);
        double lat = Double.parseDouble(parts[latFirst ? 0 : 1]);
        JSONObject nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Object item : places) {
            Coordinate coordinate = coordinate((JSONObject) item, bd09);
            double distance = Math.hypot(coordinate.getLng() - lng, coordinate.getLat() - lat);
            if (distance < nearestDistance) {
                nearest = (JSONObject) item;
                nearestDistance = distance;
            }
        }
        return nearest;
    }
}
