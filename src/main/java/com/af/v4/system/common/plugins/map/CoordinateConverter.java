/*
 * Converts a point between WGS84, GCJ02 and BD09 in two steps with Hutool's CoordinateUtil: the
 * input is first brought into GCJ02, then moved from GCJ02 to the target system.
 */
package com.af.v4.system.common.plugins.map;

import cn.hutool.core.util.CoordinateUtil;
import cn.hutool.core.util.CoordinateUtil.Coordinate;
import com.af.v4.system.common.plugins.map.enmu.CoordSystem;

import org.springframework.stereotype.Component;

/**
 * 坐标系转换器（WGS84、GCJ02、BD09），经 GCJ02 中转，中国境外的点不做偏移
 */
@Component
public class CoordinateConverter {

    /**
     * 坐标转换
     *
     * @param lng  经度
     * @param lat  纬度
     * @param from 源坐标系
     * @param to   目标坐标系
     * @return 目标坐标系下的 {经度, 纬度}
     */
    public double[] convert(double lng, double lat, CoordSystem from, CoordSystem to) {
        // When both systems match, a new array is returned with no out-of-China check.
        if (from == to) {
            return new double[]{lng, lat};
        }
        // GCJ02 只在中国境内加偏
        boolean outOfChina = CoordinateUtil.outOfChina(lng, lat);
        // outOfChina is computed once from the input values, even when they are BD09. It only
        // affects the WGS84 legs, so a WGS84 point abroad comes back unchanged as GCJ02, while the
        // BD09 legs are always converted.
        Coordinate gcj = switch (from) {
            case WGS84 -> outOfChina ? new Coordinate(lng, lat) : CoordinateUtil.wgs84ToGcj02(lng, lat);
            case GCJ02 -> new Coordinate(lng, lat);
            case BD09 -> CoordinateUtil.bd09ToGcj02(lng, lat);
        };
        Coordinate result = switch (to) {
            case WGS84 -> outOfChina ? gcj : CoordinateUtil.gcj02ToWgs84(gcj.getLng(), gcj.getLat());
            case GCJ02 -> gcj;
            case BD09 -> CoordinateUtil.gcj02ToBd09(gcj.getLng(), gcj.getLat());
        };
        return new double[]{result.getLng(), result.getLat()};
    }
}
