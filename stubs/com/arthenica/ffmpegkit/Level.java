/* Stand-in for FFmpegKit (com.arthenica.ffmpegkit), whose Android native code is not served: only the members FFmpegModule calls. */
package com.arthenica.ffmpegkit;

/** ffmpeg's log levels, with the values of its AV_LOG_* constants. */
public enum Level {
    QUIET(-8), PANIC(0), FATAL(8), ERROR(16), WARNING(24), INFO(32), VERBOSE(40), DEBUG(48), TRACE(56);

    private final int value;

    Level(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
