/*
 * Checks CoordinateConverter on a Beijing point: WGS84 to GCJ02 to BD09 offsets of the expected
 * size, a direct conversion matching the two-step one, reverse conversions returning to the start
 * within a few metres, and identity for same-system and out-of-China points.
 */
package com.af.v4.system.common.plugins.map;

import com.af.v4.system.common.plugins.map.enmu.CoordSystem;

import org.junit.jupiter.api.Test;

import static com.af.v4.system.common.plugins.map.enmu.CoordSystem.*;
import static org.junit.jupiter.api.Assertions.*;

class CoordinateConverterTest {

    private final CoordinateConverter converter = new CoordinateConverter();

    // 天安门附近，WGS84
    private static final double LNG = 116.3912;
    private static final double LAT = 39.9078;

    @Test
    void beijingPointThroughAllSystemsAndBack() {
        double[] gcj = converter.convert(LNG, LAT, WGS84, GCJ02);
        // 北京一带 GCJ02 的偏移约为经度 +0.0062°、纬度 +0.0014°
        assertEquals(0.0062, gcj[0] - LNG, 0.0004);
        assertEquals(0.0014, gcj[1] - LAT, 0.0004);
        double[] bd = converter.convert(gcj[0], gcj[1], GCJ02, BD09);
        assertEquals(0.0065, bd[0] - gcj[0], 0.0010);
        assertEquals(0.0060, bd[1] - gcj[1], 0.0010);
        // Converting WGS84 straight to BD09 must agree with going through GCJ02 to within 1e-9
        // degrees.
        assertArrayEquals(bd, converter.convert(LNG, LAT, WGS84, BD09), 1e-9);
        // 逆向转换回到原点，误差在几米内（1e-5° 约 1 米）
        assertArrayEquals(gcj, converter.convert(bd[0], bd[1], BD09, GCJ02), 1e-5);
        assertArrayEquals(new double[]{LNG, LAT}, converter.convert(gcj[0], gcj[1], GCJ02, WGS84), 3e-5);
        assertArrayEquals(new double[]{LNG, LAT}, converter.convert(bd[0], bd[1], BD09, WGS84), 3e-5);
    }

    @Test
    void sameSystemAndPointsOutsideChinaStayAsTheyAre() {
        // Converting a system to itself returns the input unchanged for every system in the enum.
        for (CoordSystem system : CoordSystem.values()) {
            assertArrayEquals(new double[]{LNG, LAT}, converter.convert(LNG, LAT, system, system));
        }
        // 巴黎
        assertArrayEquals(new double[]{2.35, 48.85}, converter.convert(2.35, 48.85, WGS84, GCJ02));
        // The point outside China is returned exactly unchanged in the reverse direction too.
        assertArrayEquals(new double[]{2.35, 48.85}, converter.convert(2.35, 48.85, GCJ02, WGS84));
    }
}
