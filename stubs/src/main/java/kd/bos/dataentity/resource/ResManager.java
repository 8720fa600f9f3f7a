// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: texts are not translated here.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String LoadKDString(String text, String key) {
        return text;
    }

    public static String LoadKDString(String text, String key, String project) {
        return text;
    }

    /** The text with each %s replaced by the next argument. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
