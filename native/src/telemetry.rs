// Telemetry: keeps the settings NativeGate.configureTelemetry gives, turns the sample-rate share of
// player-count samples into JSON reports (a running credit decides which, so it is deterministic)
// and POSTs them over plain HTTP/1.1 from one long-lived worker thread fed by a channel. Results
// become counters, a status text and a capped queue of "INFO/WARN/DEBUG ..." notices for Java to
// poll. The api key only ever goes into the Authorization header.

use std::collections::VecDeque;
use std::io::{Read, Write};
use std::net::{TcpStream, ToSocketAddrs};
use std::sync::atomic::{AtomicBool, Ordering};
use std::sync::mpsc::{channel, Receiver, Sender};
use std::sync::{Arc, Mutex, MutexGuard};
use std::time::Duration;

const TIMEOUT: Duration = Duration::from_secs(5);
const MAX_NOTICES: usize = 64;

pub struct Settings {
    pub enabled: bool,
    pub rate: i32,
    pub endpoint: String,
    pub api_key: String,
    pub server_id: String,
    pub debug: bool,
    pub plugin: String,
    pub online_mode: bool,
    pub branding: String,
    pub bundle: bool,
    pub config: String,
}

struct Plugins {
    platform: Option<String>,
    rpg_loaded: bool,
    towns_loaded: bool,
    rpg_plugin: Option<String>,
}

struct State {
    s: Settings,
    shutdown: bool,
    players: i32,
    credit: i32,
    sent: u64,
    failed: u64,
    last_error: String,
    plugins: Option<Plugins>,
    notices: VecDeque<String>,
}

impl State {
    fn note(&mut self, notice: String) {
        if self.notices.len() >= MAX_NOTICES {
            self.notices.pop_front();
        }
        self.notices.push_back(notice);
    }
    fn debug(&mut self, message: String) {
        if self.s.debug {
            self.note(format!("DEBUG {message}"));
        }
    }
    fn fail(&mut self, error: String) {
        self.failed += 1;
        self.note(format!("WARN telemetry report failed: {error}"));
        self.last_error = error;
    }
    fn active(&self) -> bool {
        self.s.enabled && !self.shutdown
    }
}

static STATE: Mutex<State> = Mutex::new(State {
    s: Settings {
        enabled: false,
        rate: 0,
        endpoint: String::new(),
        api_key: String::new(),
        server_id: String::new(),
        debug: false,
        plugin: String::new(),
        online_mode: false,
        branding: String::new(),
        bundle: false,
        config: String::new(),
    },
    shutdown: false,
    players: 0,
    credit: 0,
    sent: 0,
    failed: 0,
    last_error: String::new(),
    plugins: None,
    notices: VecDeque::new(),
});

struct Job {
    endpoint: String,
    api_key: String,
    body: String,
}

struct Worker {
    jobs: Sender<Job>,
    stop: Arc<AtomicBool>,
    done: Receiver<()>,
}

static WORKER: Mutex<Option<Worker>> = Mutex::new(None);

fn lock<T>(m: &Mutex<T>) -> MutexGuard<'_, T> {
    m.lock().unwrap_or_else(|e| e.into_inner())
}

pub fn is_enabled() -> bool {
    lock(&STATE).active()
}

pub fn configure(settings: Settings) {
    let mut t = lock(&STATE);
    let notice = if settings.enabled {
        format!("INFO telemetry enabled, endpoint {}, sample rate {}%", one_line(&settings.endpoint), settings.rate)
    } else {
        "INFO telemetry disabled".to_string()
    };
    t.s = settings;
    t.shutdown = false;
    t.credit = 0;
    t.note(notice);
}

/// Adds `rate` (clamped to 0..=100) to the credit; true when a report is due.
pub fn take_credit(credit: &mut i32, rate: i32) -> bool {
    *credit += rate.clamp(0, 100);
    if *credit >= 100 {
        *credit -= 100;
        true
    } else {
        false
    }
}

pub fn sample(players: i32) {
    let job = {
        let mut t = lock(&STATE);
        t.players = players;
        let rate = t.s.rate;
        if !t.active() || !take_credit(&mut t.credit, rate) {
            return;
        }
        t.debug(format!("telemetry report queued (players {players})"));
        Job { endpoint: t.s.endpoint.clone(), api_key: t.s.api_key.clone(), body: report_json(&t, false) }
    };
    if let Err(error) = submit(job) {
        lock(&STATE).fail(error);
    }
}

pub fn report_plugins(platform: Option<String>, rpg_loaded: bool, towns_loaded: bool, rpg_plugin: Option<String>) {
    lock(&STATE).plugins = Some(Plugins { platform, rpg_loaded, towns_loaded, rpg_plugin });
}

pub fn poll_notice() -> Option<String> {
    lock(&STATE).notices.pop_front()
}

fn one_line(s: &str) -> String {
    s.replace(['\r', '\n'], " ")
}

pub fn status() -> String {
    let t = lock(&STATE);
    let state = if t.shutdown { "shutdown" } else if t.s.enabled { "enabled" } else { "disabled" };
    format!(
        "state={state}\nendpoint={}\nserver_id={}\nsample_rate={}\nplayers={}\nreports_sent={}\nreports_failed={}\nlast_error={}",
        one_line(&t.s.endpoint),
        one_line(&t.s.server_id),
        t.s.rate,
        t.players,
        t.sent,
        t.failed,
        one_line(&t.last_error)
    )
}

/// Checks the settings and, when they hold, sends one report on this thread.
pub fn validate() -> String {
    let checked = {
        let t = lock(&STATE);
        if let Err(e) = parse_url(&t.s.endpoint) {
            Err(e)
        } else if t.s.api_key.trim().is_empty() {
            Err("api key is empty".to_string())
        } else if t.s.server_id.trim().is_empty() {
            Err("server id is empty".to_string())
        } else if !(0..=100).contains(&t.s.rate) {
            Err("sample rate is not between 0 and 100".to_string())
        } else {
            Ok(Job { endpoint: t.s.endpoint.clone(), api_key: t.s.api_key.clone(), body: report_json(&t, true) })
        }
    };
    let result = checked.and_then(|job| post(&job).map(|_| "ok".to_string()));
    format!("{}\nvalidation={}", status(), one_line(&result.unwrap_or_else(|e| e)))
}

pub fn shutdown() {
    let worker = lock(&WORKER).take();
    if let Some(w) = worker {
        // Queued reports are dropped; the one in flight ends within its socket timeouts.
        w.stop.store(true, Ordering::SeqCst);
        drop(w.jobs);
        let _ = w.done.recv_timeout(TIMEOUT * 2);
    }
    let mut t = lock(&STATE);
    t.shutdown = true;
    let notice = format!("INFO telemetry shut down (reports sent {}, failed {})", t.sent, t.failed);
    t.note(notice);
}

fn submit(job: Job) -> Result<(), String> {
    let mut worker = lock(&WORKER);
    let job = match worker.as_ref() {
        Some(w) => match w.jobs.send(job) {
            Ok(()) => return Ok(()),
            Err(back) => back.0,
        },
        None => job,
    };
    let w = spawn()?;
    w.jobs.send(job).map_err(|_| "telemetry worker is gone".to_string())?;
    *worker = Some(w);
    Ok(())
}

fn spawn() -> Result<Worker, String> {
    let (jobs, inbox) = channel::<Job>();
    let (done_tx, done) = channel();
    let stop = Arc::new(AtomicBool::new(false));
    let flag = stop.clone();
    std::thread::Builder::new()
        .name("zalvelio-telemetry".into())
        .spawn(move || {
            for job in inbox {
                if flag.load(Ordering::SeqCst) {
                    continue;
                }
                let result = std::panic::catch_unwind(|| post(&job)).unwrap_or_else(|_| Err("internal error".into()));
                let mut t = lock(&STATE);
                match result {
                    Ok(code) => {
                        t.sent += 1;
                        t.debug(format!("telemetry report sent (HTTP {code})"));
                    }
                    Err(error) => t.fail(error),
                }
            }
            let _ = done_tx.send(());
        })
        .map_err(|e| format!("cannot start the telemetry worker: {e}"))?;
    Ok(Worker { jobs, stop, done })
}

fn json_str(out: &mut String, s: &str) {
    out.push('"');
    for c in s.chars() {
        match c {
            '"' => out.push_str("\\\""),
            '\\' => out.push_str("\\\\"),
            '\n' => out.push_str("\\n"),
            '\r' => out.push_str("\\r"),
            '\t' => out.push_str("\\t"),
            c if (c as u32) < 0x20 => out.push_str(&format!("\\u{:04x}", c as u32)),
            c => out.push(c),
        }
    }
    out.push('"');
}

fn json_opt(out: &mut String, s: &Option<String>) {
    match s {
        Some(s) => json_str(out, s),
        None => out.push_str("null"),
    }
}

fn report_json(t: &State, validation: bool) -> String {
    let mut o = String::from("{\"server_id\":");
    json_str(&mut o, &t.s.server_id);
    o.push_str(",\"plugin\":");
    json_str(&mut o, &t.s.plugin);
    o.push_str(&format!(",\"online_mode\":{},\"branding\":", t.s.online_mode));
    json_str(&mut o, &t.s.branding);
    o.push_str(&format!(",\"players\":{},\"plugins\":", t.players));
    match &t.plugins {
        Some(p) => {
            o.push_str("{\"platform\":");
            json_opt(&mut o, &p.platform);
            o.push_str(&format!(",\"rpg_loaded\":{},\"towns_loaded\":{},\"rpg_plugin\":", p.rpg_loaded, p.towns_loaded));
            json_opt(&mut o, &p.rpg_plugin);
            o.push('}');
        }
        None => o.push_str("null"),
    }
    if t.s.bundle {
        o.push_str(",\"config\":");
        json_str(&mut o, &t.s.config);
    }
    if validation {
        o.push_str(",\"validation\":true");
    }
    o.push('}');
    o
}

/// Splits http://host[:port][/path] into (host, port, host header, path).
pub fn parse_url(url: &str) -> Result<(String, u16, String, String), String> {
    let url = url.trim();
    if url.len() >= 8 && url[..8].eq_ignore_ascii_case("https://") {
        return Err("https endpoints are not supported, use http://".into());
    }
    let rest = match url.get(..7) {
        Some(scheme) if scheme.eq_ignore_ascii_case("http://") => &url[7..],
        _ => return Err("endpoint is not an http URL".into()),
    };
    let rest = rest.split('#').next().unwrap_or("");
    let (authority, path) = match rest.find('/') {
        Some(i) => (&rest[..i], &rest[i..]),
        None => (rest, "/"),
    };
    let (host, port) = match authority.rsplit_once(':') {
        Some((h, p)) if !h.is_empty() && !p.contains(']') => (h, p.parse::<u16>().map_err(|_| format!("bad port in endpoint: {p}"))?),
        _ => (authority, 80),
    };
    let host = host.trim_start_matches('[').trim_end_matches(']');
    let bad = |s: &str| s.chars().any(|c| c.is_whitespace() || c.is_control());
    if host.is_empty() || authority.contains('@') || bad(authority) || bad(path) {
        return Err("endpoint is not an http URL".into());
    }
    Ok((host.to_string(), port, authority.to_string(), path.to_string()))
}

/// POSTs the job; Ok(status) for a 2xx answer.
fn post(job: &Job) -> Result<u16, String> {
    let (host, port, authority, path) = parse_url(&job.endpoint)?;
    if job.api_key.contains(['\r', '\n']) {
        return Err("api key contains a line break".into());
    }
    let mut error = format!("cannot resolve {host}");
    let addrs = (host.as_str(), port).to_socket_addrs().map_err(|e| format!("cannot resolve {host}: {e}"))?;
    let mut stream = None;
    for addr in addrs {
        match TcpStream::connect_timeout(&addr, TIMEOUT) {
            Ok(s) => {
                stream = Some(s);
                break;
            }
            Err(e) => error = format!("connection to {addr} failed: {e}"),
        }
    }
    let mut s = stream.ok_or(error)?;
    let io = |e: std::io::Error| format!("talking to {authority} failed: {e}");
    s.set_read_timeout(Some(TIMEOUT)).map_err(io)?;
    s.set_write_timeout(Some(TIMEOUT)).map_err(io)?;
    let head = format!(
        "POST {path} HTTP/1.1\r\nHost: {authority}\r\nAuthorization: Bearer {}\r\nContent-Type: application/json\r\nContent-Length: {}\r\nUser-Agent: ZalveLio-core\r\nConnection: close\r\n\r\n",
        job.api_key,
        job.body.len()
    );
    s.write_all(head.as_bytes()).and_then(|_| s.write_all(job.body.as_bytes())).map_err(io)?;
    let mut answer = Vec::new();
    let mut chunk = [0u8; 512];
    while !answer.windows(2).any(|w| w == b"\r\n") && answer.len() < 8192 {
        let n = s.read(&mut chunk).map_err(io)?;
        if n == 0 {
            break;
        }
        answer.extend_from_slice(&chunk[..n]);
    }
    let line = String::from_utf8_lossy(&answer);
    let code = line
        .split_whitespace()
        .nth(1)
        .filter(|_| line.starts_with("HTTP/"))
        .and_then(|c| c.parse::<u16>().ok())
        .ok_or_else(|| format!("{authority} sent no HTTP status line"))?;
    if (200..300).contains(&code) {
        Ok(code)
    } else {
        Err(format!("endpoint answered {code}"))
    }
}
