/*
 * Holds one group member's ids, name, mobile number, role and profile picture. userId and
 * userInGroupId are separate fields, each set on its own.
 */
package com.nortedor.nortedor_prod.model;

public class GroupMember {
    private String userId;
    private String userInGroupId;
    private String name;
    private String mobileNo;
    private String role;
    private String profilePic;

    /**
     * Getters return whatever was last set, or null; no field is validated.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserInGroupId() {
        return userInGroupId;
    }

    public void setUserInGroupId(String userInGroupId) {
        this.userInGroupId = userInGroupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }
}
