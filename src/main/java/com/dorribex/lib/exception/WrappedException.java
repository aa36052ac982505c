/*
 * Checked exception that holds another Throwable as its cause; LogoutManager.clearSession declares
 * it.
 */
package com.dorribex.lib.exception;

public class WrappedException extends Exception {
    public WrappedException(Throwable t) {
        super(t);
    }
}
