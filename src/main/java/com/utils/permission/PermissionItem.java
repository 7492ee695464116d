/*
 * Serializable so a List of these can ride in the intent extra that PermissionActivity reads; both
 * fields are read directly.
 */
package com.utils.permission;

import java.io.Serializable;

/**
 * One permission to ask for: the platform name and the text shown to the user.
 */
public class PermissionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String Permission;
    public String PermissionName;

    public PermissionItem(String permission, String permissionName) {
        this.Permission = permission;
        this.PermissionName = permissionName;
    }
}
