// Stand-in for the host platform (kd.bos): plain in-memory URLs: the domain comes from the setting kd.domain.url (a system property).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.url");
    }
}
