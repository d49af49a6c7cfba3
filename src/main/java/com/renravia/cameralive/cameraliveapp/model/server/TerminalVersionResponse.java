/*
 * Version reply read by AppApplication.checkVersion. versionCode is compared with the installed
 * code, versionName goes into the dialog title and description into its body. downloadUrl is
 * opened with ACTION_VIEW.
 */
package com.renravia.cameralive.cameraliveapp.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class TerminalVersionResponse extends ResponseEntity {
    private static final long serialVersionUID = -1248053657588413345L;
    /**
     * Left at 0 when unset, which never exceeds a positive installed versionCode, so no dialog
     * appears.
     */
    private int versionCode;
    private String versionName;
    private String downloadUrl;
    private String description;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
