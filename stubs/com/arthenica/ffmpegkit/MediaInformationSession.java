/* Stand-in for FFmpegKit (com.arthenica.ffmpegkit), whose Android native code is not served: only the members FFmpegModule calls. */
package com.arthenica.ffmpegkit;

import com.alibaba.fastjson.JSONObject;

/** An ffprobe run that describes one file as JSON, read into a MediaInformation when it succeeds. */
public class MediaInformationSession extends AbstractSession {

    private final MediaInformationSessionCompleteCallback completeCallback;
    private volatile MediaInformation mediaInformation;

    MediaInformationSession(String path, MediaInformationSessionCompleteCallback completeCallback, LogCallback logCallback) {
        super("ffprobe", "-v error -hide_banner -print_format json -show_format -show_streams \"" + path + "\"", logCallback);
        this.completeCallback = completeCallback;
    }

    @Override
    void complete() {
        if (getReturnCode() != null && getReturnCode().getValue() == 0) {
            mediaInformation = new MediaInformation(JSONObject.parseObject(output.toString()));
        }
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }

    /** Null when ffprobe could not read the file. */
    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
