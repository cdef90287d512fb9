// Stand-in for the Paper API's org.bukkit.permissions.Permissible: only hasPermission(String).
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
