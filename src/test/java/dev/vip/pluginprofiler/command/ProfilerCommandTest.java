/*
 * Checks ProfilerCommand.limit called with 1 and 10: a count of 0 becomes 1, 99 is capped at 50, 7
 * passes unchanged, and a non-number or missing count gives 10.
 */
package dev.vip.pluginprofiler.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProfilerCommandTest {
    @Test
    void limitIsClampedAndFallsBackForNonNumbers() {
        assertEquals(1, ProfilerCommand.limit(new String[]{"top", "0"}, 1, 10));
        assertEquals(50, ProfilerCommand.limit(new String[]{"top", "99"}, 1, 10));
        assertEquals(7, ProfilerCommand.limit(new String[]{"top", "7"}, 1, 10));
        assertEquals(10, ProfilerCommand.limit(new String[]{"top", "x"}, 1, 10));
        assertEquals(10, ProfilerCommand.limit(new String[]{"top"}, 1, 10));
    }
}
