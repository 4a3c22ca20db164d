/* Stand-in for FFmpegKit (com.arthenica.ffmpegkit), whose Android native code is not served: only the members FFmpegModule calls. */
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;

/** One ffprobe run: what it printed on standard output, and its log lines. */
public class FFprobeSession extends AbstractSession {

    private final FFprobeSessionCompleteCallback completeCallback;

    FFprobeSession(String command, FFprobeSessionCompleteCallback completeCallback, LogCallback logCallback) {
        super("ffprobe", command, logCallback);
        this.completeCallback = completeCallback;
    }

    @Override
    void complete() {
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }

    public String getOutput() {
        return output.toString();
    }

    /** Every log line; they are all delivered before the session completes. */
    public List<Log> getAllLogs() {
        return getLogs();
    }

    public List<Log> getLogs() {
        return new ArrayList<Log>(logs);
    }

    public String getAllLogsAsString() {
        return getLogsAsString();
    }

    public String getLogsAsString() {
        StringBuilder text = new StringBuilder();
        for (Log log : logs) {
            text.append(log.getMessage()).append('\n');
        }
        return text.toString();
    }
}
