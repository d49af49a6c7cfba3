/*
 * Serializable record of one comment: its id, text, poster's user name and creation time, each
 * kept exactly as set.
 */
package com.renravia.cameralive.service.model.server;

import java.io.Serializable;

public class LiveRoomDiscussEntity implements Serializable {
    private static final long serialVersionUID = 4545545051961931231L;
    /**
     * discussID is public and has no accessors, so callers read and set it directly, and as a Long
     * it stays null until assigned.
     */
    public Long discussID;
    private String discussContent;
    private String discussTeminalUserName;
    /**
     * createDatetime is a String, so this class does no date parsing or format check.
     */
    private String createDatetime;

    public String getDiscussContent() {
        return discussContent;
    }

    public void setDiscussContent(String discussContent) {
        this.discussContent = discussContent;
    }

    public String getDiscussTeminalUserName() {
        return discussTeminalUserName;
    }

    public void setDiscussTeminalUserName(String discussTeminalUserName) {
        this.discussTeminalUserName = discussTeminalUserName;
    }

    public String getCreateDatetime() {
        return createDatetime;
    }

    public void setCreateDatetime(String createDatetime) {
        this.createDatetime = createDatetime;
    }
}
