package com.talrifen.permission;

/**
 * Raised by the permission manager when the user denies a requested permission.
 */
public class TalrifenPermissionException extends Exception {
    public TalrifenPermissionException(String message) {
        super(message);
    }
}
