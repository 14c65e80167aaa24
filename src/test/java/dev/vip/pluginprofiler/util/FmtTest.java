/*
 * Pins Fmt's text. num drops decimals as magnitude grows (0.531 → 0.53, 12.34 → 12.3, 250.4 →
 * 250), and bytes steps by 1024 with whole bytes below 1 KB. bar clamps 150% to full width, and
 * duration truncates to seconds (45,999 ms → 45s) with two-digit minutes.
 */
package dev.vip.pluginprofiler.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FmtTest {
    @Test
    void formatsByMagnitudeUnitAndWidth() {
        assertEquals("0.00", Fmt.num(0));
        assertEquals("0.53", Fmt.num(0.531));
        assertEquals("-2.40", Fmt.num(-2.4));
        assertEquals("12.3", Fmt.num(12.34));
        assertEquals("250", Fmt.num(250.4));
        assertEquals("12.3%", Fmt.percent(12.34));
        assertEquals("0.42 ms", Fmt.ms(0.421));
        assertEquals("0 B", Fmt.bytes(0));
        assertEquals("1023 B", Fmt.bytes(1023));
        assertEquals("1.0 KB", Fmt.bytes(1024));
        assertEquals("1.5 KB", Fmt.bytes(1536));
        assertEquals("12.0 MB", Fmt.bytes(12 * 1024 * 1024));
        assertEquals("1.2 GB", Fmt.bytes(1.2 * 1024 * 1024 * 1024));
        assertEquals("§a§8||||", Fmt.bar(0, 4));
        assertEquals("§a||§8||", Fmt.bar(50, 4));
        assertEquals("§a||||§8", Fmt.bar(150, 4));
        assertEquals("0s", Fmt.duration(0));
        assertEquals("45s", Fmt.duration(45_999));
        assertEquals("3m 05s", Fmt.duration(185_000));
        assertEquals("1h 02m", Fmt.duration(3_720_000));
    }
}
