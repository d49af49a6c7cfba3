/*
 * Enums shared with the server for results, room and live-task states, play and fee types,
 * watermark kind and position, billing and booleans.
 */
package com.renravia.cameralive.service.model.server.base;

/**
 * 服务端常量：只有序号在网络上传输，所以枚举的顺序就是协议
 */
public class Const {
    // 服务结果
    public enum ServiceResult {
        /**
         * Succed comes first, so a result of 0 means success; the -1 default in ResponseEntity
         * falls outside these ordinals.
         */
        Succed, Error, DataNotFound, NoLogin, LoginOffline, Busy, PricePackageTimeout, RoomIsNoPublic, HardEncoderNotFound
    }

    // 直播间状态
    public enum RoomStatus {
        Wait, Live, Vod
    }

    // 播放类型
    public enum PlayType {
        Live, Vod
    }

    // 资费方式
    public enum TryFlag {
        Try, Public
    }

    // 直播任务状态
    public enum LiveTaskState {
        Start, Streaming, End
    }

    // 水印类型
    public enum WatermarkType {
        Image, Text
    }

    // 水印位置
    public enum WatermarkPosition {
        LeftTop, LeftBottom, RightTop, RightBottom
    }

    // 计费方式
    public enum LiveBillType {
        Pack, Plane
    }

    /**
     * False then True gives the ordinals 0 and 1.
     */
    public enum ServerBoolean {
        False, True
    }
}
