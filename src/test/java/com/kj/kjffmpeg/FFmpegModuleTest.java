/*
 * Drives FFmpegModule's page methods under Robolectric against a real two-second test clip and
 * reads each callback's answers from Answers queues. makeClip generates the AVI once per class
 * with the ffmpeg command line, and setUp puts a fresh module on a fresh activity before each
 * test. Each test blocks on nextObject(), which fails when no answer comes within ten seconds. The
 * assertions cover session ids shared by the start, statistics, log and completion answers, return
 * codes, cancelling, session listing order, rate changes measured with ffprobe, and media
 * information.
 */
package com.kj.kjffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talrinia.loywf.Answers;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Needs Debian's ffmpeg and ffprobe on PATH: without them the clip can't be made and every test fails. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegModuleTest {

    private static File folder;
    private static String clip;
    private FFmpegModule module;

    @BeforeClass
    public static void makeClip() throws Exception {
        // Temp directory shared by all tests; outputs such as copy.avi, fast x4.avi and slow.avi
        // are written beside the clip.
        folder = Files.createTempDirectory("ffmpeg-test").toFile();
        clip = new File(folder, "clip.avi").getPath();
        // The lavfi sources make a 160x120, 25 fps test picture and a sine tone, both two seconds
        // long. -shortest stops at the shorter input, -y overwrites, and inheritIO shows ffmpeg's
        // errors in the test output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=25",
                "-f", "lavfi", "-i", "sine=duration=2", "-shortest", "-y", clip).inheritIO().start();
        // A non-zero exit fails class setup, so no test runs against a clip that was not made.
        assertEquals(0, ffmpeg.waitFor());
    }

    @Before
    public void setUp() {
        // onPage gives the module a page instance on a new activity, as the host does before any
        // call.
        module = Answers.onPage(new FFmpegModule(), Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Wraps a command line in the options object that startCommand and ffprobe_startCommand read
     * it from.
     */
    private static JSONObject command(String command) {
        JSONObject options = new JSONObject();
        options.put("command", command);
        return options;
    }

    private static double durationOf(String path) throws Exception {
        // -of csv=p=0 prints only the duration value, which parseDouble reads once trim() removes
        // the newline.
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start();
        return Double.parseDouble(new String(ffprobe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void startCommandReportsStartLogsStatisticsAndCompletion() throws Exception {
        Answers complete = new Answers();
        Answers statistics = new Answers();
        Answers start = new Answers();
        Answers log = new Answers();
        // Copies the clip to copy.avi; -y lets a rerun overwrite the earlier copy.
        String command = "-i " + clip + " -y " + new File(folder, "copy.avi").getPath();
        module.startCommand(command(command), complete, statistics, start, log);
        JSONObject started = start.nextObject();
        JSONObject completed = complete.nextObject();
        // The start and completion answers carry the same session id, which the statistics and log
        // answers below must also match.
        assertEquals(started.get("sessionId"), completed.get("sessionId"));
        assertEquals(0, completed.get("returnCode"));
        assertEquals(3, completed.get("state"));
        assertEquals(command, completed.get("command"));
        assertTrue(completed.getLongValue("duration") > 0);
        // Statistics answers stay queued, so the first one is still there after completion and
        // must already show positive time and size.
        JSONObject progress = statistics.nextObject();
        assertEquals(completed.get("sessionId"), progress.get("sessionId"));
        assertTrue(progress.toJSONString(), progress.getDoubleValue("time") > 0 && progress.getLongValue("size") > 0);
        JSONObject line = log.nextObject();
        assertEquals(completed.get("sessionId"), line.get("sessionId"));
        assertEquals(32, line.get("level"));
    }

    @Test
    public void aBadCommandCompletesWithItsErrorCodeAndLevel() throws Exception {
        Answers complete = new Answers();
        Answers log = new Answers();
        String missing = new File(folder, "missing.avi").getPath();
        // The statistics and start callbacks are null, so the command must complete without them.
        module.startCommand(command("-hide_banner -i " + missing + " out.avi"), complete, null, null, log);
        assertNotEquals(0, complete.nextObject().get("returnCode"));
        JSONObject line = log.nextObject();
        assertEquals(16, line.get("level"));
        // -hide_banner keeps the banner out of the log, so the first line is the error that names
        // the missing input path.
        assertEquals(missing + ": No such file or directory", line.get("meessage"));
    }

    @Test
    public void startVideoRateChangesTheSpeedAsTheRateSays() throws Exception {
        // Reflection checks that startVideoRate carries @JSMethod, the annotation that lets a page
        // call it.
        assertNotNull("a page can call it", FFmpegModule.class.getMethod("startVideoRate", JSONObject.class,
                JSCallback.class, JSCallback.class, JSCallback.class, JSCallback.class).getAnnotation(JSMethod.class));
        // The space in this save path means the module must keep the path whole when it builds its
        // command.
        String fast = new File(folder, "fast x4.avi").getPath();
        String slow = new File(folder, "slow.avi").getPath();
        Answers complete = new Answers();
        // Rate 4 should turn the 2-second clip into about 0.5 s (within 0.2). Rate -8 applied to
        // that result should make it eight times longer, about 4 s, within 0.5.
        module.startVideoRate(JSON.parseObject("{\"filePath\":\"" + clip + "\",\"savePath\":\"" + fast + "\",\"rate\":\"4\"}"), complete, null, null, null);
        assertEquals(0, complete.nextObject().get("returnCode"));
        module.startVideoRate(JSON.parseObject("{\"filePath\":\"" + fast + "\",\"savePath\":\"" + slow + "\",\"rate\":\"-8\"}"), complete, null, null, null);
        assertEquals(0, complete.nextObject().get("returnCode"));
        assertEquals(0.5, durationOf(fast), 0.2);
        assertEquals(8 * durationOf(fast), durationOf(slow), 0.5);
    }

    @Test
    public void cancelSessionIdStopsOneSessionAndCancelAllTheRest() throws Exception {
        Answers first = new Answers();
        Answers second = new Answers();
        Answers firstStart = new Answers();
        // -re reads the 60-second source at real speed, so both sessions are still running when
        // the cancel comes 500 ms later.
        module.startCommand(command("-re -f lavfi -i testsrc=duration=60 -f null -"), first, null, firstStart, null);
        module.startCommand(command("-re -f lavfi -i testsrc=duration=60 -f null -"), second, null, null, null);
        Thread.sleep(500);
        Answers cancelled = new Answers();
        // The first session's id is taken from its start answer.
        module.cancelSessionId(JSON.parseObject("{\"sessionId\":" + firstStart.nextObject().get("sessionId") + "}"), cancelled);
        assertEquals(true, cancelled.nextObject().get("result"));
        // The cancelled session completes with return code 255, while the second keeps running and
        // its complete queue stays empty.
        assertEquals(255, first.nextObject().get("returnCode"));
        assertTrue(second.isEmpty());

        // cancelAll then stops the remaining session, which also completes with 255.
        module.cancelAll(cancelled);
        assertEquals(true, cancelled.nextObject().get("result"));
        assertEquals(255, second.nextObject().get("returnCode"));
    }

    @Test
    public void getListSessionsListsEverySessionWithItsFields() throws Exception {
        Answers complete = new Answers();
        Answers start = new Answers();
        // -version ends at once. complete.next() waits for completion, so the listing already
        // holds this session's return code.
        module.startCommand(command("-version"), complete, null, start, null);
        long sessionId = start.nextObject().getLongValue("sessionId");
        complete.next();
        Answers list = new Answers();
        module.getListSessions(list);
        JSONObject answer = list.nextObject();
        assertEquals(true, answer.get("result"));
        JSONArray sessions = answer.getJSONArray("value");
        // Ids in the listing ascend, so this session, the newest, must be last.
        JSONObject last = sessions.getJSONObject(sessions.size() - 1);
        assertEquals(sessionId, last.getLongValue("sessionId"));
        assertEquals("-version", last.get("command"));
        assertEquals(0, last.get("returnCode"));
        for (int i = 1; i < sessions.size(); i++) {
            assertTrue(sessions.getJSONObject(i - 1).getLongValue("sessionId") < sessions.getJSONObject(i).getLongValue("sessionId"));
        }
    }

    @Test
    public void getMediaInformationDescribesFormatAndStreamsOrAnswersTheFailure() throws Exception {
        Answers complete = new Answers();
        module.ffprobe_getMediaInformation(JSON.parseObject("{\"filePath\":\"" + clip + "\",\"timeout\":5000}"), complete, null);
        // The answer nests format and streams under allProperties; the clip's video stream comes
        // first and its audio second.
        JSONObject properties = complete.nextObject().getJSONObject("allProperties");
        assertEquals("avi", properties.getJSONObject("format").getString("format_name"));
        JSONArray streams = properties.getJSONArray("streams");
        assertEquals("video", streams.getJSONObject(0).getString("codec_type"));
        assertEquals(160, streams.getJSONObject(0).getIntValue("width"));
        assertEquals("audio", streams.getJSONObject(1).getString("codec_type"));

        // A missing file still answers on the complete callback, with a session id and return code
        // 1.
        module.ffprobe_getMediaInformation(JSON.parseObject("{\"filePath\":\"" + new File(folder, "missing.avi") + "\",\"timeout\":5000}"), complete, null);
        JSONObject failed = complete.nextObject();
        assertNotNull(failed.get("sessionId"));
        assertEquals(1, failed.get("returnCode"));
    }

    @Test
    public void ffprobeStartCommandAnswersOutputAndLogs() throws Exception {
        Answers complete = new Answers();
        Answers log = new Answers();
        // The clip path is quoted inside the command string, so the module's argument splitting
        // must remove the quotes before ffprobe sees them.
        module.ffprobe_startCommand(command("-hide_banner -show_entries format=duration -of csv=p=0 \"" + clip + "\""), complete, log);
        JSONObject answer = complete.nextObject();
        // csv=p=0 leaves only the duration in output, about 2.0 for the clip.
        assertEquals(2.0, Double.parseDouble(answer.getString("output").trim()), 0.1);
        assertEquals(0, answer.get("returnCode"));
        // With -hide_banner, the logs start at the input description line.
        assertTrue(answer.getString("logsAsString"), answer.getString("logsAsString").startsWith("Input #0, avi, from '" + clip + "':"));
        assertEquals(answer.getJSONArray("logs").size(), answer.getJSONArray("allLogs").size());
        // The first kept log line must match the first answer on the log callback.
        assertEquals(answer.getJSONArray("logs").getJSONObject(0).get("meessage"), log.nextObject().get("meessage"));
        assertNull(answer.get("error"));
    }
}
