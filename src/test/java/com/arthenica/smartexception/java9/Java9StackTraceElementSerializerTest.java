/*
 * Checks what Java9StackTraceElementSerializer prints for one frame, both through
 * AbstractExceptions' trace string and through toString with two flags. Judged by the cases, the
 * first flag adds the module prefix and the second adds the jar that holds the frame's class.
 */
package com.arthenica.smartexception.java9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.arthenica.smartexception.AbstractExceptions;
import com.arthenica.smartexception.ThrowableWrapper;

import org.junit.Test;

import java.util.List;

public class Java9StackTraceElementSerializerTest {

    private final Java9StackTraceElementSerializer serializer = new Java9StackTraceElementSerializer();

    @Test
    public void printsModuleFileAndLineThroughSmartException() {
        AbstractExceptions.setStackTraceElementSerializer(serializer);
        AbstractExceptions.setPrintModuleName(true);
        String trace = "";
        try {
            // List.of() gives an immutable list whose add throws from ImmutableCollections.uoe, a
            // frame inside the java.base module.
            List.of().add(null);
        } catch (UnsupportedOperationException e) {
            trace = AbstractExceptions.getStackTraceString(new ThrowableWrapper(e));
        }
        assertTrue(trace, trace.contains("java.base/java.util.ImmutableCollections.uoe(ImmutableCollections.java:"));
    }

    @Test
    public void appendsTheJarOfTheFramesClassWhenPackageInformationIsOn() {
        String frame = serializer.toString(new StackTraceElement("com.alibaba.fastjson.JSON", "parse", "JSON.java", 1), false, true);
        assertTrue(frame, frame.startsWith("com.alibaba.fastjson.JSON.parse(JSON.java:1)") && frame.contains("fastjson-1.2.83.jar"));
    }

    @Test
    public void marksNativeAndUnknownSourcesAndOmitsEmptyModule() {
        // A line number of -2 marks a native method, so Native Method replaces the file and line.
        assertEquals("java.base/java.lang.Thread.sleep(Native Method)",
                serializer.toString(new StackTraceElement(null, "java.base", null, "java.lang.Thread", "sleep", null, -2), true, false));
        assertEquals("a.B.c(Unknown Source)", serializer.toString(new StackTraceElement("a.B", "c", null, 7), true, false));
        // A line of -1 keeps the file name but drops the colon and number.
        assertEquals("a.B.c(B.java)", serializer.toString(new StackTraceElement("a.B", "c", "B.java", -1), true, false));
        // With the module flag off, a frame that has a module prints without it.
        assertEquals("java.lang.Thread.run(Thread.java:5)",
                serializer.toString(new StackTraceElement(null, "java.base", null, "java.lang.Thread", "run", "Thread.java", 5), false, false));
    }
}
