// JNI entry points of the native core (libzalvelio.so) for com.zalvelio.plugin.natives.NativeGate.
// The few JNI calls needed are made by hand through the JNIEnv function table (indices from the
// JNI specification). Every export runs its body under catch_unwind, so no panic crosses into the
// JVM: process answers a CANCEL "gate.error.core_failure" decision and the other methods throw
// java.lang.IllegalStateException.

mod gate;
mod telemetry;
mod yaml;
#[cfg(test)]
mod tests;

use std::ffi::c_void;
use std::os::raw::c_char;
use std::panic::{catch_unwind, AssertUnwindSafe};

/// JNIEnv*: a pointer to the pointer to the JNI function table.
type Env = *mut *const *const c_void;
/// Any Java reference (jclass, jstring, jbyteArray, ...).
type Obj = *mut c_void;

/// Handshake token returned by ping; it names the core (GateVersions.CORE_NAME).
pub const PING_TOKEN: &str = "ZalveLio core ready";
/// GateWire.VERSION.
const PROTOCOL_VERSION: i32 = 1;

// Function table indices (JNI specification, "Interface Function Table").
const FIND_CLASS: usize = 6;
const THROW_NEW: usize = 14;
const NEW_STRING: usize = 163;
const GET_STRING_LENGTH: usize = 164;
const GET_ARRAY_LENGTH: usize = 171;
const NEW_BYTE_ARRAY: usize = 176;
const GET_BYTE_ARRAY_REGION: usize = 200;
const SET_BYTE_ARRAY_REGION: usize = 208;
const GET_STRING_REGION: usize = 220;
const EXCEPTION_CHECK: usize = 228;

unsafe fn func(env: Env, index: usize) -> *const c_void {
    *(*env).add(index)
}

unsafe fn pending(env: Env) -> bool {
    let f: unsafe extern "system" fn(Env) -> u8 = std::mem::transmute(func(env, EXCEPTION_CHECK));
    f(env) != 0
}

/// Throws a new exception of the given class (binary name, NUL-terminated) unless one is pending.
unsafe fn throw(env: Env, class: &[u8], message: &str) {
    if pending(env) {
        return;
    }
    let find: unsafe extern "system" fn(Env, *const c_char) -> Obj = std::mem::transmute(func(env, FIND_CLASS));
    let cls = find(env, class.as_ptr() as *const c_char);
    if cls.is_null() {
        return;
    }
    // ThrowNew takes modified UTF-8; keep the message plain ASCII so it is valid either way.
    let mut text: Vec<u8> = message.chars().map(|c| if c.is_ascii() && c != '\0' { c as u8 } else { b'?' }).collect();
    text.push(0);
    let throw_new: unsafe extern "system" fn(Env, Obj, *const c_char) -> i32 = std::mem::transmute(func(env, THROW_NEW));
    throw_new(env, cls, text.as_ptr() as *const c_char);
}

/// Reads a Java string through its UTF-16 units; None for a Java null.
unsafe fn get_string(env: Env, s: Obj) -> Option<String> {
    if s.is_null() {
        return None;
    }
    let len: unsafe extern "system" fn(Env, Obj) -> i32 = std::mem::transmute(func(env, GET_STRING_LENGTH));
    let n = len(env, s).max(0);
    let mut units = vec![0u16; n as usize];
    let region: unsafe extern "system" fn(Env, Obj, i32, i32, *mut u16) = std::mem::transmute(func(env, GET_STRING_REGION));
    region(env, s, 0, n, units.as_mut_ptr());
    Some(String::from_utf16_lossy(&units))
}

unsafe fn text(env: Env, s: Obj) -> String {
    get_string(env, s).unwrap_or_default()
}

unsafe fn new_string(env: Env, s: &str) -> Obj {
    let units: Vec<u16> = s.encode_utf16().collect();
    let f: unsafe extern "system" fn(Env, *const u16, i32) -> Obj = std::mem::transmute(func(env, NEW_STRING));
    f(env, units.as_ptr(), units.len() as i32)
}

/// Copies a Java byte[]; None for null or when it is longer than `limit` (nothing is copied then).
unsafe fn get_bytes(env: Env, array: Obj, limit: usize) -> Option<Vec<u8>> {
    if array.is_null() {
        return None;
    }
    let len: unsafe extern "system" fn(Env, Obj) -> i32 = std::mem::transmute(func(env, GET_ARRAY_LENGTH));
    let n = len(env, array).max(0) as usize;
    if n > limit {
        return None;
    }
    let mut bytes = vec![0u8; n];
    let region: unsafe extern "system" fn(Env, Obj, i32, i32, *mut u8) = std::mem::transmute(func(env, GET_BYTE_ARRAY_REGION));
    region(env, array, 0, n as i32, bytes.as_mut_ptr());
    if pending(env) { None } else { Some(bytes) }
}

unsafe fn new_bytes(env: Env, bytes: &[u8]) -> Obj {
    let new: unsafe extern "system" fn(Env, i32) -> Obj = std::mem::transmute(func(env, NEW_BYTE_ARRAY));
    let array = new(env, bytes.len() as i32);
    if array.is_null() {
        return array;
    }
    let set: unsafe extern "system" fn(Env, Obj, i32, i32, *const u8) = std::mem::transmute(func(env, SET_BYTE_ARRAY_REGION));
    set(env, array, 0, bytes.len() as i32, bytes.as_ptr());
    array
}

/// Runs `body`; a panic becomes an IllegalStateException and the `fallback` value.
unsafe fn guard<T>(env: Env, fallback: T, body: impl FnOnce() -> T) -> T {
    match catch_unwind(AssertUnwindSafe(body)) {
        Ok(value) => value,
        Err(_) => {
            throw(env, b"java/lang/IllegalStateException\0", "ZalveLio core failure");
            fallback
        }
    }
}

unsafe fn string_or_null(env: Env, value: Option<String>) -> Obj {
    match value {
        Some(s) => new_string(env, &s),
        None => std::ptr::null_mut(),
    }
}

#[no_mangle]
pub unsafe extern "system" fn Java_com_zalvelio_plugin_natives_NativeGate_ping(env: Env, _cls: Obj) -> Obj {
    guard(env, std::ptr::null_mut(), || new_string(env, PING_TOKEN))
}

#[no_mangle]
pub unsafe extern "system" fn Java_com_zalvelio_plugin_natives_NativeGate_protocolVersion(_env: Env, _cls: Obj) -> i32 {
    PROTOCOL_VERSION
}

#[no_mangle]
pub unsafe extern "system" fn Java_com_zalvelio_plugin_natives_NativeGate_configureTelemetry(
    env: Env, _cls: Obj, enabled: u8, sample_rate: i32, endpoint: Obj, api_key: Obj, server_id: Obj,
    debug: u8, plugin_name: Obj, online_mode: u8, branding: Obj, bundle: u8, config_yaml: Obj,
) {
    guard(env, (), || {
        telemetry::configure(telemetry::Settings {
            enabled: enabled != 0,
            rate: sample_rate,
            endpoint: text(env, endpoint),
            api_key: text(env, api_key),
            server_id: text(env, server_id),
            debug: debug != 0,
            plugin: text(env, plugin_name),
            online_mode: online_mode != 0,
            branding: text(env, branding),
            bundle: bundle != 0,
            config: text(env, config_yaml),
        })
    })
}

#[no_mangle]
pub unsafe extern "system" fn Java_com_zalvelio_plugin_natives_NativeGate_updateTelemetrySample(env: Env, _cls: Obj, players: i32) {
    guard(env, (), || telemetry::sample(players))
}

#[no_mangle]
pub unsafe extern "system" fn Java_com_zalvelio_plugin_natives_NativeGate_reportPluginTelemetry(
    env: Env, _cls: Obj, platform: Obj, rpg_loaded: u8, towns_loaded: u8, rpg_plugin: Obj,
) {
    guard(env, (), || {
        telemetry::report_plugins(get_string(env, platform), rpg_loaded != 0, towns_loaded != 0, get_string(env, rpg_plugin))
    })
}

#[no_mangle]
pub unsafe extern "system" fn Java_com_zalvelio_plugin_natives_NativeGate_pollTelemetryNotice(env: Env, _cls: Obj) -> Obj {
    guard(env, std::ptr::null_mut(), || string_or_null(env, telemetry::poll_notice()))
}

#[no_mangle]
pub unsafe extern "system" fn Java_com_zalvelio_plugin_natives_NativeGate_getTelemetryStatus(env: Env, _cls: Obj) -> Obj {
    guard(env, std::ptr::null_mut(), || new_string(env, &telemetry::status()))
}

#[no_mangle]
pub unsafe extern "system" fn Java_com_zalvelio_plugin_natives_NativeGate_validateTelemetry(env: Env, _cls: Obj) -> Obj {
    guard(env, std::ptr::null_mut(), || new_string(env, &telemetry::validate()))
}

#[no_mangle]
pub unsafe extern "system" fn Java_com_zalvelio_plugin_natives_NativeGate_shutdownTelemetry(env: Env, _cls: Obj) {
    guard(env, (), telemetry::shutdown)
}

#[no_mangle]
pub unsafe extern "system" fn Java_com_zalvelio_plugin_natives_NativeGate_process(env: Env, _cls: Obj, envelope: Obj) -> Obj {
    let answer = catch_unwind(AssertUnwindSafe(|| match get_bytes(env, envelope, gate::MAX_MESSAGE) {
        Some(bytes) => gate::process(&bytes),
        None => gate::malformed(),
    }))
    .unwrap_or_else(|_| gate::core_failure());
    if pending(env) {
        return std::ptr::null_mut();
    }
    new_bytes(env, &answer)
}

#[no_mangle]
pub unsafe extern "system" fn Java_com_zalvelio_plugin_natives_NativeGate_mergeYaml(env: Env, _cls: Obj, base: Obj, overlay: Obj) -> Obj {
    guard(env, std::ptr::null_mut(), || match yaml::merge_yaml(&text(env, base), &text(env, overlay)) {
        Ok(merged) => new_string(env, &merged),
        Err(message) => {
            throw(env, b"java/lang/IllegalArgumentException\0", &message);
            std::ptr::null_mut()
        }
    })
}
