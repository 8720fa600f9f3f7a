// Stand-in for the platform's kd.bos.id.ID: generated ids.
package kd.bos.id;

import java.util.UUID;

import standin.Store;

public final class ID {

    private ID() {
    }

    public static String genStringId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static long genLongId() {
        return Store.newId("global");
    }
}
