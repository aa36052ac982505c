/*
 * Lazily creates one SharedPrefsStore on the first call and returns it to all callers as the
 * shared StateStore.
 */
package com.dorribex.lib.model;

import com.dorribex.lib.db.SharedPrefsStore;
import com.dorribex.lib.db.StateStore;

public class StorageHolder {

    private static StateStore STORAGE;

    public static StateStore getStorage() {
        if (STORAGE == null) STORAGE = new SharedPrefsStore();
        return STORAGE;
    }
}
