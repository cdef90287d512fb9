// The stand-in hosts' shared console: prints and records every line, waits for one, reads commands from stdin.
package com.zalvelio.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class HostConsole {

    private final List<String> output = new ArrayList<>();

    /** Hands each non-blank stdin line, stripped, to the handler until "stop" or EOF; then stops and exits. */
    public static void readStdin(Consumer<String> handler, Runnable stop) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                handler.accept(line.strip());
            }
        }
        stop.run();
        System.exit(0);
    }

    /** Prints a line to stdout and records it. */
    public void print(String line) {
        synchronized (output) {
            System.out.println(line);
            output.add(line);
            output.notifyAll();
        }
    }

    /** Prints a line, then the stack trace of the failure (if any) line by line. */
    public void print(String line, Throwable failure) {
        print(line);
        if (failure != null) {
            StringWriter trace = new StringWriter();
            failure.printStackTrace(new PrintWriter(trace));
            trace.toString().lines().forEach(this::print);
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** Waits until some printed line contains the fragment; false on timeout. */
    public boolean awaitOutput(String fragment, Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (output) {
            while (output.stream().noneMatch(line -> line.contains(fragment))) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                try {
                    TimeUnit.NANOSECONDS.timedWait(output, left);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }
}
