/*
 * Holds an immutable menu description whose compact constructors fill in defaults: null slot and
 * lore lists become empty lists, and a blank material becomes STONE. safeSize turns any requested
 * size into a size a chest can show.
 */
package com.zalvelio.plugin.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A menu described in the core's wire shape: an id, a title, an inventory size and the slots
 * to fill.
 */
public record GateMenu(String id, String title, int size, List<Slot> slots) {

    /** The smallest inventory a chest GUI is allowed. */
    public static final int MIN_SIZE = 9;

    /** The largest inventory a chest can actually show. */
    public static final int MAX_SIZE = 54;

    /**
     * A null id or title throws NullPointerException whose message names the field; size is not
     * checked here and is only corrected by safeSize.
     */
    public GateMenu {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        // The copy keeps later changes to the caller's list out of the record; List.copyOf throws
        // on a null slot inside the list.
        slots = List.copyOf(slots == null ? List.of() : slots);
    }

    /**
     * One clickable item.
     *
     * <p>{@code material} is a material name kept as a string; a missing or blank one becomes
     * {@code STONE}. A missing name becomes empty and a missing lore an empty list.</p>
     */
    public record Slot(int index, String material, String name, List<String> lore) {

        public Slot {
            material = material == null || material.isBlank() ? "STONE" : material;
            name = name == null ? "" : name;
            lore = List.copyOf(lore == null ? new ArrayList<>() : lore);
        }
    }

    /**
     * The inventory size a chest actually gets: clamped to {@link #MIN_SIZE}..{@link #MAX_SIZE}
     * and rounded down to a whole number of nine-slot rows.
     */
    public int safeSize() {
        // Worked values: 30 stays 30, then 30 % 9 = 3 gives 27; 100 clamps to 54, which is six
        // full rows; 0 or any negative number clamps to 9.
        var clamped = Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
        return clamped - (clamped % MIN_SIZE);
    }
}
