/*
 * Copies the platform's bundled native library out of the class loader's resources into
 * natives/<platform id> under the data folder, and returns the path to load. extract rejects
 * unsupported platforms, reads the whole resource into memory and reuses an existing file with the
 * same bytes. Otherwise it calls write, which stages the bytes in a .tmp file and moves them into
 * place.
 * If the target cannot be replaced, write falls back to a timestamped name. Extraction must come
 * before NativeGate.load, because loading needs the returned path.
 */
package com.zalvelio.plugin.natives;

import com.zalvelio.api.GatePlatform;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Extracts the platform-correct native library from the plugin JAR to the data folder, then the
 * caller loads it with {@link NativeGate#load(Path)}.
 *
 * <h2>Locked files</h2>
 *
 * <p>If the target file cannot be replaced, this loader falls back to a unique name and warns
 * that a full restart is needed to reuse the stable filename; it never hard-fails over a locked
 * file.</p>
 *
 * <p>Everything is staged through a {@code .tmp} file and moved into place, so a half-finished
 * write never leaves a truncated library under the target name.</p>
 */
public final class NativeLoader {

    /**
     * Subfolder of the data folder; each platform id gets its own directory beneath it, so
     * binaries for different platforms never share a path.
     */
    private static final String NATIVES_FOLDER = "natives";

    private NativeLoader() {
        throw new AssertionError("No instances.");
    }

    /**
     * Extracts the library for {@code platform} and returns the path to hand to
     * {@link NativeGate#load(Path)}.
     *
     * @throws java.io.IOException if no binary is bundled or the extract cannot be staged
     */
    public static Path extract(final Path dataFolder,
                               final GatePlatform platform,
                               final ClassLoader resources,
                               final Logger logger) throws IOException {
        // Routes progress messages (reuse, extraction) to FINE and the locked-file fallback to
        // WARNING.
        return extract(dataFolder, platform, resources, logger::fine, logger::warning);
    }

    /**
     * The sink-based overload, for callers whose logger is not a {@code java.util.logging.Logger}.
     *
     * @throws java.io.IOException if no binary is bundled or the extract cannot be staged
     */
    public static Path extract(final Path dataFolder,
                               final GatePlatform platform,
                               final ClassLoader resources,
                               final Consumer<String> fine,
                               final Consumer<String> warning) throws IOException {
        // This check runs before any resource read or directory creation, so an unsupported
        // platform leaves the data folder untouched. The message reports the JVM's os.name and
        // os.arch.
        if (!platform.isSupported()) {
            throw new IOException("No native binary is packaged for "
                    + System.getProperty("os.name") + " / " + System.getProperty("os.arch"));
        }

        final var resourcePath = platform.resourcePath();
        // The whole library is held in memory; its length drives the reuse check, and the same
        // array is what gets written.
        final var bundled = readResource(resources, resourcePath);

        final var targetDir = dataFolder.resolve(NATIVES_FOLDER).resolve(platform.id());
        // Succeeds without error when the directories already exist.
        Files.createDirectories(targetDir);

        final var target = targetDir.resolve(platform.libraryFileName());

        // An existing file with the same bytes is the same library and is reused as is; a new
        // build of equal size is written over it.
        if (Files.isRegularFile(target) && Files.size(target) == bundled.length
                && Arrays.equals(Files.readAllBytes(target), bundled)) {
            // Returning here skips staging, so a leftover .tmp file from an earlier run is not
            // touched.
            fine.accept("Reusing native library " + target);
            return target;
        }

        return write(targetDir, target, bundled, fine, warning);
    }

    private static byte[] readResource(final ClassLoader resources, final String resourcePath) throws IOException {
        // getResourceAsStream returns null for a missing resource rather than throwing.
        // try-with-resources closes the stream whether or not the read succeeds.
        try (final var stream = resources.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                throw new IOException("Bundled native library not found in the plugin JAR: "
                        + resourcePath + " (run `cargo build --release` or use the packaged release JAR)");
            }
            return stream.readAllBytes();
        }
    }

    private static Path write(final Path targetDir,
                              final Path target,
                              final byte[] bundled,
                              final Consumer<String> fine,
                              final Consumer<String> warning) throws IOException {
        // The full file name gets .tmp appended; for example, core.so becomes core.so.tmp. It sits
        // in the target directory so the move stays within one directory, which an atomic move
        // needs.
        final var staging = targetDir.resolve(target.getFileName() + ".tmp");
        // TRUNCATE_EXISTING overwrites any staging file left by an interrupted run instead of
        // appending to it.
        Files.write(staging, bundled,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);

        try {
            try {
                // REPLACE_EXISTING lets a differently sized older library be overwritten. Where
                // the file system cannot move atomically, the plain move below is tried instead.
                Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException notAtomic) {
                Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING);
            }
            fine.accept("Extracted native library to " + target);
            return target;
        } catch (final IOException locked) {
            // The target could not be replaced; a unique name is used instead.
            final var fallback = targetDir.resolve(uniqueName(target));
            // This move is not guarded. If it fails, the IOException reaches extract's caller and
            // the staged file stays in place.
            Files.move(staging, fallback, StandardCopyOption.REPLACE_EXISTING);
            warning.accept("Native library " + target.getFileName()
                    + " is locked; using " + fallback.getFileName()
                    + ". A full server restart is required to reuse the original file name.");
            // Later calls still look only at the stable target name, never at this fallback.
            return fallback;
        }
    }

    private static String uniqueName(final Path target) {
        final var name = target.getFileName().toString();
        final var dot = name.lastIndexOf('.');
        final var stamp = "-" + System.currentTimeMillis();
        // The stamp goes before the last dot. For example, core.so with a clock of 1000 becomes
        // core-1000.so, and a name with no dot just gets -1000 appended.
        return dot < 0 ? name + stamp : name.substring(0, dot) + stamp + name.substring(dot);
    }
}
