// Unit tests for the rules that are awkward to reach from Java: decoder limits, the sample
// credit, endpoint parsing and YAML typing of merged values.

use crate::gate::{decode, process, Arg};
use crate::telemetry::{parse_url, take_credit};
use crate::yaml::merge_yaml;

fn envelope(kind: u16, flags: i32, args: &[u8], count: u16) -> Vec<u8> {
    let mut b = b"CGAE".to_vec();
    b.extend_from_slice(&1u16.to_be_bytes());
    b.extend_from_slice(&kind.to_be_bytes());
    b.extend_from_slice(&42i64.to_be_bytes());
    b.extend_from_slice(&[7u8; 16]);
    b.extend_from_slice(&flags.to_be_bytes());
    b.extend_from_slice(&count.to_be_bytes());
    b.extend_from_slice(args);
    b
}

fn malformed() -> Vec<u8> {
    process(b"nope")
}

#[test]
fn decoder_limits() {
    let text = |n: usize| {
        let mut a = vec![4u8];
        a.extend_from_slice(&(n as u16).to_be_bytes());
        a.extend(std::iter::repeat(b'x').take(n));
        a
    };
    let ok = decode(&envelope(0, 0, &text(4096), 1)).expect("4096-byte text decodes");
    assert_eq!(ok.args, vec![Arg::Text(vec![b'x'; 4096])]);
    assert_eq!(process(&envelope(0, 0, &text(4097), 1)), malformed());
    let longs: Vec<u8> = (0..65).flat_map(|_| [1u8, 0, 0, 0, 0, 0, 0, 0, 0]).collect();
    assert!(decode(&envelope(0, 0, &longs[..64 * 9], 64)).is_some());
    assert!(decode(&envelope(0, 0, &longs, 65)).is_none());
    let mut trailing = envelope(0, 0, &[], 0);
    trailing.push(0);
    assert!(decode(&trailing).is_none());
    assert!(decode(&envelope(0, 0, &[9], 1)).is_none());
    assert!(decode(&envelope(0, 0, &[1, 0, 0], 1)).is_none());
    let mut big = envelope(0, 0, &[], 0);
    big.resize(64 * 1024 + 1, 0);
    assert_eq!(process(&big), malformed());
}

#[test]
fn malformed_is_cancel_with_seq_zero() {
    let d = malformed();
    assert_eq!(&d[..7], b"CGAD\0\x01\x01");
    assert_eq!(&d[7..15], &[0u8; 8]);
    assert_eq!(&d[17..17 + 29], b"gate.error.malformed_envelope");
}

#[test]
fn credit_is_deterministic() {
    let sends = |rate: i32| {
        let mut credit = 0;
        (0..10).filter(|_| take_credit(&mut credit, rate)).count()
    };
    assert_eq!((sends(100), sends(50), sends(0), sends(30)), (10, 5, 0, 3));
}

#[test]
fn endpoints() {
    assert_eq!(parse_url("http://127.0.0.1:8080/v1/report").unwrap(),
        ("127.0.0.1".into(), 8080, "127.0.0.1:8080".into(), "/v1/report".into()));
    assert_eq!(parse_url("http://example.org").unwrap().1, 80);
    assert_eq!(parse_url("http://[::1]:81/x").unwrap().0, "::1");
    assert!(parse_url("https://example.org/").unwrap_err().contains("https"));
    for bad in ["", "ftp://x/", "http://", "http://a b/", "http://h:99999/"] {
        assert!(parse_url(bad).is_err(), "{bad}");
    }
}

#[test]
fn yaml_keeps_types() {
    let merged = merge_yaml("a: 1\nb: {c: 2}\ns: \"\"\nv: \"1.0\"\nt: 'true'", "b: {d: 3}\nn: '42'").unwrap();
    for line in ["a: 1", "  c: 2", "  d: 3", "s: \"\"", "v: \"1.0\"", "t: \"true\"", "n: \"42\""] {
        assert!(merged.lines().any(|l| l == line), "{line} missing in {merged}");
    }
    assert_eq!(merge_yaml("a: 1 # kept\n", "# nothing\n").unwrap(), "a: 1 # kept\n");
    assert!(merge_yaml("a: [1", "").is_err());
    assert!(merge_yaml("a: 1", "b: {").is_err());
}
