/*
 * Holds one group's id, name, logo URL and the role string. The class does no checks, and every
 * getter returns null until its setter has run.
 */
package com.nortedor.nortedor_prod.model;

public class GroupItem {
    private String groupId;
    private String groupName;
    private String groupLogoUrl;
    private String role;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupLogoUrl() {
        return groupLogoUrl;
    }

    public void setGroupLogoUrl(String groupLogoUrl) {
        this.groupLogoUrl = groupLogoUrl;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
