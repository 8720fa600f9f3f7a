// Stand-in for the platform's kd.bos.url.UrlService: addresses of the platform's attachments and images.
package kd.bos.url;

public final class UrlService {

    /** The platform's address (system property standin.url). */
    private static final String DOMAIN = System.getProperty("standin.url", "http://localhost:8080/ierp");

    private UrlService() {
    }

    public static String getAttachmentPrefixUrl() {
        return DOMAIN + "/attachment/download.do?path=";
    }

    public static String getImageFullUrl(String path) {
        return DOMAIN + "/image/" + path;
    }

    public static String getCheckAuthImageUrl(String path) {
        return DOMAIN + "/image/download.do?path=" + path + "&checkAuth=true";
    }

    public static String getAttachmentFullUrl(String path) {
        return getAttachmentPrefixUrl() + path;
    }
}
