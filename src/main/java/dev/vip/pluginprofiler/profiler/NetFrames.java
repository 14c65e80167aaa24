package dev.vip.pluginprofiler.profiler;

/** Names the external library that a stack frame's class belongs to, from a short prefix table. */
public final class NetFrames {

    /** Prefix and label pairs; Netty's label starts with "Netty", which the sampler does not count as blocking. */
    private static final String[][] LIBRARIES = {
            {"java.net.http.", "HTTP"}, {"sun.net.www.", "HTTP"}, {"okhttp3.", "HTTP"}, {"org.apache.http.", "HTTP"},
            {"java.sql.", "SQL"}, {"com.mysql.", "SQL"}, {"org.mariadb.", "SQL"}, {"org.postgresql.", "SQL"},
            {"org.sqlite.", "SQL"}, {"org.h2.", "SQL"}, {"com.zaxxer.hikari.", "SQL"},
            {"redis.clients.", "Redis"}, {"io.lettuce.", "Redis"},
            {"com.mongodb.", "MongoDB"},
            {"java.net.Socket", "Socket"}, {"sun.nio.ch.", "Socket"},
            {"io.netty.", "Netty"}
    };

    /**
     * Not instantiated; the class has only static members.
     */
    private NetFrames() {
    }

    public static String libraryOf(String className) {
        // The first matching prefix in table order wins, so a narrower prefix must come before a
        // broader one that also matches.
        for (String[] library : LIBRARIES) {
            if (className.startsWith(library[0])) return library[1];
        }
        // Null for classes of no listed library, such as java.util.HashMap.
        return null;
    }
}
