// Stand-in for the Velocity proxy's SLF4J loggers: prints each line through the host, which records it.
package com.zalvelio.stubs.velocity;

import com.zalvelio.stubs.HostConsole;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

final class HostLogger extends LegacyAbstractLogger {

    private final transient HostConsole out;

    HostLogger(String name, HostConsole out) {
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
        out.print("[" + level + "] [" + name + "]: " + MessageFormatter.basicArrayFormat(pattern, args), error);
    }
}
