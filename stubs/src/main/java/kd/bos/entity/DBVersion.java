// Stand-in for the platform's kd.bos.entity.DBVersion: the version stamp metadata is saved with.
package kd.bos.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DBVersion {

    private DBVersion() {
    }

    /** The stand-in stamps metadata with the time it is saved. */
    public static String getVer() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
