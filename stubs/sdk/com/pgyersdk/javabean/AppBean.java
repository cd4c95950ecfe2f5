// Stand-in for the Pgyer update-check SDK (not served by any registry): an available update.
package com.pgyersdk.javabean;

public class AppBean {
    private String downloadURL;
    private String releaseNote;

    public String getDownloadURL() {
        return downloadURL;
    }

    public String getReleaseNote() {
        return releaseNote;
    }
}
