/*
 * Holds process-wide static configuration and shared state: the server and storage base URLs, the
 * endpoint URLs built from the server base, the signed-in user, a drawer listener and a contact
 * list. Any class can read or reassign these fields.
 */
package com.nortedor.nortedor_prod.utilities;

import com.nortedor.nortedor_prod.listener.DrawerListener;
import com.nortedor.nortedor_prod.model.Contact;
import com.nortedor.nortedor_prod.model.UserInfo;

import java.util.ArrayList;

public class ApiConstants {
    /**
     * Can be overridden through the system property "baseUrl". It is read once, when the class
     * initializes.
     */
    public static String baseUrl = System.getProperty("baseUrl", "https://ssl.messaging.example/api/");
    /**
     * The bucket name the app hands to TransferUtility.
     */
    public static String bucketName = "example-bucket";
    /**
     * Can be overridden through the system property "s3BucketUrl" in the same way as baseUrl.
     */
    public static String s3BucketUrl = System.getProperty("s3BucketUrl", "https://s3.ap-south-1.amazonaws.com/example-bucket/");
    /**
     * Starts null. It holds a value only after some caller assigns it.
     */
    public static UserInfo currentUser;
    public static DrawerListener drawerListener;
    /**
     * 180 × 1000 = 180000 ms, which is three minutes.
     */
    public static long sessionTimeoutMs = 180 * 1000;
    public static String companyId = "5b1fb7736151b0742a000001";

    /**
     * Each URL is the base plus a "v1/..." path, joined once at class initialization. Reassigning
     * baseUrl afterwards does not change these values.
     */
    public static String signInUrl = baseUrl + "v1/SignIn",
            getUserGroupListUrl = baseUrl + "v1/GetUserGroupList",
            createGroupUrl = baseUrl + "v1/CreateGroup",
            getMessageListUrl = baseUrl + "v1/GetMessageList",
            getGroupMessageListUrl = baseUrl + "v1/GetGroupMessageList",
            postMessageUrl = baseUrl + "v1/PostMessage",
            deleteMessageUrl = baseUrl + "v1/DeleteMessage",
            updateUserProfileUrl = baseUrl + "v1/UpdateUserProfile",
            companyPreferenceUrl = baseUrl + "v1/companyPreference",
            joinGroupUrl = baseUrl + "v1/JoinGroup",
            getGroupMemberListUrl = baseUrl + "v1/GetGroupMemberList",
            sendOtpUrl = baseUrl + "v1/SendOTP",
            getMessageReadStatusUrl = baseUrl + "v1/GetMessageReadStatus",
            updateMessageReadStatusUrl = baseUrl + "v1/UpdateMessageReadStatus",
            deleteGroupUrl = baseUrl + "v1/DeleteGroup",
            editGroupUrl = baseUrl + "v1/EditGroup",
            addUserIntoGroupUrl = baseUrl + "v1/AddUserIntoGroup",
            editMemberMobileNoUrl = baseUrl + "v1/EditMemberMobileNo",
            editMemberRoleUrl = baseUrl + "v1/EditMemberRole",
            deleteMemberFromGroupUrl = baseUrl + "v1/DeleteMemberFromGroup";

    /**
     * A shared mutable list that starts empty. All callers see the same instance.
     */
    public static ArrayList<Contact> contacts = new ArrayList<>();
}
