/*
 * Bridges FFmpegKit and FFprobeKit to Weex JavaScript: each JS method reads a JSON options map,
 * then either starts an asynchronous job or runs a small task on a new thread, and reports back
 * through JSCallback objects. Sessions, logs and statistics are flattened into fastjson maps by
 * the converter methods, which all format timestamps through dateToStr. startVideoRate only builds
 * an ffmpeg command line and hands it to startCommand. Failures are caught and turned into a map
 * with an "error" key, sent to the completion callback, or to the only callback for the cancel and
 * list methods.
 */
package com.kj.kjffmpeg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.FFprobeSessionCompleteCallback;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.MediaInformationSessionCompleteCallback;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * FFmpegKit 中间桥接
 *
 */
public class FFmpegModule extends WXModule {
    /**
     * executeAsync returns at once, so startCallback receives a snapshot of the new session right
     * away, while the complete, log and statistics callbacks fire later as FFmpegKit reports
     * progress. invokeAndKeepAlive keeps each JS callback usable, so log and statistics callbacks
     * can fire many times for one session.
     */
    @JSMethod(uiThread = true)
    public void startCommand(final JSONObject options, final JSCallback completeCallback, final JSCallback statisticsCallback, final JSCallback startCallback, final JSCallback logCallback) {
        try {
            // A missing or non-string "command" throws here, before any session exists, and ends
            // up in the catch below.
            FFmpegSession session = FFmpegKit.executeAsync((String) options.get("command"),
                    new FFmpegSessionCompleteCallback() {
                        @Override
                        public void apply(FFmpegSession session) {
                            JSONObject object = FFmpegSessionToObj(session);
                            if (completeCallback != null) {
                                completeCallback.invokeAndKeepAlive(object);
                            }
                        }
                    }, new LogCallback() {
                        @Override
                        public void apply(Log log) {
                            JSONObject object = LogToObj(log);
                            if (logCallback != null) {
                                logCallback.invokeAndKeepAlive(object);
                            }
                        }
                    }, new StatisticsCallback() {
                        @Override
                        public void apply(Statistics statistics) {
                            JSONObject object = StatisticsToObj(statistics);
                            if (statisticsCallback != null) {
                                statisticsCallback.invokeAndKeepAlive(object);
                            }
                        }
                    });

            // The session may still be running here, so returnCode can be null and endTime can
            // come out as an empty string.
            JSONObject object = FFmpegSessionToObj(session);
            if (startCallback != null) {
                startCallback.invokeAndKeepAlive(object);
            }
        } catch (Exception e) {
            // The error map keeps the session map's keys with null values, so JS can read
            // sessionId and state in both cases.
            JSONObject object = new JSONObject();
            object.put("sessionId", null);
            object.put("state", null);
            object.put("returnCode", null);
            object.put("error", e.getLocalizedMessage());
            if (completeCallback != null) {
                completeCallback.invokeAndKeepAlive(object);
            }
        }
    }

    /**
     * The "rate" option is a factor: a positive value speeds the file up, and zero or a negative
     * value slows it down by its absolute value. Values under 2 use a single filter step, and
     * values of 2 or more use a chain of 2x steps.
     */
    @JSMethod(uiThread = true)
    public void startVideoRate(final JSONObject options, final JSCallback completeCallback, final JSCallback statisticsCallback, final JSCallback startCallback, final JSCallback logCallback) {
        try {
            String filePath = (String) options.get("filePath");
            String savePath = (String) options.get("savePath");
            // A numeric rather than string "rate" fails the cast, and a missing one fails the
            // parse; both are reported through the catch below.
            float rate = Float.parseFloat((String) options.get("rate"));
            // Halving lets the test "rate < 1" below pick out original rates under 2, and leaves
            // rate at half the original for the step count after the branches.
            rate = rate / 2;
            String command = "";
            String setpts = "";
            String atempo = "";
            String filter_complex = "";

            if (rate > 0) {  //加速
                if (rate < 1) {
                    // Doubling restores the parsed value exactly, since halving and doubling a
                    // float are exact; so "1.2" parsed to 1.2F matches the 1.2F case. A value
                    // outside the list, such as 1.5, keeps num at 1.
                    rate = rate * 2;
                    float num = 1;
                    if(rate == 1){
                        num = 1;
                    }else if(rate == 1.2F){
                        num = 0.9F;
                    }else if(rate == 1.4F){
                        num = 0.8F;
                    }else if(rate == 1.6F){
                        num = 0.7F;
                    }else if(rate == 1.8F){
                        num = 0.6F;
                    }

                    // Trace for "1.2": num is 0.9, giving setpts=0.9*PTS and atempo=1.2.
                    setpts = "setpts=" + num + "*PTS";
                    atempo = "atempo=" + rate;
                } else {
                    // A single 2x step; rate stays at half the original, for example 2 for an
                    // input of 4, which the chain below uses.
                    setpts = "setpts=0.5*PTS";
                    atempo = "atempo=2.0";
                }
            }else {     //减速
                // Zero also lands here and ends with rate 0, giving setpts=0.0*PTS and atempo=1.0.
                rate = -rate;
                if (rate < 1) {
                    rate = rate * 2;
                    float num = 1;
                    if(rate == 1){
                        num = 1;
                    }else if(rate == 1.2F){
                        num = 0.9F;
                    }else if(rate == 1.4F){
                        num = 0.8F;
                    }else if(rate == 1.6F){
                        num = 0.7F;
                    }else if(rate == 1.8F){
                        num = 0.6F;
                    }

                    // In this branch the two values trade places: rate stretches the timestamps
                    // and num sets the audio tempo, so "-1.2" gives setpts=1.2*PTS and atempo=0.9.
                    setpts = "setpts=" + rate + "*PTS";
                    atempo = "atempo=" + num;
                } else {
                    // A single half-speed step; for inputs of -4 or lower, the chain below repeats
                    // it.
                    setpts = "setpts=2*PTS";
                    atempo = "atempo=0.5";
                }
            }

            // each pass adds one more 2x step; the steps multiply, so a rate of 2^n takes n steps
            if(rate >= 2){
                // Keeps the single step so that each pass appends that step, not the growing
                // chain.
                String setptsStep = setpts;
                String atempoStep = atempo;
                // Trace: input 4 leaves rate 2, so the loop runs once (i=1) and gives two 0.5*PTS
                // steps; input 8 leaves rate 4, so it runs for i=1 and i=2 and gives three. Input
                // 3 leaves rate 1.5, which skips the chain and keeps one step.
                for(int i=1;i<rate;i*=2){
                    setpts = setpts+","+setptsStep;
                    atempo = atempo+","+atempoStep;
                }
            }

            // Both filters read from the first input, so the file needs a video stream and an
            // audio stream for the [v] and [a] labels mapped below to exist.
            filter_complex = String.format("[0:v]%s[v];[0:a]%s[a]", setpts, atempo);

            // The paths and the filter graph are wrapped in double quotes, so a path containing
            // spaces stays a single argument.
            command = String.format("-i \"%s\" -filter_complex \"%s\" -map \"[v]\" -map \"[a]\" -qscale 6 -b 512 \"%s\"", filePath, filter_complex, savePath);

            JSONObject object = new JSONObject();
            object.put("command", command);
            // Going through startCommand gives the same callback behavior and error handling as a
            // raw command.
            startCommand(object, completeCallback, statisticsCallback, startCallback, logCallback);
        } catch (Exception e) {
            JSONObject object = new JSONObject();
            object.put("sessionId", null);
            object.put("state", null);
            object.put("returnCode", null);
            object.put("error", e.getLocalizedMessage());
            if (completeCallback != null) {
                completeCallback.invokeAndKeepAlive(object);
            }
        }
    }

    /**
     * An exception stops the fill and returns the keys set so far. The message is stored under the
     * key "meessage", which JS code must use as written.
     */
    public JSONObject LogToObj(Log log) {
        JSONObject object = new JSONObject();
        try {
            object.put("sessionId", log.getSessionId());
            object.put("meessage", log.getMessage());
            object.put("level", log.getLevel().getValue());
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * state is the enum ordinal, so its number follows the declaration order of the state enum.
     * Keys are put in order, so a getter that throws leaves every later key out of the map.
     */
    public JSONObject FFmpegSessionToObj(FFmpegSession session) {
        JSONObject object = new JSONObject();
        try {
            object.put("sessionId", session.getSessionId());
            object.put("state", session.getState().ordinal());
            object.put("returnCode", session.getReturnCode() == null ? null : session.getReturnCode().getValue());
            object.put("duration", session.getDuration());
            object.put("command", session.getCommand());
            object.put("createTime", dateToStr(session.getCreateTime()));
            object.put("startTime", dateToStr(session.getStartTime()));
            object.put("endTime", dateToStr(session.getEndTime()));
            object.put("error", session.getFailStackTrace());
        } catch (Exception e) {
        }
        return object;
    }

    public JSONObject StatisticsToObj(Statistics statistics) {
        JSONObject object = new JSONObject();
        try {
            object.put("sessionId", statistics.getSessionId());
            object.put("videoFrameNumber", statistics.getVideoFrameNumber());
            object.put("videoFps", statistics.getVideoFps());
            object.put("videoQuality", statistics.getVideoQuality());
            object.put("size", statistics.getSize());
            object.put("time", statistics.getTime());
            object.put("bitrate", statistics.getBitrate());
            object.put("speed", statistics.getSpeed());
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * SimpleDateFormat keeps mutable state, so one is built per call, because callers run on
     * several threads. A null date, such as an unset end time, makes format throw, so it comes
     * back as "".
     */
    public String dateToStr(Date date) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.format(date);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 取消所有Session
     *
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void cancelAll(final JSCallback callback) {
        // The work runs on a new thread, and the callback fires from that thread rather than the
        // UI thread this method was called on; result true only means cancel returned without
        // throwing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FFmpegKit.cancel();
                    JSONObject object = new JSONObject();
                    object.put("result", true);
                    object.put("error", null);
                    if (callback != null) {
                        callback.invokeAndKeepAlive(object);
                    }
                } catch (Exception e) {
                    JSONObject object = new JSONObject();
                    object.put("result", false);
                    object.put("error", e.getLocalizedMessage());

                    if (callback != null) {
                        callback.invokeAndKeepAlive(object);
                    }
                }
            }
        }).start();
    }

    /**
     * 取消某个Session
     *
     * @param options
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void cancelSessionId(final JSONObject options, final JSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing sessionId makes the unboxing to long throw, which is reported as
                    // result false.
                    FFmpegKit.cancel(options.getLong("sessionId"));
                    JSONObject object = new JSONObject();
                    object.put("result", true);
                    object.put("error", null);
                    if (callback != null) {
                        callback.invokeAndKeepAlive(object);
                    }
                } catch (Exception e) {
                    JSONObject object = new JSONObject();
                    object.put("result", false);
                    object.put("error", e.getLocalizedMessage());

                    if (callback != null) {
                        callback.invokeAndKeepAlive(object);
                    }
                }
            }
        }).start();
    }

    /**
     * 获取所有的Session
     *
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void getListSessions(final JSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each session is converted with the same map used for startCommand callbacks,
                    // so JS sees one shape for both.
                    List<FFmpegSession> sessions = FFmpegKit.listSessions();
                    JSONArray value = new JSONArray();
                    for (FFmpegSession session : sessions) {
                        JSONObject object = FFmpegSessionToObj(session);
                        value.add(object);
                    }
                    JSONObject object = new JSONObject();
                    object.put("result", true);
                    object.put("value", value);
                    object.put("error", null);
                    if (callback != null) {
                        callback.invokeAndKeepAlive(object);
                    }
                } catch (Exception e) {
                    JSONObject object = new JSONObject();
                    object.put("result", false);
                    object.put("value", null);
                    object.put("error", e.getLocalizedMessage());

                    if (callback != null) {
                        callback.invokeAndKeepAlive(object);
                    }
                }
            }
        }).start();
    }

    /**
     * 异步获取文件信息
     *
     * @param options
     * @param completeCallback
     * @param logCallback
     */
    @JSMethod(uiThread = true)
    public void ffprobe_getMediaInformation(final JSONObject options, final JSCallback completeCallback, final JSCallback logCallback) {
        try {
            String filePath = (String) options.get("filePath");
            // timeout must arrive as an integer; a missing value fails on unboxing and another
            // type fails on the cast, and either is reported with only an "error" key.
            int timeout = (Integer) options.get("timeout");
            // Only completion and log callbacks are wired here; this call reports no statistics.
            FFprobeKit.getMediaInformationAsync(filePath, new MediaInformationSessionCompleteCallback() {
                @Override
                public void apply(MediaInformationSession session) {
                    JSONObject object = MediaInformationSessionToObj(session);
                    if (completeCallback != null) {
                        completeCallback.invokeAndKeepAlive(object);
                    }
                }
            }, new LogCallback() {
                @Override
                public void apply(Log log) {
                    JSONObject object = LogToObj(log);
                    if (logCallback != null) {
                        logCallback.invokeAndKeepAlive(object);
                    }
                }
            }, timeout);

        } catch (Exception e) {
            JSONObject object = new JSONObject();
            object.put("error", e.getLocalizedMessage());
            if (completeCallback != null) {
                completeCallback.invokeAndKeepAlive(object);
            }
        }
    }

    /**
     * allProperties is added only when the session produced media information; its text form is
     * parsed back into a fastjson object, so it nests as a map in the callback data.
     */
    public JSONObject MediaInformationSessionToObj(MediaInformationSession session) {
        JSONObject object = new JSONObject();
        try {
            //allProperties     //map
            if (session.getMediaInformation() != null) {
                object.put("allProperties", JSONObject.parseObject(session.getMediaInformation().getAllProperties().toString()));
            }
            object.put("sessionId", session.getSessionId());
            object.put("state", session.getState().ordinal());
            object.put("returnCode", session.getReturnCode() == null ? null : session.getReturnCode().getValue());
            object.put("duration", session.getDuration());
            object.put("command", session.getCommand());
            object.put("createTime", dateToStr(session.getCreateTime()));
            object.put("startTime", dateToStr(session.getStartTime()));
            object.put("endTime", dateToStr(session.getEndTime()));
            object.put("error", session.getFailStackTrace());
        } catch (Exception e) {
        }

        return object;
    }

    @JSMethod(uiThread = true)
    public void ffprobe_startCommand(final JSONObject options, final JSCallback completeCallback, final JSCallback logCallback) {
        try {
            // The FFprobe session object is not kept; results reach JS only through the callbacks.
            FFprobeKit.executeAsync((String) options.get("command"), new FFprobeSessionCompleteCallback() {
                @Override
                public void apply(FFprobeSession session) {
                    JSONObject object = FFprobeSessionToObj(session);
                    if (completeCallback != null) {
                        completeCallback.invokeAndKeepAlive(object);
                    }
                }
            }, new LogCallback() {
                @Override
                public void apply(Log log) {
                    JSONObject object = LogToObj(log);
                    if (logCallback != null) {
                        logCallback.invokeAndKeepAlive(object);
                    }
                }
            });

        } catch (Exception e) {
            JSONObject object = new JSONObject();
            object.put("error", e.getLocalizedMessage());
            if (completeCallback != null) {
                completeCallback.invokeAndKeepAlive(object);
            }
        }
    }

    /**
     * Logs are reported twice: as arrays of LogToObj maps and as plain strings, once for
     * getAllLogs and once for getLogs. As in the other converters, a getter that throws ends the
     * try, so every key after it is left out.
     */
    public JSONObject FFprobeSessionToObj(FFprobeSession session) {
        JSONObject object = new JSONObject();
        try {
            List<Log> list = session.getAllLogs();
            JSONArray allLogs = new JSONArray();
            for (Log log : list) {
                JSONObject objectLog = LogToObj(log);
                allLogs.add(objectLog);
            }

            list = session.getLogs();
            JSONArray logs = new JSONArray();
            for (Log log : list) {
                JSONObject objectLog = LogToObj(log);
                logs.add(objectLog);
            }

            //output 输出
            object.put("output", session.getOutput());
            object.put("allLogs", allLogs);
            object.put("logs", logs);

            // The string forms sit beside the arrays, so JS can show raw log text without
            // rebuilding it from the maps.
            object.put("allLogsAsString", session.getAllLogsAsString());
            object.put("logsAsString", session.getLogsAsString());

            object.put("sessionId", session.getSessionId());
            object.put("state", session.getState().ordinal());
            object.put("returnCode", session.getReturnCode().getValue());
            object.put("duration", session.getDuration());
            object.put("command", session.getCommand());
            object.put("createTime", dateToStr(session.getCreateTime()));
            object.put("startTime", dateToStr(session.getStartTime()));
            object.put("endTime", dateToStr(session.getEndTime()));
            object.put("error", session.getFailStackTrace());
        } catch (Exception e) {
        }

        return object;
    }
}
