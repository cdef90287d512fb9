/*
 * The staff command bridge on craftersstaff:main: forwarded commands on the allow-list run as the
 * player or the console, others are refused, and update notices reach operators and permitted
 * players, but not on the server they came from.
 */
package com.zalvelio;

import com.zalvelio.stubs.paper.HostPlayer;
import com.zalvelio.stubs.paper.PaperHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StaffBridgeTest {

    /** What the satellite's commands ran: "sender label args". */
    static final List<String> RAN = new CopyOnWriteArrayList<>();

    /** Plays a satellite that owns the staff and ban commands. */
    public static final class Satellite extends JavaPlugin {
        /**
         * Each executor only records the sender's name, the label and the joined arguments, so a
         * test can read which command ran and as whom.
         */
        @Override
        public void onEnable() {
            // Both names are declared under commands in the satellite's plugin.yml. Without that,
            // Bukkit's getCommand would give no command to set an executor on.
            for (String name : List.of("staff", "ban")) {
                getCommand(name).setExecutor((sender, command, label, args) ->
                        RAN.add(sender.getName() + " " + label + " " + String.join(" ", args)));
            }
        }
    }

    @TempDir
    Path folder;

    private PaperHost host;

    @BeforeEach
    void start() throws Exception {
        // RAN is static and shared by every test, so it is emptied before each host starts.
        RAN.clear();
        TestServers.withPlugin(folder, null);
        TestServers.descriptorJar(folder, "satellite.jar", "plugin.yml", "name: Satellite\nversion: '1'\nmain: "
                + Satellite.class.getName() + "\ncommands:\n  staff: {}\n  ban: {}\n");
        host = new PaperHost(folder, "Paper", 25565);
        host.start();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * Writes each field with DataOutputStream.writeUTF: a two-byte length, then modified UTF-8.
     * For example, frame("A", "bc") gives 00 01 41 00 02 62 63. Closing the stream before
     * toByteArray flushes every field into bytes.
     */
    private static byte[] frame(String... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (String field : fields) {
                out.writeUTF(field);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void forwardedCommandsRunWhenAllowed() throws Exception {
        HostPlayer mod = host.join("Mod");
        // Three requests follow: staff sent with Mod's own UUID, staff sent with a UUID that
        // matches no joined player, and ban sent with Mod's UUID.
        mod.receive("craftersstaff:main", frame("COMMAND_REQUEST", mod.getUniqueId().toString(), "Mod", "staff on"));
        mod.receive("craftersstaff:main", frame("COMMAND_REQUEST", UUID.randomUUID().toString(), "Remote", "staff x"));
        mod.receive("craftersstaff:main", frame("COMMAND_REQUEST", mod.getUniqueId().toString(), "Mod", "ban Griefer"));
        // eventually never fails on its own when time runs out; the assertEquals below is what
        // fails.
        TestServers.eventually(() -> RAN.size() == 2);
        // The request carrying Mod's UUID runs as Mod, and the unknown UUID runs as CONSOLE. ban
        // never reaches the satellite's executor.
        assertEquals(List.of("Mod staff on", "CONSOLE staff x"), RAN);
    }

    @Test
    void updateNoticeReachesOperatorsAndPermittedPlayersElsewhereOnly() throws Exception {
        HostPlayer op = host.join("Op");
        op.setOp(true);
        HostPlayer permitted = host.join("Permitted");
        permitted.grant("craftersstaff.update");
        HostPlayer plain = host.join("Plain");
        // The first notice names this host's own server, Paper#25565, built from the name and port
        // given to PaperHost. Only the Hub#25570 notice is expected to reach players.
        op.receive("craftersstaff:main", frame("UPDATE_NOTICE", "Paper#25565", "craftersstaff.update", "1.0", "2.0", "u"));
        op.receive("craftersstaff:main", frame("UPDATE_NOTICE", "Hub#25570", "craftersstaff.update", "1.0", "2.0",
                "https://example.invalid/get"));
        // The one delivered notice gives each told player two messages: the first with the new
        // version 2.0, the second with the link.
        TestServers.eventually(() -> permitted.messages().size() == 2);
        for (HostPlayer told : List.of(op, permitted)) {
            assertEquals(2, told.messages().size(), told.messages().toString());
            assertTrue(told.messages().get(0).contains("2.0") && told.messages().get(1).contains("example.invalid/get"));
        }
        // Plain is neither an operator nor holds craftersstaff.update, so it gets nothing.
        assertEquals(List.of(), plain.messages());
    }
}
