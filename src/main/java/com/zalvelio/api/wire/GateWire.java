/*
 * Shared numeric contract for messages between the plugin and the native core: protocol version,
 * the four-byte prefixes that open an envelope and a decision, size limits, and integer IDs
 * grouped in nested holder classes. Nothing here encodes or decodes. ZalveLioPlugin compares
 * the core's reported protocol with VERSION at load time and stays offline if they differ. Each
 * holder is its own number space, so the same integer can mean different things in different
 * holders, and a value is only meaningful together with the holder it came from. Bit-flag holders
 * use bit ranges that do not overlap, while ordinal holders simply count upward.
 */
package com.zalvelio.api.wire;

/**
 * Wire contract v1 constants shared by the Java side and the native core.
 *
 * <p>An encoded envelope starts with {@link GateWire#MAGIC_ENVELOPE}; an encoded decision starts
 * with {@link GateWire#MAGIC_DECISION}. Both carry {@link GateWire#VERSION} and are bounded by the
 * limits declared here.
 *
 * <h2>Canonical limits</h2>
 * Encoded messages are at most {@value GateWire#MAX_MESSAGE_BYTES} bytes; argument lists hold at most
 * {@value GateWire#MAX_ARGS} entries; a decision carries at most {@value GateWire#MAX_EFFECTS}
 * effects; UTF-8 text is at most {@value GateWire#MAX_TEXT_BYTES} bytes.
 *
 * <h2>GateEventId table</h2>
 * <table>
 * <caption>Core event kind IDs.</caption>
 * <tr><th>ID</th><th>GateEventId</th></tr>
 * <tr><td>{@value GateWire.EventKind#HEARTBEAT}</td><td>Heartbeat</td></tr>
 * <tr><td>{@value GateWire.EventKind#PLAYER_MOVE}</td><td>PlayerMove</td></tr>
 * <tr><td>{@value GateWire.EventKind#BLOCK_BREAK}</td><td>BlockBreak</td></tr>
 * <tr><td>{@value GateWire.EventKind#CHAT}</td><td>Chat</td></tr>
 * <tr><td>{@value GateWire.EventKind#TELEMETRY_STATUS}</td><td>TelemetryStatus</td></tr>
 * </table>
 */
public final class GateWire {

    /** Protocol version both sides of the seam must agree on. */
    public static final int VERSION = 1;

    /** Envelope is the proxy-to-core request value and must start with these bytes. */
    static final byte[] MAGIC_ENVELOPE = {'C', 'G', 'A', 'E'};

    /** Decision is the core-to-proxy response and must start with these bytes. */
    static final byte[] MAGIC_DECISION = {'C', 'G', 'A', 'D'};

    /** Maximum encoded envelope or decision bytes. */
    public static final int MAX_MESSAGE_BYTES = 64 * 1024;

    /** Maximum event and message arguments embedded in one envelope or notice. */
    public static final int MAX_ARGS = 64;

    /** Maximum effect dispatches in one decision. */
    public static final int MAX_EFFECTS = 64;

    /** Maximum UTF-8 bytes in one encoded string. */
    public static final int MAX_TEXT_BYTES = 4096;

    /** Argument value tags. */
    public static final class ArgTag {
        /**
         * Throwing, rather than leaving the body empty, makes an instance fail even when it is
         * created through reflection; every holder below uses the same guard. Tags run from 1 to 4
         * and no tag uses 0, so a zero tag value matches none of them.
         */
        private ArgTag() { throw new AssertionError("No instances."); }
        /** Signed 64-bit integer. */
        public static final int LONG = 1;
        /** Double-precision decimal. */
        public static final int DECIMAL = 2;
        /** x/y/z position. */
        public static final int POSITION = 3;
        /** UTF-8 text. */
        public static final int TEXT = 4;
    }

    /** Encoded {@code GateEventId} ordinals. */
    public static final class EventKind {
        /**
         * These values are ordinal positions starting at 0, so inserting a kind in the middle
         * would renumber every later kind. They are separate from StaffEvent, where Chat is 0x0119
         * rather than 3.
         */
        private EventKind() { throw new AssertionError("No instances."); }
        /** {@code GateEventId::Heartbeat}. */
        public static final int HEARTBEAT = 0;
        /** {@code GateEventId::PlayerMove}. */
        public static final int PLAYER_MOVE = 1;
        /** {@code GateEventId::BlockBreak}. */
        public static final int BLOCK_BREAK = 2;
        /** {@code GateEventId::Chat}. */
        public static final int CHAT = 3;
        /** {@code GateEventId::TelemetryStatus}. */
        public static final int TELEMETRY_STATUS = 4;
    }

    /** Player lock flags. */
    public static final class Flags {
        /**
         * Each flag is a distinct bit, so flags combine with OR and are tested with AND. For
         * example, MOVEMENT_LOCKED | CHAT_LOCKED is 1 + 4 = 5, and 5 & INTERACTION_LOCKED is 0,
         * meaning interaction stays unlocked. These flags occupy bits 0 to 2.
         */
        private Flags() { throw new AssertionError("No instances."); }
        /** Bit 0: lock the player's movement. */
        public static final int MOVEMENT_LOCKED = 1;
        /** Bit 1: lock the player's block interaction. */
        public static final int INTERACTION_LOCKED = 1 << 1;
        /** Bit 2: lock the player's chat. */
        public static final int CHAT_LOCKED = 1 << 2;
    }

    /** Effect subtype IDs. */
    public static final class EffectKind {
        /**
         * NOTICE is 1 here and is distinct from BanEffect.NOTICE at 0x0200; the two holders are
         * separate number spaces that never share a meaning.
         */
        private EffectKind() { throw new AssertionError("No instances."); }
        /** A player-facing notice template with arguments. */
        public static final int NOTICE = 1;
    }

    /** Staff event IDs. */
    public static final class StaffEvent {
        /**
         * IDs lie between 0x0100 and 0x0152 in bands with gaps: 0x0100-0x0107 staff toggles and
         * chat, 0x0110-0x011C player activity, 0x0130 config, 0x0140-0x014C mode, and
         * 0x0150-0x0152 alerts. Some constant names differ from their EventId labels, for example
         * PLAYER_JOIN is labelled PlayerJoined and PICKUP is labelled ItemPickup, so match by
         * value. The block ends below 0x0160, where RecordsEvent begins.
         */
        private StaffEvent() { throw new AssertionError("No instances."); }
        /** EventId=0x0100 SetVanish. */
        public static final int SET_VANISH = 0x0100;
        /** EventId=0x0101 ToggleVanish. */
        public static final int TOGGLE_VANISH = 0x0101;
        /** EventId=0x0102 SetFreeze. */
        public static final int SET_FREEZE = 0x0102;
        /** EventId=0x0103 SetStaffChat. */
        public static final int SET_STAFF_CHAT = 0x0103;
        /** EventId=0x0104 ToggleStaffChat. */
        public static final int TOGGLE_STAFF_CHAT = 0x0104;
        /** EventId=0x0105 StaffChatMessage. */
        public static final int STAFF_CHAT_MESSAGE = 0x0105;
        /** EventId=0x0106 FreezeChat. */
        public static final int FREEZE_CHAT = 0x0106;
        /** EventId=0x0107 ClearChatTarget. */
        public static final int CLEAR_CHAT_TARGET = 0x0107;
        /** EventId=0x0110 PlayerJoined. */
        public static final int PLAYER_JOIN = 0x0110;
        /** EventId=0x0111 PlayerLeft. */
        public static final int PLAYER_QUIT = 0x0111;
        /** EventId=0x0112 PlayerMove. */
        public static final int MOVE = 0x0112;
        /** EventId=0x0113 Interact. */
        public static final int INTERACT = 0x0113;
        /** EventId=0x0114 BlockBreak. */
        public static final int BLOCK_BREAK = 0x0114;
        /** EventId=0x0115 BlockPlace. */
        public static final int BLOCK_PLACE = 0x0115;
        /** EventId=0x0116 DamageTaken. */
        public static final int DAMAGE_TAKEN = 0x0116;
        /** EventId=0x0117 DamageDealt. */
        public static final int DAMAGE_DEALT = 0x0117;
        /** EventId=0x0118 Command. */
        public static final int COMMAND = 0x0118;
        /** EventId=0x0119 Chat. */
        public static final int CHAT = 0x0119;
        /** EventId=0x011A ItemPickup. */
        public static final int PICKUP = 0x011A;
        /** EventId=0x011B MobTarget. */
        public static final int MOB_TARGET = 0x011B;
        /** EventId=0x011C Restore. */
        public static final int RESTORE = 0x011C;
        /** EventId=0x0130 ApplyConfig. */
        public static final int CONFIG = 0x0130;
        /** EventId=0x0140 ModeSet. */
        public static final int MODE_SET = 0x0140;
        /** EventId=0x0141 ModeAdopt. */
        public static final int MODE_ADOPT = 0x0141;
        /** EventId=0x0142 ModeRestore. */
        public static final int MODE_RESTORE = 0x0142;
        /** EventId=0x0143 ModeConfig. */
        public static final int MODE_CONFIG = 0x0143;
        /** EventId=0x0144 ModeCommand. */
        public static final int MODE_COMMAND = 0x0144;
        /** EventId=0x0145 ModeBuild. */
        public static final int MODE_BUILD = 0x0145;
        /** EventId=0x0146 ModeInteract. */
        public static final int MODE_INTERACT = 0x0146;
        /** EventId=0x0147 ModeDamage. */
        public static final int MODE_DAMAGE = 0x0147;
        /** EventId=0x0148 ModeDrop. */
        public static final int MODE_DROP = 0x0148;
        /** EventId=0x0149 ModeInventory. */
        public static final int MODE_INVENTORY = 0x0149;
        /** EventId=0x014A ModePhysical. */
        public static final int MODE_PHYSICAL = 0x014A;
        /** EventId=0x014B ModeQuit. */
        public static final int MODE_QUIT = 0x014B;
        /** EventId=0x014C ModePickup. */
        public static final int MODE_PICKUP = 0x014C;
        /** EventId=0x0150 AlertMining. */
        public static final int ALERT_MINING = 0x0150;
        /** EventId=0x0151 AlertTps. */
        public static final int ALERT_TPS = 0x0151;
        /** EventId=0x0152 AlertConfig. */
        public static final int ALERT_CONFIG = 0x0152;
    }

    /** Staff-core effect IDs. */
    public static final class StaffEffect {
        /**
         * Effect IDs reuse the numeric range of StaffEvent: 0x0100 is both SET_VANISH and MESSAGE.
         * Whether a number is an event or an effect therefore depends on whether an envelope or a
         * decision carries it, not on the value. The bands are 0x0100-0x0104 messaging and vanish,
         * 0x0110-0x0115 freeze, staff chat, state and console command, 0x0120-0x0123 mode, and
         * 0x0130 alert.
         */
        private StaffEffect() { throw new AssertionError("No instances."); }
        /** EffectId=0x0100 Message. */
        public static final int MESSAGE = 0x0100;
        /** EffectId=0x0101 MessageTo. */
        public static final int MESSAGE_TO = 0x0101;
        /** EffectId=0x0102 VanishHide. */
        public static final int VANISH_HIDE = 0x0102;
        /** EffectId=0x0103 VanishShow. */
        public static final int VANISH_SHOW = 0x0103;
        /** EffectId=0x0104 VanishSyncOnJoin. */
        public static final int VANISH_SYNC_ON_JOIN = 0x0104;
        /** EffectId=0x0110 FreezeLock. */
        public static final int FREEZE_LOCK = 0x0110;
        /** EffectId=0x0111 FreezeUnlock. */
        public static final int FREEZE_UNLOCK = 0x0111;
        /** EffectId=0x0112 FreezeChatRoute. */
        public static final int FREEZE_CHAT_ROUTE = 0x0112;
        /** EffectId=0x0113 StaffChatBroadcast. */
        public static final int STAFF_CHAT_BROADCAST = 0x0113;
        /** EffectId=0x0114 State. */
        public static final int STATE = 0x0114;
        /** EffectId=0x0115 RunConsoleCommand. */
        public static final int RUN_CONSOLE_COMMAND = 0x0115;
        /** EffectId=0x0120 ModeSnapshot. */
        public static final int MODE_SNAPSHOT = 0x0120;
        /** EffectId=0x0121 ModeRecover. */
        public static final int MODE_RECOVER = 0x0121;
        /** EffectId=0x0122 ModeEnter. */
        public static final int MODE_ENTER = 0x0122;
        /** EffectId=0x0123 ModeExit. */
        public static final int MODE_EXIT = 0x0123;
        /** EffectId=0x0130 Alert. */
        public static final int ALERT = 0x0130;
    }

    /** Native StaffFlags constants. */
    public static final class StaffFlags {
        /**
         * Each value is a single bit from bit 8 (0x0100) to bit 12 (0x1000). These bits are clear
         * of the Flags bits 0-2 and the BanFlags bits 16-22, so all three sets combine with OR
         * without collision. For example, MOVEMENT_LOCKED | FREEZE_BYPASS | LOCKDOWN_BYPASS is 0x1
         * + 0x400 + 0x100000 = 0x100401.
         */
        private StaffFlags() { throw new AssertionError("No instances."); }
        /** Vanished-view permission. */
        public static final int VANISH_VIEW = 0x0100;
        /** Total-vanish permission. */
        public static final int VANISH_TOTAL = 0x0200;
        /** Freeze bypass. */
        public static final int FREEZE_BYPASS = 0x0400;
        /** Mode-whitelist bypass. */
        public static final int MODE_WHITELIST_BYPASS = 0x0800;
        /** Alert bypass. */
        public static final int ALERT_BYPASS = 0x1000;
    }

    /** CraftersRecords event IDs. */
    public static final class RecordsEvent {
        /**
         * The IDs run consecutively from 0x0160 to 0x0175 with no gaps, which makes 22 values. The
         * block starts just above the StaffEvent alert band and continues through 0x0170 without a
         * break.
         */
        private RecordsEvent() { throw new AssertionError("No instances."); }
        /** {@code EventId=0x0160 StoreConfig}. */
        public static final int STORE_CONFIG = 0x0160;
        /** {@code EventId=0x0161 ReportSubmit}. */
        public static final int REPORT_SUBMIT = 0x0161;
        /** {@code EventId=0x0162 ReportList}. */
        public static final int REPORT_LIST = 0x0162;
        /** {@code EventId=0x0163 ReportGet}. */
        public static final int REPORT_GET = 0x0163;
        /** {@code EventId=0x0164 ReportRemove}. */
        public static final int REPORT_REMOVE = 0x0164;
        /** {@code EventId=0x0165 ReportClaim}. */
        public static final int REPORT_CLAIM = 0x0165;
        /** {@code EventId=0x0166 NoteSubmit}. */
        public static final int NOTE_SUBMIT = 0x0166;
        /** {@code EventId=0x0167 NoteList}. */
        public static final int NOTE_LIST = 0x0167;
        /** {@code EventId=0x0168 NoteGet}. */
        public static final int NOTE_GET = 0x0168;
        /** {@code EventId=0x0169 NoteRemove}. */
        public static final int NOTE_REMOVE = 0x0169;
        /** {@code EventId=0x016A NoteStatus}. */
        public static final int NOTE_STATUS = 0x016A;
        /** {@code EventId=0x016B NoteComplete}. */
        public static final int NOTE_COMPLETE = 0x016B;
        /** {@code EventId=0x016C NoteHistory}. */
        public static final int NOTE_HISTORY = 0x016C;
        /** {@code EventId=0x016D ReportImport}. */
        public static final int REPORT_IMPORT = 0x016D;
        /** {@code EventId=0x016E NoteImport}. */
        public static final int NOTE_IMPORT = 0x016E;
        /** {@code EventId=0x016F LogAction}. */
        public static final int LOG_ACTION = 0x016F;
        /** {@code EventId=0x0170 StateLoad}. */
        public static final int STATE_LOAD = 0x0170;
        /** {@code EventId=0x0171 StateSave}. */
        public static final int STATE_SAVE = 0x0171;
        /** {@code EventId=0x0172 LogsPurge}. */
        public static final int LOGS_PURGE = 0x0172;
        /** {@code EventId=0x0173 LogsList}. */
        public static final int LOGS_LIST = 0x0173;
        /** {@code EventId=0x0174 StoreHealth}. */
        public static final int STORE_HEALTH = 0x0174;
        /** {@code EventId=0x0175 NoteAssign}. */
        public static final int NOTE_ASSIGN = 0x0175;
    }

    /** CraftersRecords effect IDs. */
    public static final class RecordsEffect {
        /**
         * The values 0x0140 to 0x0147 equal StaffEvent's mode IDs numerically (0x0140 is also
         * MODE_SET), but they live in the effect space, after StaffEffect.ALERT at 0x0130. ACK and
         * FAILURE here are different numbers from BanEffect.ACK (0x0208) and BanEffect.FAILURE
         * (0x0209), so an acknowledgement or failure is identified by the module whose holder the
         * value belongs to.
         */
        private RecordsEffect() { throw new AssertionError("No instances."); }
        /** {@code EffectId=0x0140 RecordsPage}. */
        public static final int RECORDS_PAGE = 0x0140;
        /** {@code EffectId=0x0141 RecordEntry}. */
        public static final int RECORD_ENTRY = 0x0141;
        /** {@code EffectId=0x0142 RecordInfo}. */
        public static final int RECORD_INFO = 0x0142;
        /** {@code EffectId=0x0143 Ack}. */
        public static final int ACK = 0x0143;
        /** {@code EffectId=0x0144 Failure}. */
        public static final int FAILURE = 0x0144;
        /** {@code EffectId=0x0145 PlayerState}. */
        public static final int PLAYER_STATE = 0x0145;
        /** {@code EffectId=0x0146 LogEntry}. */
        public static final int LOG_ENTRY = 0x0146;
        /** {@code EffectId=0x0147 Health}. */
        public static final int HEALTH = 0x0147;
    }

    /** Native {@code RecordKind} ordinals. */
    public static final class RecordKind {
        /**
         * Ordinals start at 1 and no constant is 0, so 0 matches neither kind.
         */
        private RecordKind() { throw new AssertionError("No instances."); }
        /** Report. */
        public static final int REPORT = 1;
        /** Note. */
        public static final int NOTE = 2;
    }

    /** Native {@code RecordsBackend} ordinals. */
    public static final class RecordsBackend {
        /**
         * MYSQL is 1 and SQLITE is 2, with 0 unassigned. These are plain ordinals, not bits, so
         * they are compared for equality and never combined with OR.
         */
        private RecordsBackend() { throw new AssertionError("No instances."); }
        /** MySQL. */
        public static final int MYSQL = 1;
        /** SQLite. */
        public static final int SQLITE = 2;
    }

    /** Native {@code StateDomain} ordinals. */
    public static final class StateDomain {
        /**
         * Ordinals run from 1 to 5, one per kind of staff state. They overlap BanStateDomain
         * numerically (1 is VANISH here and LOCKDOWN_GLOBAL there), so a domain number must be
         * read against the holder it came from.
         */
        private StateDomain() { throw new AssertionError("No instances."); }
        /** Vanished identities. */
        public static final int VANISH = 1;
        /** Frozen identities. */
        public static final int FROZEN = 2;
        /** Staff-chat enrollment. */
        public static final int STAFF_CHAT = 3;
        /** Freeze-chat targets. */
        public static final int CHAT_TARGET = 4;
        /** Staff-mode state. */
        public static final int STAFF_MODE = 5;
    }

    /** CraftersBans-specific privilege bits. */
    public static final class BanFlags {
        /**
         * Each value is a single bit from bit 16 to bit 22 (0x10000 to 0x400000), above the
         * StaffFlags bits, so privilege bits from both holders fit in one int. For example,
         * TARGET_PROTECTED | BYPASS_PROTECT is 0x40000 + 0x10000 = 0x50000. No holder here uses
         * bits 3-7, 13-15, or 23 and above.
         */
        private BanFlags() { throw new AssertionError("No instances."); }
        /** Bypasses individual protection. */
        public static final int BYPASS_PROTECT = 1 << 16;
        /** Bypasses protection-list matches. */
        public static final int BYPASS_LIST_PROTECT = 1 << 17;
        /** The target is protected. */
        public static final int TARGET_PROTECTED = 1 << 18;
        /** The target is on the protection list. */
        public static final int TARGET_LIST_PROTECTED = 1 << 19;
        /** Lockdown bypass. */
        public static final int LOCKDOWN_BYPASS = 1 << 20;
        /** Mutechat bypass. */
        public static final int MUTECHAT_BYPASS = 1 << 21;
        /** Makes a player immune to being shadowbanned. */
        public static final int SHADOWBAN_IMMUNE = 1 << 22;
    }

    /** Punishment-type ordinals as integers. */
    public static final class BanPunishmentType {
        /**
         * Ordinals run from 1 to 6, with 0 unassigned. IP_BAN and IP_MUTE are separate values, not
         * BAN or MUTE plus a flag, so a test covering every connection-denying type has to match
         * both 1 and 5.
         */
        private BanPunishmentType() { throw new AssertionError("No instances."); }
        /** Connection-denying punishment. */
        public static final int BAN = 1;
        /** Chat-restricting punishment. */
        public static final int MUTE = 2;
        /** Non-enforcing record. */
        public static final int WARN = 3;
        /** Kick. */
        public static final int KICK = 4;
        /** IP-targeted connection denial. */
        public static final int IP_BAN = 5;
        /** IP-targeted mute. */
        public static final int IP_MUTE = 6;
    }

    /** Global-state domain ordinals for CraftersBans. */
    public static final class BanStateDomain {
        /**
         * Ordinals run from 1 to 4, counted independently of StateDomain even though both holders
         * start at 1.
         */
        private BanStateDomain() { throw new AssertionError("No instances."); }
        /** Global lockdown. */
        public static final int LOCKDOWN_GLOBAL = 1;
        /** Per-server lockdown. */
        public static final int LOCKDOWN_SERVER = 2;
        /** Mutechat toggle. */
        public static final int MUTECHAT = 3;
        /** Shadow-banned players. */
        public static final int SHADOWBAN = 4;
    }

    /** CraftersBans event IDs. */
    public static final class BanEvent {
        /**
         * There are two bands. 0x0200-0x0206 covers checks, toggles, duration parsing and
         * preflight; 0x0220-0x022C covers punishment and player-data operations. 0x0207 to 0x021F
         * are unassigned. The 0x0200 base keeps every ID here clear of the staff and records event
         * numbers.
         */
        private BanEvent() { throw new AssertionError("No instances."); }
        /** {@code EventId=0x0200 CheckLogin}. */
        public static final int CHECK_LOGIN = 0x0200;
        /** {@code EventId=0x0201 CheckChat}. */
        public static final int CHECK_CHAT = 0x0201;
        /** {@code EventId=0x0202 SetLockdown}. */
        public static final int SET_LOCKDOWN = 0x0202;
        /** {@code EventId=0x0203 SetMutechat}. */
        public static final int SET_MUTECHAT = 0x0203;
        /** {@code EventId=0x0204 SetShadowban}. */
        public static final int SET_SHADOWBAN = 0x0204;
        /** {@code EventId=0x0205 ParseDuration}. */
        public static final int PARSE_DURATION = 0x0205;
        /** {@code EventId=0x0206 PunishPreflight}. */
        public static final int PUNISH_PREFLIGHT = 0x0206;
        /** {@code EventId=0x0220 PunishApply}. */
        public static final int PUNISH_APPLY = 0x0220;
        /** {@code EventId=0x0221 PunishDeactivate}. */
        public static final int PUNISH_DEACTIVATE = 0x0221;
        /** {@code EventId=0x0222 PunishDeactivateActive}. */
        public static final int PUNISH_DEACTIVATE_ACTIVE = 0x0222;
        /** {@code EventId=0x0223 PunishGetActive}. */
        public static final int PUNISH_GET_ACTIVE = 0x0223;
        /** {@code EventId=0x0224 PunishGetById}. */
        public static final int PUNISH_GET_BY_ID = 0x0224;
        /** {@code EventId=0x0225 PunishHistory}. */
        public static final int PUNISH_HISTORY = 0x0225;
        /** {@code EventId=0x0226 PunishActiveList}. */
        public static final int PUNISH_ACTIVE_LIST = 0x0226;
        /** {@code EventId=0x0227 PunishExpireScan}. */
        public static final int PUNISH_EXPIRE_SCAN = 0x0227;
        /** {@code EventId=0x0228 PunishStats}. */
        public static final int PUNISH_STATS = 0x0228;
        /** {@code EventId=0x0229 PlayerIpUpsert}. */
        public static final int PLAYER_IP_UPSERT = 0x0229;
        /** {@code EventId=0x022A PlayerGetData}. */
        public static final int PLAYER_GET_DATA = 0x022A;
        /** {@code EventId=0x022B PlayerAlts}. */
        public static final int PLAYER_ALTS = 0x022B;
        /** {@code EventId=0x022C DbReset}. */
        public static final int DB_RESET = 0x022C;
    }

    /** CraftersBans effect IDs. */
    public static final class BanEffect {
        /**
         * The values run consecutively from 0x0200 to 0x0209 and are numerically identical to the
         * first BanEvent IDs (0x0200 is both CHECK_LOGIN and NOTICE). That is unambiguous only
         * because events travel in envelopes and effects travel in decisions.
         */
        private BanEffect() { throw new AssertionError("No instances."); }
        /** {@code EffectId=0x0200 Notice}. */
        public static final int NOTICE = 0x0200;
        /** {@code EffectId=0x0201 State}. */
        public static final int STATE = 0x0201;
        /** {@code EffectId=0x0202 Broadcast}. */
        public static final int BROADCAST = 0x0202;
        /** {@code EffectId=0x0203 DurationParsed}. */
        public static final int DURATION_PARSED = 0x0203;
        /** {@code EffectId=0x0204 PunishmentRecord}. */
        public static final int PUNISHMENT_RECORD = 0x0204;
        /** {@code EffectId=0x0205 BanPage}. */
        public static final int BAN_PAGE = 0x0205;
        /** {@code EffectId=0x0206 BanStats}. */
        public static final int BAN_STATS = 0x0206;
        /** {@code EffectId=0x0207 PlayerData}. */
        public static final int PLAYER_DATA = 0x0207;
        /** {@code EffectId=0x0208 Ack}. */
        public static final int ACK = 0x0208;
        /** {@code EffectId=0x0209 Failure}. */
        public static final int FAILURE = 0x0209;
    }

    /**
     * Every member of GateWire is static, so the outer class is never instantiated either.
     */
    private GateWire() {
        throw new AssertionError("No instances.");
    }
}
