// Stand-in for the host platform (kd.bos): plain in-memory URLs: the domain comes from system property kd.domain.url (or env KD_DOMAIN_URL), default a loopback address.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        String url = System.getProperty("kd.domain.url", System.getenv("KD_DOMAIN_URL"));
        return url == null || url.isEmpty() ? "http://localhost:8080" : url;
    }
}
