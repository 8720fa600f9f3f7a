// Stand-in for the platform's kd.bos.id.ID: new long ids, from the store's sequence.
package kd.bos.id;

import standin.Store;

public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return Store.newId();
    }
}
