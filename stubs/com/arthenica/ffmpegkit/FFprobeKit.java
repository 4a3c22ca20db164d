/* Stand-in for FFmpegKit (com.arthenica.ffmpegkit), whose Android native code is not served: only the members FFmpegModule calls. */
package com.arthenica.ffmpegkit;

/** Runs ffprobe commands, given without the program name, as FFprobeKit does. */
public class FFprobeKit {

    public static FFprobeSession executeAsync(String command, FFprobeSessionCompleteCallback completeCallback, LogCallback logCallback) {
        FFprobeSession session = new FFprobeSession(command, completeCallback, logCallback);
        session.executeAsync();
        return session;
    }

    /**
     * The timeout is how long the real library waits for late log lines; here every line is
     * delivered before the session completes, so there is nothing to wait for.
     */
    public static MediaInformationSession getMediaInformationAsync(String path, MediaInformationSessionCompleteCallback completeCallback, LogCallback logCallback, int timeout) {
        MediaInformationSession session = new MediaInformationSession(path, completeCallback, logCallback);
        session.executeAsync();
        return session;
    }
}
