package com.arthenica.smartexception.java9;

import com.arthenica.smartexception.AbstractExceptions;
import com.arthenica.smartexception.StackTraceElementSerializer;

public class Java9StackTraceElementSerializer implements StackTraceElementSerializer {

    @Override
    public String toString(final StackTraceElement element, final boolean showModuleName, final boolean showPackageInformation) {
        final StringBuilder sb = new StringBuilder();

        if (showModuleName && !AbstractExceptions.isEmpty(element.getModuleName())) {
            sb.append(getModuleName(element));
        }

        sb.append(element.getClassName()).append(".").append(element.getMethodName());

        // A native frame gets the fixed native text even when a file name is present; only a
        // non-native frame with no file name gets the unknown-source text.
        if (element.isNativeMethod()) {
            sb.append(getNativeMethodDefinition());
        } else if (!AbstractExceptions.isEmpty(element.getFileName())) {
            sb.append("(").append(element.getFileName());
            // A negative line number means no line is known, so only "(B.java)" is written.
            if (element.getLineNumber() >= 0) {
                sb.append(":").append(element.getLineNumber());
            }
            sb.append(")");
        } else {
            sb.append(getUnknownSourceDefinition());
        }

        if (showPackageInformation) {
            sb.append(getPackageInformation(element));
        }

        return sb.toString();
    }

    @Override
    public String getPackageInformation(final StackTraceElement element) {
        final StringBuilder sb = new StringBuilder();

        final String className = element.getClassName();
        // Looks the class up through a loader shared from Exceptions; when the lookup gives null,
        // the result stays an empty string.
        final Class clazz = Exceptions.classLoader.loadClass(className);

        if (clazz != null) {
            // Joins the class's library name with a version found through the shared package
            // loader for the class's package name.
            sb.append(AbstractExceptions.packageInformation(AbstractExceptions.libraryName(clazz), AbstractExceptions.version(Exceptions.packageLoader, clazz, AbstractExceptions.packageName(className))));
        }

        return sb.toString();
    }

    @Override
    public String getModuleName(final StackTraceElement element) {
        if (element == null || AbstractExceptions.isEmpty(element.getModuleName())) {
            return "";
        } else {
            return String.format("%s/", element.getModuleName());
        }
    }

    @Override
    public String getNativeMethodDefinition() {
        return "(Native Method)";
    }

    @Override
    public String getUnknownSourceDefinition() {
        return "(Unknown Source)";
    }
}
