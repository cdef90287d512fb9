// Stand-in for the Paper API's org.bukkit.inventory.ItemStack: a material with a name and lore.
// Like Bukkit's, it is not Serializable itself; serialize()/deserialize(Map) give the map form
// that BukkitObjectOutputStream and BukkitObjectInputStream carry.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds only a material, a display name and lore, with no amount or other meta as Bukkit's stack
 * has, so equals, hashCode and serialize ignore the stack size.
 */
public class ItemStack {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final Material type;
    private Component name;
    private List<Component> lore;

    public ItemStack(Material type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    public Material getType() {
        return type;
    }

    /** A copy of this item's meta; changes show only after setItemMeta. */
    public ItemMeta getItemMeta() {
        Meta meta = new Meta();
        meta.displayName(name);
        meta.lore(lore);
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        name = meta == null ? null : meta.displayName();
        lore = meta == null ? null : meta.lore();
        return true;
    }

    /**
     * Name and lore go at the top level of the map as legacy section-coded strings, whereas Bukkit
     * nests the item meta under a single meta entry.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (name != null) {
            map.put("name", LEGACY.serialize(name));
        }
        if (lore != null) {
            map.put("lore", new ArrayList<>(lore.stream().map(LEGACY::serialize).toList()));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        ItemStack item = new ItemStack(Material.valueOf((String) args.get("type")));
        Object name = args.get("name");
        item.name = name == null ? null : LEGACY.deserialize((String) name);
        Object lore = args.get("lore");
        item.lore = lore == null ? null
            : ((List<String>) lore).stream().map(line -> (Component) LEGACY.deserialize(line)).toList();
        return item;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack o && type == o.type && Objects.equals(name, o.name)
            && Objects.equals(lore, o.lore);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, lore);
    }

    /** The meta a stack hands out: plain state, copied in and out. */
    private static final class Meta implements ItemMeta {
        private Component name;
        private List<Component> lore;

        @Override
        public Component displayName() {
            return name;
        }

        @Override
        public void displayName(Component displayName) {
            name = displayName;
        }

        @Override
        public List<Component> lore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void lore(List<? extends Component> lines) {
            lore = lines == null ? null : List.copyOf(lines);
        }
    }
}
