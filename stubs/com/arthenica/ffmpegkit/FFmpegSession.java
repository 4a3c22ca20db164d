/* Stand-in for FFmpegKit (com.arthenica.ffmpegkit), whose Android native code is not served: only the members FFmpegModule calls. */
package com.arthenica.ffmpegkit;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One ffmpeg run. Its progress lines ("frame=... fps=... q=... size=... time=... bitrate=...
 * speed=...") go to the statistics callback instead of the log.
 */
public class FFmpegSession extends AbstractSession {

    private static final Pattern FIELD = Pattern.compile("(\\w+)=\\s*(\\S+)");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private final FFmpegSessionCompleteCallback completeCallback;
    private final StatisticsCallback statisticsCallback;

    FFmpegSession(String command, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        super("ffmpeg", command, logCallback);
        this.completeCallback = completeCallback;
        this.statisticsCallback = statisticsCallback;
    }

    @Override
    void complete() {
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }

    @Override
    void onLog(Log log) {
        Map<String, String> fields = new HashMap<String, String>();
        Matcher field = FIELD.matcher(log.getMessage());
        while (field.find()) {
            fields.put(field.group(1), field.group(2));
        }
        if (!fields.containsKey("time") || !fields.containsKey("bitrate") || !fields.containsKey("speed")) {
            super.onLog(log);
            return;
        }
        if (statisticsCallback == null) {
            return;
        }
        String size = fields.containsKey("Lsize") ? fields.get("Lsize") : fields.get("size");
        long unit = size == null ? 0 : size.contains("k") ? 1024 : size.contains("M") ? 1024 * 1024 : 1;
        String[] time = fields.get("time").split(":");
        double timeMs = time.length == 3 ? Math.round((number(time[0]) * 3600 + number(time[1]) * 60 + number(time[2])) * 1000) : 0;
        statisticsCallback.apply(new Statistics(getSessionId(), (int) number(fields.get("frame")), (float) number(fields.get("fps")),
                (float) number(fields.get("q")), (long) number(size) * unit, timeMs, number(fields.get("bitrate")), number(fields.get("speed"))));
    }

    /** The number a field starts with; 0 for N/A or a missing field. */
    private static double number(String value) {
        Matcher number = value == null ? null : NUMBER.matcher(value);
        return number != null && number.lookingAt() ? Double.parseDouble(number.group()) : 0;
    }
}
