/*
 * Returns a list of NoticeEntity records on top of whatever ResponseEntity carries.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;
import java.util.ArrayList;
import java.util.List;

public class NoticeResponse extends ResponseEntity {
    private static final long serialVersionUID = 4550346788412366797L;
    /**
     * It is an empty ArrayList by default. setNoticeList keeps the passed reference, so setting
     * null makes getNoticeList return null.
     */
    private List<NoticeEntity> noticeList = new ArrayList<NoticeEntity>();

    public List<NoticeEntity> getNoticeList() {
        return noticeList;
    }

    public void setNoticeList(List<NoticeEntity> noticeList) {
        this.noticeList = noticeList;
    }
}
