/*
 * Serializable role record: the constructor sets all four fields, no method changes them
 * afterwards, and toString prints them in a fixed order.
 */
package com.lordalia.ysdk.model;

import java.io.Serializable;

/**
 * 游戏角色信息, 作为Intent的extra广播
 */
public class GameAccount implements Serializable {
    private String roleId;
    private String roleName;
    private String serverId;
    private int roleLevel;

    public GameAccount(String roleId, String roleName, String serverId, int roleLevel) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.serverId = serverId;
        this.roleLevel = roleLevel;
    }

    @Override
    public String toString() {
        // SdkHelperTest compares broadcast extras through this text, so changing the format
        // changes what that test compares.
        return "GameAccount{roleId=" + roleId + ", roleName=" + roleName + ", serverId=" + serverId
                + ", roleLevel=" + roleLevel + "}";
    }
}
