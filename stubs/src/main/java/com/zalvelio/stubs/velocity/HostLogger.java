// Stand-in for the Velocity proxy's SLF4J loggers: prints each line through the host, which records it.
package com.zalvelio.stubs.velocity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

final class HostLogger extends LegacyAbstractLogger {

    private final transient Consumer<String> out;

    HostLogger(String name, Consumer<String> out) {
        this.name = name;
        this.out = out;
    }

    // Like the proxy's console, INFO and above show; DEBUG and TRACE are off.
    @Override
    public boolean isTraceEnabled() {
        return false;
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String pattern, Object[] args,
                                               Throwable error) {
        out.accept("[" + level + "] [" + name + "]: " + MessageFormatter.basicArrayFormat(pattern, args));
        if (error != null) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            trace.toString().lines().forEach(out);
        }
    }
}
