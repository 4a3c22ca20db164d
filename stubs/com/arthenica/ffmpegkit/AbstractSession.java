/* Stand-in for FFmpegKit (com.arthenica.ffmpegkit), whose Android native code is not served: only the members FFmpegModule calls. */
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One run of Debian's ffmpeg or ffprobe (on PATH) on a thread of its own. Every line the process
 * writes to standard error is a Log, at the level that ffmpeg tags it with; standard output is kept
 * as the session's output.
 */
public abstract class AbstractSession {

    private static final AtomicLong lastSessionId = new AtomicLong();
    private static final Pattern LEVEL_TAG = Pattern.compile("\\[(quiet|panic|fatal|error|warning|info|verbose|debug|trace)\\] ");

    private final long sessionId = lastSessionId.incrementAndGet();
    private final String program;
    private final String command;
    private final LogCallback logCallback;
    private final Date createTime = new Date();
    private volatile Date startTime;
    private volatile Date endTime;
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;
    private volatile Process process;
    private volatile boolean cancelled;
    final List<Log> logs = new CopyOnWriteArrayList<Log>();
    final StringBuffer output = new StringBuffer();

    AbstractSession(String program, String command, LogCallback logCallback) {
        this.program = program;
        this.command = command;
        this.logCallback = logCallback;
    }

    /** Called on the session's thread once the process has ended or could not be run. */
    abstract void complete();

    /**
     * Each session gets a thread of its own, so any number run at once, unlike FFmpegKit, which
     * runs async sessions on a pool of ten threads by default.
     */
    void executeAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                execute();
                complete();
            }
        }, program + "-" + sessionId);
        thread.setDaemon(true);
        thread.start();
    }

    private void execute() {
        List<String> arguments = new ArrayList<String>();
        arguments.add(program);
        arguments.add("-loglevel");
        arguments.add("level+info");
        arguments.addAll(parseArguments(command));
        startTime = new Date();
        state = SessionState.RUNNING;
        try {
            final Process p = new ProcessBuilder(arguments).redirectInput(new File("/dev/null")).start();
            process = p;
            if (cancelled) {
                p.toHandle().destroy();
            }
            Thread stdout = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Reader reader = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8);
                        char[] buffer = new char[8192];
                        for (int n; (n = reader.read(buffer)) != -1; ) {
                            output.append(buffer, 0, n);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            stdout.start();
            readLines(p.getErrorStream());
            stdout.join();
            returnCode = new ReturnCode(p.waitFor());
            state = SessionState.COMPLETED;
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
            state = SessionState.FAILED;
        }
        endTime = new Date();
    }

    /** ffmpeg ends its progress lines with a carriage return, so both ends of line split. */
    private void readLines(InputStream stream) throws Exception {
        Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder();
        for (int c; (c = reader.read()) != -1; ) {
            if (c != '\n' && c != '\r') {
                line.append((char) c);
            } else if (line.length() > 0) {
                onLine(line.toString());
                line.setLength(0);
            }
        }
        if (line.length() > 0) {
            onLine(line.toString());
        }
    }

    private void onLine(String line) {
        Level level = Level.INFO;
        Matcher tag = LEVEL_TAG.matcher(line);
        if (tag.find()) {
            level = Level.valueOf(tag.group(1).toUpperCase());
            line = line.substring(0, tag.start()) + line.substring(tag.end());
        }
        onLog(new Log(sessionId, level, line));
    }

    void onLog(Log log) {
        logs.add(log);
        if (logCallback != null) {
            logCallback.apply(log);
        }
    }

    /**
     * Sends the process SIGTERM; ffmpeg then stops and exits with its own code. (Process.destroy
     * would also close the streams that are still being read.)
     */
    void cancel() {
        cancelled = true;
        Process p = process;
        if (p != null) {
            p.toHandle().destroy();
        }
    }

    /** Splits a command into arguments as a shell would: quotes group, and are dropped. */
    static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<String>();
        StringBuilder argument = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    argument.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (Character.isWhitespace(c)) {
                if (inArgument) {
                    arguments.add(argument.toString());
                    argument.setLength(0);
                    inArgument = false;
                }
            } else {
                argument.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(argument.toString());
        }
        return arguments;
    }

    public long getSessionId() {
        return sessionId;
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** Milliseconds from start to end; 0 until the process has ended. */
    public long getDuration() {
        Date start = startTime;
        Date end = endTime;
        return start == null || end == null ? 0 : end.getTime() - start.getTime();
    }

    public String getCommand() {
        return command;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }
}
