// Stand-in for the host platform (kd.bos): plain in-memory early-warning message.
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnMessageInfo {
    private String contentUrl;

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
}
