// Stand-in for the platform's kd.bos.dataentity.utils.Uuid8: short random ids.
package kd.bos.dataentity.utils;

import java.util.UUID;

public final class Uuid8 {

    private Uuid8() {
    }

    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
