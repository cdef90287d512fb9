/*
 * Names the platforms a native core library can be built for, detects the running one from the
 * os.name and os.arch system properties, and derives the library's file name and its path inside
 * the plugin jar, natives/<id>/<file name>, where the build puts the core.
 */
package com.zalvelio.api;

import java.util.Locale;

/**
 * An operating system and CPU pair that a core library can be built for.
 */
public enum GatePlatform {

    LINUX_X86_64("linux-x86_64", "libzalvelio.so"),
    LINUX_AARCH64("linux-aarch64", "libzalvelio.so"),
    WINDOWS_X86_64("windows-x86_64", "zalvelio.dll"),
    WINDOWS_AARCH64("windows-aarch64", "zalvelio.dll"),
    MACOS_X86_64("macos-x86_64", "libzalvelio.dylib"),
    MACOS_AARCH64("macos-aarch64", "libzalvelio.dylib"),
    /** Any other operating system or CPU: no core library exists for it. */
    UNSUPPORTED("unsupported", "");

    private final String id;
    private final String libraryFileName;

    GatePlatform(String id, String libraryFileName) {
        this.id = id;
        this.libraryFileName = libraryFileName;
    }

    /** The platform this JVM runs on, from {@code os.name} and {@code os.arch}. */
    public static GatePlatform current() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean x86 = arch.equals("amd64") || arch.equals("x86_64");
        boolean arm = arch.equals("aarch64") || arch.equals("arm64");
        if (!x86 && !arm) {
            return UNSUPPORTED;
        }
        if (os.startsWith("linux")) {
            return x86 ? LINUX_X86_64 : LINUX_AARCH64;
        }
        if (os.startsWith("windows")) {
            return x86 ? WINDOWS_X86_64 : WINDOWS_AARCH64;
        }
        if (os.startsWith("mac")) {
            return x86 ? MACOS_X86_64 : MACOS_AARCH64;
        }
        return UNSUPPORTED;
    }

    /** {@code true} for every platform but {@link #UNSUPPORTED}. */
    public boolean isSupported() {
        return this != UNSUPPORTED;
    }

    /** Such as {@code linux-x86_64}. */
    public String id() {
        return id;
    }

    /** The core library's file name on this platform, such as {@code libzalvelio.so}. */
    public String libraryFileName() {
        return libraryFileName;
    }

    /** Where the core library lies in the plugin jar: {@code natives/<id>/<file name>}. */
    public String resourcePath() {
        return "natives/" + id + "/" + libraryFileName;
    }
}
