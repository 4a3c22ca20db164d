/* Stand-in for FFmpegKit (com.arthenica.ffmpegkit), whose Android native code is not served: only the members FFmpegModule calls. */
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs ffmpeg commands, given without the program name, as FFmpegKit does. */
public class FFmpegKit {

    /**
     * Sessions are never removed here, unlike FFmpegKit, which keeps only the latest ten by
     * default.
     */
    private static final List<FFmpegSession> sessions = new CopyOnWriteArrayList<FFmpegSession>();

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(command, completeCallback, logCallback, statisticsCallback);
        sessions.add(session);
        session.executeAsync();
        return session;
    }

    /** Cancels every session. */
    public static void cancel() {
        for (FFmpegSession session : sessions) {
            session.cancel();
        }
    }

    public static void cancel(long sessionId) {
        for (FFmpegSession session : sessions) {
            if (session.getSessionId() == sessionId) {
                session.cancel();
            }
        }
    }

    public static List<FFmpegSession> listSessions() {
        return new ArrayList<FFmpegSession>(sessions);
    }
}
