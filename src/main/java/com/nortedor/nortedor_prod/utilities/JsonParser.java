/*
 * Each method takes one response body and builds fresh model objects. The private text and
 * bucketUrl helpers give every string field a non-null value, so callers never see null strings
 * from here. Lists are built element by element, so a malformed element ends parsing there and the
 * elements read before it are still returned.
 */
package com.nortedor.nortedor_prod.utilities;

import com.nortedor.nortedor_prod.model.GroupItem;
import com.nortedor.nortedor_prod.model.GroupMember;
import com.nortedor.nortedor_prod.model.GroupMessage;
import com.nortedor.nortedor_prod.model.MemberType;
import com.nortedor.nortedor_prod.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the server's answers into the model classes. A body that is not the expected JSON gives
 * an empty result (empty list, false, or a user with empty fields) instead of an exception.
 * Image fields arrive as bucket file names; logo and picture URLs are built on s3BucketUrl.
 */
public class JsonParser {

    /**
     * The server's date format, in UTC.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * All three fields start as "", so a body that fails to parse still gives a usable user; the
     * image path becomes a full bucket URL, or stays "" when the server sends none.
     */
    public UserInfo parseUserInfo(String response) {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId("");
        userInfo.setUserName("");
        userInfo.setImagePath("");
        try {
            JSONObject root = new JSONObject(response);
            userInfo.setUserId(text(root, "userId"));
            userInfo.setUserName(text(root, "userName"));
            userInfo.setImagePath(bucketUrl(text(root, "imagePath")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    /**
     * The highest role the user has over all the groups: "admin", else "incharge", else "member".
     */
    public String parseUserRole(String response) {
        // Starts at the lowest role and only rises; the first admin group ends the search at once,
        // and a missing groups array leaves "member". Roles are compared lower-cased, so [member,
        // InCharge, member] gives "incharge".
        String role = "member";
        try {
            JSONArray groups = new JSONObject(response).optJSONArray("groups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                String groupRole = text(groups.getJSONObject(i), "role").toLowerCase(Locale.US);
                if (groupRole.equals("admin")) {
                    return "admin";
                } else if (groupRole.equals("incharge")) {
                    role = "incharge";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return role;
    }

    /**
     * False both when the flag is absent and when the body is not a JSON object.
     */
    public boolean shouldLoadContacts(String response) {
        try {
            return new JSONObject(response).optBoolean("loadContacts", false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same rule as shouldLoadContacts: only an explicit true grants group creation.
     */
    public boolean parseCanCreateGroup(String response) {
        try {
            return new JSONObject(response).optBoolean("canCreateGroup", false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public ArrayList<GroupMessage> parseMessageList(String response) {
        ArrayList<GroupMessage> messages = new ArrayList<>();
        // A new formatter per call, set to UTC so the literal Z in the server's dates is read as
        // UTC rather than the device's zone; nothing is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            JSONArray items = new JSONObject(response).optJSONArray("messages");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                GroupMessage message = new GroupMessage();
                message.setMessageId(text(item, "messageId"));
                message.setPosterId(text(item, "posterId"));
                message.setPosterName(text(item, "posterName"));
                message.setProfilePicUrl(bucketUrl(text(item, "posterImage")));
                message.setGroupName(text(item, "groupName"));
                message.setSubTitle(text(item, "subTitle"));
                message.setMessageDescription(text(item, "description"));
                message.setRead(item.optBoolean("read", false));
                try {
                    // A missing createdDate becomes "", which fails to parse like any malformed
                    // date and leaves the date null, so readers of the created date must allow
                    // null.
                    message.setCreatedDate(dateFormat.parse(text(item, "createdDate")));
                } catch (ParseException e) {
                    message.setCreatedDate(null);
                }
                // each attachment is the file's name in the bucket
                ArrayList<File> attachments = new ArrayList<>();
                JSONArray files = item.optJSONArray("attachments");
                for (int j = 0; files != null && j < files.length(); j++) {
                    // A relative File holding only the name, not a path on the device; nothing
                    // here checks that it exists.
                    attachments.add(new File(files.optString(j, "")));
                }
                message.setAttachments(attachments);
                messages.add(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messages;
    }

    public ArrayList<GroupItem> parseGroupList(String response) {
        ArrayList<GroupItem> groupItems = new ArrayList<>();
        try {
            JSONArray groups = new JSONObject(response).optJSONArray("groups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                // getJSONObject throws for an element that is not an object, which ends the whole
                // loop in the catch below and keeps the groups read so far.
                JSONObject group = groups.getJSONObject(i);
                GroupItem groupItem = new GroupItem();
                groupItem.setGroupId(text(group, "groupId"));
                groupItem.setGroupName(text(group, "groupName"));
                groupItem.setGroupLogoUrl(bucketUrl(text(group, "groupLogo")));
                // The role is kept as sent, case included; only parseUserRole lower-cases it.
                groupItem.setRole(text(group, "role"));
                groupItems.add(groupItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groupItems;
    }

    public ArrayList<GroupMember> parseGroupMembers(String response) {
        ArrayList<GroupMember> members = new ArrayList<>();
        try {
            JSONArray items = new JSONObject(response).optJSONArray("members");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                GroupMember member = new GroupMember();
                member.setUserId(text(item, "userId"));
                member.setUserInGroupId(text(item, "userInGroupId"));
                member.setName(text(item, "name"));
                member.setMobileNo(text(item, "mobileNo"));
                member.setRole(text(item, "role"));
                // a bucket file name: the member list adds s3BucketUrl itself
                member.setProfilePic(text(item, "profilePic"));
                members.add(member);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return members;
    }

    /**
     * Reads the asset memberType.json: an array of {"type": ...}.
     */
    public ArrayList<MemberType> parseMemberTypes(String json) {
        ArrayList<MemberType> memberTypes = new ArrayList<>();
        try {
            // The top level here is an array, not an object as in the server bodies; an element
            // without type gives a MemberType whose type is "".
            JSONArray items = new JSONArray(json);
            for (int i = 0; i < items.length(); i++) {
                MemberType memberType = new MemberType();
                memberType.setType(text(items.getJSONObject(i), "type"));
                memberTypes.add(memberType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return memberTypes;
    }

    /**
     * The field's text, or "" when it is missing or null.
     */
    private String text(JSONObject object, String name) {
        // isNull is true for a missing key and for an explicit JSON null alike, so both give "";
        // any other value comes back as optString's text form, e.g. a number 5 as "5".
        if (object.isNull(name)) return "";
        return object.optString(name, "");
    }

    private String bucketUrl(String fileName) {
        // An empty name stays empty instead of becoming the bare bucket URL; otherwise the name is
        // appended as is, e.g. "a.jpg" becomes s3BucketUrl + "a.jpg".
        if (fileName.length() == 0) return "";
        return ApiConstants.s3BucketUrl + fileName;
    }
}
