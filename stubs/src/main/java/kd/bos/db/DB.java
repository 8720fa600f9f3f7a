// Stand-in for the platform's kd.bos.db.DB.
package kd.bos.db;

import standin.Store;

public final class DB {

    private DB() {
    }

    /** A new id, unique in the process (the store's key sequence). */
    public static long genGlobalLongId() {
        return Store.newId("global");
    }
}
