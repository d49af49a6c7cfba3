/*
 * Serializable record of one notice with a primitive long id, a title and content, each behind a
 * plain accessor pair.
 */
package com.renravia.cameralive.service.model.server;

import java.io.Serializable;

public class NoticeEntity implements Serializable {
    private static final long serialVersionUID = 1847965117233160335L;
    /**
     * As a primitive, noticeID reads 0 when never set rather than null.
     */
    private long noticeID;
    private String title;
    private String content;

    public long getNoticeID() {
        return noticeID;
    }

    public void setNoticeID(long noticeID) {
        this.noticeID = noticeID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
