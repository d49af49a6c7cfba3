/*
 * Maps a service code to the URL its request is sent to.
 */
package com.renravia.cameralive.service;

/**
 * 业务服务器接口地址
 */
public interface IServerAPI {
    String getApiUrl(String serviceCode);
}
