/*
 * Builds and parses the byte frames sent on the bus channel. Each encoder hands a lambda body to
 * write, which puts the three header bytes (magic, version, type) in front and refuses any result
 * longer than MAX_FRAME. Reading takes two steps. First decode checks the header and splits the
 * frame into its type and a copy of its body. Then a typed reader such as effectsBody or menuBody
 * checks the type with requireType and parses the body in the same field order its encoder wrote
 * it. A body that runs out early is reported as IllegalArgumentException.
 */
package com.zalvelio.plugin.bus;

import com.zalvelio.api.wire.GateCodecException;
import com.zalvelio.api.wire.GateDecision;
import com.zalvelio.api.wire.GateEnvelope;
import com.zalvelio.plugin.menu.GateMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The proxy bus's wire format.
 *
 * <pre>
 *   'G' 0x01 TYPE body[]
 * </pre>
 */
public final class GateBusFrame {

    /** The bus channel. */
    public static final String CHANNEL = "zalvelio:bus";

    //  --- frame types ----------------------------------------------------

    /** An envelope together with its decision. */
    public static final byte EFFECTS = 1;
    /** One observed envelope. */
    public static final byte EVENT = 2;
    /** A menu slot was clicked. */
    public static final byte MENU_CLICK = 3;
    /** A menu to render. */
    public static final byte MENU_OPEN = 4;
    /** Protocol and server name of a connection. */
    public static final byte HELLO = 5;
    /** Where is this player right now. */
    public static final byte WHERE_IS = 6;
    /** The server a player is on. */
    public static final byte AT_SERVER = 7;

    /**
     * These are the first two bytes of every frame; decode rejects a frame whose first byte
     * differs from MAGIC or whose second byte differs from VERSION.
     */
    private static final byte MAGIC = 'G';
    private static final byte VERSION = 1;

    /** The bus protocol number announced in a hello frame. */
    public static final int PROTOCOL = 1;

    /** The largest encoded frame, header included, that may be written. */
    public static final int MAX_FRAME = 30_000;

    /**
     * The class holds only static members, so even a reflective instantiation is refused by
     * throwing.
     */
    private GateBusFrame() {
        throw new AssertionError("No instances.");
    }

    //  --- encoding -------------------------------------------------------

    /** An envelope and the decision on it, the envelope length-prefixed. */
    public static byte[] effects(GateEnvelope envelope, GateDecision decision) {
        // Both parts are encoded before writing so the envelope length is known for its prefix.
        // The verdict has no prefix; effectsBody takes it as the rest of the body. For example, a
        // 10-byte envelope and a 6-byte verdict give a 20-byte body and a 23-byte frame.
        byte[] request = envelope.encode();
        byte[] verdict = decision.encode();
        return write(EFFECTS, out -> {
            out.writeInt(request.length);
            out.write(request);
            // Written without a length: it is everything that remains.
            out.write(verdict);
        });
    }

    /** One observation. */
    public static byte[] event(GateEnvelope envelope) {
        byte[] body = envelope.encode();
        return write(EVENT, out -> out.write(body));
    }

    /**
     * The field order must match menuBody: id, title, size, slot count, and then for each slot its
     * index, material, name, lore count and lore lines. menuBody rejects more than 54 slots, so a
     * larger menu encodes but cannot be read back.
     */
    public static byte[] menuOpen(GateMenu menu) {
        return write(MENU_OPEN, out -> {
            out.writeUTF(menu.id());
            out.writeUTF(menu.title());
            out.writeInt(menu.size());
            out.writeInt(menu.slots().size());
            for (GateMenu.Slot slot : menu.slots()) {
                out.writeInt(slot.index());
                out.writeUTF(slot.material());
                out.writeUTF(slot.name());
                out.writeInt(slot.lore().size());
                for (String line : slot.lore()) {
                    out.writeUTF(line);
                }
            }
        });
    }

    /**
     * A null click is sent as "LEFT", so a reader never receives null here.
     */
    public static byte[] menuClick(String menuId, int slot, String click) {
        return write(MENU_CLICK, out -> {
            out.writeUTF(menuId);
            out.writeInt(slot);
            out.writeUTF(click == null ? "LEFT" : click);
        });
    }

    /**
     * A null server name is written as an empty string, because writeUTF cannot encode null.
     */
    public static byte[] hello(int protocol, String serverName) {
        return write(HELLO, out -> {
            out.writeInt(protocol);
            out.writeUTF(serverName == null ? "" : serverName);
        });
    }

    /**
     * The player is sent as its UUID string form, not as two longs.
     */
    public static byte[] whereIs(UUID player) {
        return write(WHERE_IS, out -> out.writeUTF(player.toString()));
    }

    public static byte[] atServer(UUID player, String serverName) {
        return write(AT_SERVER, out -> {
            out.writeUTF(player.toString());
            // A missing server name is written as empty.
            out.writeUTF(serverName == null ? "" : serverName);
        });
    }

    //  --- decoding -------------------------------------------------------

    /**
     * Reads the header and splits off the body. An unknown magic or version
     * is rejected.
     */
    public static Frame decode(byte[] bytes) {
        // The minimum of four bytes is the three header bytes plus at least one body byte, so a
        // frame with an empty body is rejected here.
        if (bytes == null || bytes.length < 4) {
            throw new IllegalArgumentException("frame too short");
        }
        if (bytes[0] != MAGIC) {
            throw new IllegalArgumentException("bad magic");
        }
        if (bytes[1] != VERSION) {
            throw new IllegalArgumentException("unsupported bus version " + bytes[1]);
        }
        // The body is copied, so the Frame does not share the caller's array and its body excludes
        // the three header bytes.
        return new Frame(bytes[2], Arrays.copyOfRange(bytes, 3, bytes.length));
    }

    public static RequestAndDecision effectsBody(Frame frame) {
        requireType(frame, EFFECTS);
        try (DataInputStream in = frame.stream()) {
            // The first four body bytes hold the envelope length that effects wrote with writeInt.
            int envelopeLength = in.readInt();
            if (envelopeLength <= 0 || envelopeLength > frame.body().length) {
                // A length past the buffer cannot be valid; reject it before
                // allocating.
                throw new IllegalArgumentException("bad envelope length " + envelopeLength);
            }
            byte[] envelope = new byte[envelopeLength];
            in.readFully(envelope);
            // The verdict is whatever follows the 4-byte prefix and the envelope. With a 20-byte
            // body and a 10-byte envelope, it is 20 - 4 - 10 = 6 bytes.
            byte[] verdict = new byte[frame.body().length - 4 - envelopeLength];
            in.readFully(verdict);
            return new RequestAndDecision(
                    GateEnvelope.decode(envelope), GateDecision.decodeOrCancel(verdict));
        } catch (IOException e) {
            // readFully and readInt throw EOFException, an IOException, when the body is shorter
            // than declared; that is reported as a truncated frame.
            throw new IllegalArgumentException("truncated effects frame", e);
        }
    }

    public static GateEnvelope eventBody(Frame frame) {
        requireType(frame, EVENT);
        return GateEnvelope.decode(frame.body());
    }

    public static GateMenu menuBody(Frame frame) {
        requireType(frame, MENU_OPEN);
        try (DataInputStream in = frame.stream()) {
            String id = in.readUTF();
            String title = in.readUTF();
            int size = in.readInt();
            int count = in.readInt();
            // The slot count is bounded to 0..54 before it sizes the list, so a corrupt count
            // cannot request a huge allocation.
            if (count < 0 || count > 54) {
                throw new IllegalArgumentException("bad slot count " + count);
            }
            List<GateMenu.Slot> slots = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                int index = in.readInt();
                String material = in.readUTF();
                String name = in.readUTF();
                // A negative lore count is treated as zero, so the slot gets an empty lore list.
                int loreLines = Math.max(0, in.readInt());
                List<String> lore = new ArrayList<>(loreLines);
                for (int l = 0; l < loreLines; l++) {
                    lore.add(in.readUTF());
                }
                slots.add(new GateMenu.Slot(index, material, name, lore));
            }
            return new GateMenu(id, title, size, slots);
        } catch (IOException e) {
            throw new IllegalArgumentException("truncated menu frame", e);
        }
    }

    public static Click menuClickBody(Frame frame) {
        requireType(frame, MENU_CLICK);
        try (DataInputStream in = frame.stream()) {
            // Java evaluates arguments left to right, so the reads follow menuClick's write order:
            // menu id, slot, click.
            return new Click(in.readUTF(), in.readInt(), in.readUTF());
        } catch (IOException e) {
            throw new IllegalArgumentException("truncated click frame", e);
        }
    }

    public static Hello helloBody(Frame frame) {
        requireType(frame, HELLO);
        try (DataInputStream in = frame.stream()) {
            return new Hello(in.readInt(), in.readUTF());
        } catch (IOException e) {
            throw new IllegalArgumentException("truncated hello frame", e);
        }
    }

    //  --- model ----------------------------------------------------------

    /** The raw frame: its type and the bytes after the header. */
    public record Frame(byte type, byte[] body) {
        /**
         * Each call returns a new stream starting at the first body byte, so the same frame can be
         * parsed more than once.
         */
        public DataInputStream stream() {
            return new DataInputStream(new ByteArrayInputStream(body));
        }
    }

    public record RequestAndDecision(GateEnvelope envelope, GateDecision decision) { }

    public record Click(String menuId, int slot, String click) { }

    public record Hello(int protocol, String serverName) { }

    //  --- internals ------------------------------------------------------

    private interface Body {
        void writeTo(DataOutputStream out) throws IOException;
    }

    /**
     * Typed readers call this first, so a frame is never parsed with another type's layout.
     */
    private static void requireType(Frame frame, byte expected) {
        if (frame.type() != expected) {
            throw new IllegalArgumentException(
                    "expected frame type " + expected + ", got " + frame.type());
        }
    }

    private static byte[] write(byte type, Body body) {
        ByteArrayOutputStream sink = new ByteArrayOutputStream(64);
        // Closing the DataOutputStream flushes it before toByteArray reads the sink. A writeUTF
        // string longer than 65535 encoded bytes fails here and is rethrown as
        // UncheckedIOException.
        try (DataOutputStream out = new DataOutputStream(sink)) {
            out.writeByte(MAGIC);
            out.writeByte(VERSION);
            out.writeByte(type);
            body.writeTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] frame = sink.toByteArray();
        // The size is checked only after the whole frame is encoded. The limit counts the three
        // header bytes.
        if (frame.length > MAX_FRAME) {
            throw new IllegalArgumentException(
                    "frame of " + frame.length + " bytes exceeds " + MAX_FRAME);
        }
        return frame;
    }

    /** Whether the failure came from the wire codec. */
    public static boolean isCodecFailure(Throwable failure) {
        // This tests only the given throwable's own class, including subclasses; a codec exception
        // wrapped as a cause does not count.
        return failure instanceof GateCodecException;
    }
}
