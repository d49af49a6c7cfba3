/*
 * Holds one watermark record: an id, a modify time, a room id, three int codes, four size and
 * position values kept as Strings, and a content String. It implements Serializable directly with
 * a fixed serialVersionUID, so serialized copies keep matching this class after compatible edits.
 * Only the private fields have accessors.
 */
package com.renravia.cameralive.service.model.server;

import java.io.Serializable;

public class AppWatermark implements Serializable {
    private static final long serialVersionUID = -3720958657989204912L;
    /**
     * id and modifyDatetime are public and have no getters or setters, so callers read and assign
     * them directly as fields.
     */
    public long id;
    public String modifyDatetime;
    private long roomId;
    private int type;
    private int position;
    private int status;
    /**
     * Width, height and both coordinates are Strings with no number parsing or range check here,
     * so any text is kept as given and must be parsed by whoever uses it.
     */
    private String width;
    private String height;
    private String xcoordinate;
    private String ycoordinate;
    private String content;

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getXcoordinate() {
        return xcoordinate;
    }

    public void setXcoordinate(String xcoordinate) {
        this.xcoordinate = xcoordinate;
    }

    public String getYcoordinate() {
        return ycoordinate;
    }

    public void setYcoordinate(String ycoordinate) {
        this.ycoordinate = ycoordinate;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
