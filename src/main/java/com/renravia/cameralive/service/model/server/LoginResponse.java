/*
 * Returns a validcode, an int sysVersion, an agent name and an int agentNameDisplay over
 * ResponseEntity, and declares the nested SysVersion enum.
 */
package com.renravia.cameralive.service.model.server;

import com.renravia.cameralive.service.model.server.base.ResponseEntity;

public class LoginResponse extends ResponseEntity {
    private static final long serialVersionUID = 3167275638275747714L;
    private String validcode;
    /**
     * Kept as a raw int; nothing here converts it to SysVersion or checks that it lies between 0
     * and 2.
     */
    private int sysVersion;
    private String agentName;
    private int agentNameDisplay;

    public String getValidcode() {
        return validcode;
    }

    public void setValidcode(String validcode) {
        this.validcode = validcode;
    }

    public int getSysVersion() {
        return sysVersion;
    }

    public void setSysVersion(int sysVersion) {
        this.sysVersion = sysVersion;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public int getAgentNameDisplay() {
        return agentNameDisplay;
    }

    public void setAgentNameDisplay(int agentNameDisplay) {
        this.agentNameDisplay = agentNameDisplay;
    }

    // 系统版本，按服务端 sysVersion 的序号取值
    public enum SysVersion {
        /**
         * Declaration order sets the ordinals 0, 1 and 2, so sysVersion 1 maps to Professional;
         * reordering or inserting a constant shifts every mapping after it.
         */
        Standard, Professional, Enterprise
    }
}
