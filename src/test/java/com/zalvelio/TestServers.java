/*
 * Test helpers: a server folder holding the built plug-in jar (or a copy without some entries),
 * small descriptor-only jars for the satellite plug-ins that tests play, and a line search over a
 * host's output.
 */
package com.zalvelio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.fail;

public final class TestServers {

    /** The jar that `mvn package` built. */
    public static final Path JAR = Path.of("target/zalvelio-1.8.jar");

    private TestServers() {
    }

    /** Puts the built jar, less the entries under {@code leaveOut} (null for none), in folder/plugins. */
    public static Path withPlugin(Path folder, String leaveOut) throws IOException {
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        try (JarFile jar = new JarFile(JAR.toFile());
             JarOutputStream out = new JarOutputStream(Files.newOutputStream(plugins.resolve("zalvelio.jar")))) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (leaveOut == null || !entry.getName().startsWith(leaveOut)) {
                    out.putNextEntry(new JarEntry(entry.getName()));
                    jar.getInputStream(entry).transferTo(out);
                }
            }
        }
        return folder;
    }

    /** A jar in folder/plugins holding only one descriptor file. */
    public static void descriptorJar(Path folder, String jarName, String descriptor, String text) throws IOException {
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        try (OutputStream file = Files.newOutputStream(plugins.resolve(jarName));
             JarOutputStream out = new JarOutputStream(file)) {
            out.putNextEntry(new JarEntry(descriptor));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Writes the plug-in's config.yml with telemetry pointed at a local endpoint. */
    public static void telemetryConfig(Path dataFolder, int port, String apiKey) throws IOException {
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("config.yml"), "telemetry:\n  enabled: true\n"
                + "  endpoint: http://127.0.0.1:" + port + "/report\n  api-key: '" + apiKey + "'\n"
                + "  server-id: test-server\n  sample-rate: 100\n");
    }

    /** The first line holding every fragment, or a failure naming them. */
    public static String line(List<String> output, String... fragments) {
        for (String line : output) {
            if (List.of(fragments).stream().allMatch(line::contains)) {
                return line;
            }
        }
        return fail("no line holds " + List.of(fragments) + " in:\n" + String.join("\n", output));
    }

    /** Waits up to ten seconds for the condition, as tasks run on the host's next ticks. */
    public static void eventually(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
    }

    /** How many lines hold the fragment. */
    public static long count(List<String> output, String fragment) {
        return output.stream().filter(line -> line.contains(fragment)).count();
    }
}
