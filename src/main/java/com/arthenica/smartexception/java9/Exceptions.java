package com.arthenica.smartexception.java9;

import com.arthenica.smartexception.ClassLoader;
import com.arthenica.smartexception.PackageLoader;
import com.arthenica.smartexception.java.JavaClassLoader;
import com.arthenica.smartexception.java.JavaPackageLoader;

/**
 * Loaders that Java9StackTraceElementSerializer uses to look up a frame's class and its package
 * information.
 */
public class Exceptions {

    /**
     * Both loaders are static and package-private, so every serializer in this package shares the
     * one pair; replacing either changes lookups for all of them.
     */
    static ClassLoader classLoader = new JavaClassLoader();

    static PackageLoader packageLoader = new JavaPackageLoader();
}
