// Stand-in for the platform's kd.bos.dataentity.privacy.PrivacyCenterUtils: no field is encrypted or desensitised here.
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class PrivacyCenterUtils {

    private PrivacyCenterUtils() {
    }

    public static boolean isEncryptField(IDataEntityProperty property) {
        return false;
    }

    public static boolean isDesensitizeField(IDataEntityProperty property, String lang, String scene) {
        return false;
    }
}
