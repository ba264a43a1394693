package com.talrifen;

/**
 * A failed update: the sync or a download could not be completed.
 */
public class TalrifenUpdateException extends Exception {
    public TalrifenUpdateException(Throwable cause) {
        super(cause);
    }
}
