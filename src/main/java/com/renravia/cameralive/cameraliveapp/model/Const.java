/*
 * Holds shared enums; LoginState lists three states: NoLogin, Login and Offline.
 */
package com.renravia.cameralive.cameraliveapp.model;

public class Const {
    public enum LoginState {
        NoLogin,
        Login,
        Offline
    }
}
