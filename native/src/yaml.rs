// YAML merge for NativeGate.mergeYaml: the overlay document is laid over the base document. The
// overlay's values win, keys only in the base are kept, and nested mappings merge the same way.
// The result is written with yaml_rust's emitter, which quotes strings that would otherwise read
// back as numbers, booleans or null, and writes empty strings as "".

use yaml_rust::{Yaml, YamlEmitter, YamlLoader};

/// The first document of `text`, or None when it is empty (no document, or a bare null).
fn load(text: &str, which: &str) -> Result<Option<Yaml>, String> {
    let docs = YamlLoader::load_from_str(text).map_err(|e| format!("{which} YAML is unreadable: {e}"))?;
    Ok(docs.into_iter().next().filter(|doc| !matches!(doc, Yaml::Null)))
}

fn merge(base: Yaml, overlay: Yaml) -> Yaml {
    match (base, overlay) {
        (Yaml::Hash(mut merged), Yaml::Hash(overlay)) => {
            for (key, value) in overlay {
                match merged.get_mut(&key) {
                    // Assigning in place keeps the base's key order.
                    Some(slot) => *slot = merge(std::mem::replace(slot, Yaml::Null), value),
                    None => {
                        merged.insert(key, value);
                    }
                }
            }
            Yaml::Hash(merged)
        }
        (_, overlay) => overlay,
    }
}

/// Merges `overlay` over `base`; an empty overlay returns `base` as given.
pub fn merge_yaml(base: &str, overlay: &str) -> Result<String, String> {
    let base_doc = load(base, "base")?;
    let merged = match (base_doc, load(overlay, "overlay")?) {
        (_, None) => return Ok(base.to_string()),
        (None, Some(overlay)) => overlay,
        (Some(base), Some(overlay)) => merge(base, overlay),
    };
    let mut out = String::new();
    YamlEmitter::new(&mut out).dump(&merged).map_err(|e| format!("cannot write the merged YAML: {e}"))?;
    out.push('\n');
    Ok(out)
}
