/*
 * Keeps a skin's download link and its state on this device. Only downloaded and localPath can be
 * changed through this class; downloadUrl has no setter.
 */
package com.lormevio.accounting.data;

/**
 * A skin from the server's skin list, with where it is kept on this device.
 */
public class SkinDetailData {

    private String downloadUrl;
    private boolean downloaded;
    private String localPath;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
