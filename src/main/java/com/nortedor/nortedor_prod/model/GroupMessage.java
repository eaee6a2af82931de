/*
 * Holds one posted message: ids, poster name and picture URL, group name, subtitle, text, creation
 * date, read flag and attached files. It is Serializable, and its field types (String, Date,
 * boolean, ArrayList and File) are all serializable themselves. A filled instance can therefore be
 * written and read back whole, including its attachment list, as long as that list is non-null or
 * null.
 */
package com.nortedor.nortedor_prod.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class GroupMessage implements Serializable {
    private String messageId;
    private String posterId;
    private String posterName;
    private String profilePicUrl;
    private String groupName;
    private String subTitle;
    private String messageDescription;
    private Date createdDate;
    /**
     * False until setRead(true) is called, since a boolean field starts false.
     */
    private boolean read;
    /**
     * Null until setAttachments is called; no empty list is made by default.
     */
    private ArrayList<File> attachments;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getPosterId() {
        return posterId;
    }

    public void setPosterId(String posterId) {
        this.posterId = posterId;
    }

    public String getPosterName() {
        return posterName;
    }

    public void setPosterName(String posterName) {
        this.posterName = posterName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getMessageDescription() {
        return messageDescription;
    }

    public void setMessageDescription(String messageDescription) {
        this.messageDescription = messageDescription;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show up in this message.
     */
    public ArrayList<File> getAttachments() {
        return attachments;
    }

    /**
     * Stores the given list itself, so later changes made through the caller's reference show up
     * here too.
     */
    public void setAttachments(ArrayList<File> attachments) {
        this.attachments = attachments;
    }
}
