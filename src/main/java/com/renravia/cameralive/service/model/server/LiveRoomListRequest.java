/*
 * Holds a page number, a page size and an int type over RequestEntity; all three are primitives
 * that read 0 until set.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.RequestEntity;

public class LiveRoomListRequest extends RequestEntity {
    private static final long serialVersionUID = 4521598660742694689L;
    private int pagenum;
    private int pagesize;
    /**
     * type is a plain int code, and no set of allowed values is defined or enforced here.
     */
    private int type;

    public int getPagenum() {
        return pagenum;
    }

    public void setPagenum(int pagenum) {
        this.pagenum = pagenum;
    }

    public int getPagesize() {
        return pagesize;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
