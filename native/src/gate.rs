// Event classification: decodes an envelope ('CGAE' layout of GateEnvelope), applies the one rule
// of its kind and encodes the decision ('CGAD' layout of GateDecision) with the envelope's seq.
// The decoder enforces the Java codec's limits (64 KiB, 64 args, 4096-byte text, no trailing
// bytes). The only state kept here is the vanish flag per subject UUID.

use std::collections::HashSet;
use std::sync::Mutex;

pub const MAX_MESSAGE: usize = 64 * 1024;
const MAX_ARGS: usize = 64;
const MAX_TEXT: usize = 4096;

const ALLOW: u8 = 0;
const CANCEL: u8 = 1;
const DENY: u8 = 2;

// Event kinds (GateWire.EventKind, GateWire.StaffEvent).
const HEARTBEAT: u16 = 0;
const PLAYER_MOVE: u16 = 1;
const BLOCK_BREAK: u16 = 2;
const CHAT: u16 = 3;
const TELEMETRY_STATUS: u16 = 4;
const SET_VANISH: u16 = 0x100;
const TOGGLE_VANISH: u16 = 0x101;
const SET_FREEZE: u16 = 0x102;
const MODE_SET: u16 = 0x140;
const MODE_RESTORE: u16 = 0x142;
const ALERT_MINING: u16 = 0x150;
const ALERT_TPS: u16 = 0x151;

// Effect kinds (GateWire.EffectKind, GateWire.StaffEffect).
const NOTICE: u16 = 1;
const VANISH_HIDE: u16 = 0x102;
const VANISH_SHOW: u16 = 0x103;
const FREEZE_LOCK: u16 = 0x110;
const FREEZE_UNLOCK: u16 = 0x111;
const MODE_SNAPSHOT: u16 = 0x120;
const MODE_RECOVER: u16 = 0x121;
const MODE_ENTER: u16 = 0x122;
const MODE_EXIT: u16 = 0x123;
const ALERT: u16 = 0x130;

// Flags (GateWire.Flags, GateWire.StaffFlags).
const MOVEMENT_LOCKED: i32 = 1;
const INTERACTION_LOCKED: i32 = 2;
const CHAT_LOCKED: i32 = 4;
const FREEZE_BYPASS: i32 = 0x400;
const ALERT_BYPASS: i32 = 0x1000;

/// TPS rate (hundredths) below which ALERT_TPS raises an alert.
const TPS_ALERT_BELOW: i64 = 1800;

#[derive(Clone, Debug, PartialEq)]
pub enum Arg {
    Long(i64),
    /// Raw IEEE-754 bits, kept exactly.
    Double(u64),
    Position(i32, i32, i32),
    /// Raw UTF-8 bytes, echoed back unchanged.
    Text(Vec<u8>),
}

pub struct Envelope {
    pub seq: i64,
    pub subject: (i64, i64),
    pub kind: u16,
    pub flags: i32,
    pub args: Vec<Arg>,
}

type Effect = (u16, Vec<Arg>);

static VANISHED: Mutex<Option<HashSet<(i64, i64)>>> = Mutex::new(None);

struct Reader<'a> {
    bytes: &'a [u8],
    at: usize,
}

impl<'a> Reader<'a> {
    fn take(&mut self, n: usize) -> Option<&'a [u8]> {
        let end = self.at.checked_add(n).filter(|&end| end <= self.bytes.len())?;
        let slice = &self.bytes[self.at..end];
        self.at = end;
        Some(slice)
    }
    fn u8(&mut self) -> Option<u8> {
        Some(self.take(1)?[0])
    }
    fn u16(&mut self) -> Option<u16> {
        Some(u16::from_be_bytes(self.take(2)?.try_into().ok()?))
    }
    fn i32(&mut self) -> Option<i32> {
        Some(i32::from_be_bytes(self.take(4)?.try_into().ok()?))
    }
    fn i64(&mut self) -> Option<i64> {
        Some(i64::from_be_bytes(self.take(8)?.try_into().ok()?))
    }
    fn arg(&mut self) -> Option<Arg> {
        match self.u8()? {
            1 => Some(Arg::Long(self.i64()?)),
            2 => Some(Arg::Double(self.i64()? as u64)),
            3 => Some(Arg::Position(self.i32()?, self.i32()?, self.i32()?)),
            4 => {
                let len = self.u16()? as usize;
                if len > MAX_TEXT {
                    return None;
                }
                Some(Arg::Text(self.take(len)?.to_vec()))
            }
            _ => None,
        }
    }
}

/// Reads an envelope; None for anything the Java decoder would reject.
pub fn decode(bytes: &[u8]) -> Option<Envelope> {
    if bytes.len() > MAX_MESSAGE {
        return None;
    }
    let mut r = Reader { bytes, at: 0 };
    if r.take(4)? != b"CGAE" || r.u16()? != 1 {
        return None;
    }
    let kind = r.u16()?;
    let seq = r.i64()?;
    let subject = (r.i64()?, r.i64()?);
    let flags = r.i32()?;
    let count = r.u16()? as usize;
    if count > MAX_ARGS {
        return None;
    }
    let mut args = Vec::with_capacity(count);
    for _ in 0..count {
        args.push(r.arg()?);
    }
    if r.at != bytes.len() {
        return None;
    }
    Some(Envelope { seq, subject, kind, flags, args })
}

fn put_arg(out: &mut Vec<u8>, arg: &Arg) {
    match arg {
        Arg::Long(v) => {
            out.push(1);
            out.extend_from_slice(&v.to_be_bytes());
        }
        Arg::Double(bits) => {
            out.push(2);
            out.extend_from_slice(&bits.to_be_bytes());
        }
        Arg::Position(x, y, z) => {
            out.push(3);
            for v in [x, y, z] {
                out.extend_from_slice(&v.to_be_bytes());
            }
        }
        Arg::Text(bytes) => {
            let bytes = &bytes[..bytes.len().min(MAX_TEXT)];
            out.push(4);
            out.extend_from_slice(&(bytes.len() as u16).to_be_bytes());
            out.extend_from_slice(bytes);
        }
    }
}

/// Writes a decision; an empty reason means absent.
pub fn encode(seq: i64, verdict: u8, reason: &str, effects: &[Effect]) -> Vec<u8> {
    let mut out = Vec::with_capacity(64);
    out.extend_from_slice(b"CGAD");
    out.extend_from_slice(&1u16.to_be_bytes());
    out.push(verdict);
    out.extend_from_slice(&seq.to_be_bytes());
    let reason = &reason.as_bytes()[..reason.len().min(MAX_TEXT)];
    out.extend_from_slice(&(reason.len() as u16).to_be_bytes());
    out.extend_from_slice(reason);
    out.extend_from_slice(&(effects.len() as u16).to_be_bytes());
    for (kind, args) in effects {
        out.extend_from_slice(&kind.to_be_bytes());
        out.extend_from_slice(&(args.len() as u16).to_be_bytes());
        for arg in args {
            put_arg(&mut out, arg);
        }
    }
    out
}

pub fn malformed() -> Vec<u8> {
    encode(0, CANCEL, "gate.error.malformed_envelope", &[])
}

pub fn core_failure() -> Vec<u8> {
    encode(0, CANCEL, "gate.error.core_failure", &[])
}

pub fn process(bytes: &[u8]) -> Vec<u8> {
    match decode(bytes) {
        Some(envelope) => {
            let (verdict, reason, effects) = decide(&envelope);
            encode(envelope.seq, verdict, reason, &effects)
        }
        None => malformed(),
    }
}

fn long(args: &[Arg], i: usize) -> Option<i64> {
    match args.get(i) {
        Some(Arg::Long(v)) => Some(*v),
        _ => None,
    }
}

fn text(args: &[Arg], i: usize) -> Option<&[u8]> {
    match args.get(i) {
        Some(Arg::Text(v)) => Some(v),
        _ => None,
    }
}

fn str_arg(s: &str) -> Arg {
    Arg::Text(s.as_bytes().to_vec())
}

fn notice(key: &str) -> Effect {
    (NOTICE, vec![str_arg(key)])
}

fn lock_rule(flags: i32, bit: i32, what: &str) -> (u8, &'static str, Vec<Effect>) {
    if flags & bit == 0 {
        return (ALLOW, "", vec![]);
    }
    let (reason, key) = match what {
        "movement" => ("gate.locked.movement", "gate.notice.movement_locked"),
        "interaction" => ("gate.locked.interaction", "gate.notice.interaction_locked"),
        _ => ("gate.locked.chat", "gate.notice.chat_locked"),
    };
    (CANCEL, reason, vec![notice(key)])
}

/// Sets (Some) or flips (None) the subject's vanish state and returns the new state.
fn set_vanish(subject: (i64, i64), on: Option<bool>) -> bool {
    let mut guard = VANISHED.lock().unwrap_or_else(|e| e.into_inner());
    let set = guard.get_or_insert_with(HashSet::new);
    let on = on.unwrap_or(!set.contains(&subject));
    if on {
        set.insert(subject);
    } else {
        set.remove(&subject);
    }
    on
}

/// One rule per kind: (verdict, reason, effects).
pub fn decide(e: &Envelope) -> (u8, &'static str, Vec<Effect>) {
    const BAD: (u8, &str, Vec<Effect>) = (CANCEL, "gate.error.bad_arguments", Vec::new());
    let a = &e.args;
    match e.kind {
        HEARTBEAT => (ALLOW, "", vec![]),
        PLAYER_MOVE => lock_rule(e.flags, MOVEMENT_LOCKED, "movement"),
        BLOCK_BREAK => lock_rule(e.flags, INTERACTION_LOCKED, "interaction"),
        CHAT => lock_rule(e.flags, CHAT_LOCKED, "chat"),
        TELEMETRY_STATUS => {
            let key = if crate::telemetry::is_enabled() {
                "gate.notice.telemetry_enabled"
            } else {
                "gate.notice.telemetry_disabled"
            };
            (ALLOW, "", vec![notice(key)])
        }
        SET_VANISH | TOGGLE_VANISH => {
            let wanted = if e.kind == SET_VANISH {
                match long(a, 0) {
                    Some(v) => Some(v != 0),
                    None => return BAD,
                }
            } else {
                None
            };
            let kind = if set_vanish(e.subject, wanted) { VANISH_HIDE } else { VANISH_SHOW };
            (ALLOW, "", vec![(kind, vec![])])
        }
        SET_FREEZE => match long(a, 0) {
            None => BAD,
            Some(0) => (ALLOW, "", vec![(FREEZE_UNLOCK, vec![])]),
            Some(_) if e.flags & FREEZE_BYPASS != 0 => (DENY, "staff.freeze.bypass", vec![]),
            Some(_) => (ALLOW, "", vec![(FREEZE_LOCK, vec![])]),
        },
        MODE_SET => match long(a, 0) {
            None => BAD,
            Some(0) => (ALLOW, "", vec![(MODE_EXIT, vec![])]),
            Some(_) => match (long(a, 1), long(a, 2), long(a, 3)) {
                (Some(mode), Some(flight), Some(night)) => (
                    ALLOW,
                    "",
                    vec![
                        (MODE_SNAPSHOT, vec![]),
                        (MODE_ENTER, vec![Arg::Long(mode), Arg::Long(flight), Arg::Long(night)]),
                    ],
                ),
                _ => BAD,
            },
        },
        MODE_RESTORE => (ALLOW, "", vec![(MODE_RECOVER, vec![])]),
        ALERT_MINING => {
            if e.flags & ALERT_BYPASS != 0 {
                return (ALLOW, "", vec![]);
            }
            let (Some(time), Some(block), Some(player)) = (long(a, 0), text(a, 1), text(a, 2)) else {
                return BAD;
            };
            if block.ends_with(b"_ORE") || block == b"ANCIENT_DEBRIS" {
                let args = vec![str_arg("mining"), Arg::Text(player.to_vec()), Arg::Text(block.to_vec()), Arg::Long(time)];
                (ALLOW, "", vec![(ALERT, args)])
            } else {
                (ALLOW, "", vec![])
            }
        }
        ALERT_TPS => match (long(a, 0), long(a, 1)) {
            (Some(time), Some(rate)) if rate < TPS_ALERT_BELOW => {
                (ALLOW, "", vec![(ALERT, vec![str_arg("tps"), Arg::Long(rate), Arg::Long(time)])])
            }
            (Some(_), Some(_)) => (ALLOW, "", vec![]),
            _ => BAD,
        },
        _ => (CANCEL, "gate.error.unknown_kind", vec![]),
    }
}
