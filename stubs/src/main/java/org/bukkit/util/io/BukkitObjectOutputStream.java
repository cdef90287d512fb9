// Stand-in for the Paper API's org.bukkit.util.io.BukkitObjectOutputStream: an object stream that
// writes each ItemStack as its serialize() map.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        return obj instanceof ItemStack item ? new Wrapper(new HashMap<>(item.serialize())) : obj;
    }

    /** The serialized form of an ItemStack. */
    record Wrapper(HashMap<String, Object> map) implements Serializable {
    }
}
