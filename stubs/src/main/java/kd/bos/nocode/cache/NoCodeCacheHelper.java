// Stand-in for the platform's kd.bos.nocode.cache.NoCodeCacheHelper.
package kd.bos.nocode.cache;

public final class NoCodeCacheHelper {

    private NoCodeCacheHelper() {
    }

    public static String getCacheKey(String... parts) {
        return String.join("/", parts);
    }
}
