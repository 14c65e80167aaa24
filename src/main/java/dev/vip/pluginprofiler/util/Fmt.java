package dev.vip.pluginprofiler.util;

import java.util.Locale;

/** Number, size, time and bar formatting shared by every report and menu. */
public final class Fmt {

    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

    private Fmt() {
    }

    /** Two decimals below 10, one below 100, none from 100 on. */
    public static String num(double value) {
        double magnitude = Math.abs(value);
        // The magnitude picks the precision and the sign is kept: 3.14159 gives 3.14, 42.26 gives
        // 42.3 and -123.6 gives -124. Locale.ROOT always prints a dot.
        return String.format(Locale.ROOT, magnitude < 10 ? "%.2f" : magnitude < 100 ? "%.1f" : "%.0f", value);
    }

    /** A value already in 0..100. */
    public static String percent(double value) {
        return String.format(Locale.ROOT, "%.1f%%", value);
    }

    public static String ms(double millis) {
        return String.format(Locale.ROOT, "%.2f ms", millis);
    }

    /** Binary units: 512 B, 1.5 KB, 12.0 MB. */
    public static String bytes(double bytes) {
        // Below 1024 the value is shown as whole bytes.
        if (Math.abs(bytes) < 1024) return String.format(Locale.ROOT, "%.0f B", bytes);
        int unit = 0;
        // One division reaches KB, and the loop stops at TB. For example, 1536 gives 1.5 KB and
        // 12582912 gives 12.0 MB.
        bytes /= 1024;
        while (Math.abs(bytes) >= 1024 && unit < UNITS.length - 1) {
            bytes /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", bytes, UNITS[unit]);
    }

    /** Exactly width bar characters: the share filled in green, the rest grey. */
    public static String bar(double percent, int width) {
        // Clamped to 0..100, then rounded. For example, 37% at width 10 gives 3.7, so 4 green bars
        // and 6 grey.
        int filled = (int) Math.round(Math.max(0, Math.min(100, percent)) / 100.0 * width);
        return "§a" + "|".repeat(filled) + "§8" + "|".repeat(width - filled);
    }

    /** 45s, 3m 05s, 1h 02m. */
    public static String duration(long millis) {
        // Truncates to whole seconds. For example, 65000 gives 1m 05s and 3720000 gives 1h 02m.
        long seconds = millis / 1000;
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return String.format(Locale.ROOT, "%dm %02ds", seconds / 60, seconds % 60);
        return String.format(Locale.ROOT, "%dh %02dm", seconds / 3600, seconds % 3600 / 60);
    }
}
