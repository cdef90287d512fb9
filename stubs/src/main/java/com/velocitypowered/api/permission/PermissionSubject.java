// Stand-in for the Velocity API's PermissionSubject: something that holds permissions.
package com.velocitypowered.api.permission;

public interface PermissionSubject {

    boolean hasPermission(String permission);
}
