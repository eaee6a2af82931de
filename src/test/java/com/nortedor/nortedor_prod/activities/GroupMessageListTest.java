/*
 * Robolectric tests of a group's message screen and of posting through AddMessage, run against the
 * shared stub server. Each test prepares the app as GroupTest does and opens GroupMessageList with
 * the extras built by intent(role). It then waits through Host for the server's answers.
 */
package com.nortedor.nortedor_prod.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nortedor.nortedor_prod.Host;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.model.ActivityResultInfo;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.MediaResultHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.nortedor.nortedor_prod.Host.call;
import static com.nortedor.nortedor_prod.activities.GroupTest.row;
import static com.nortedor.nortedor_prod.activities.GroupTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GroupMessageList and AddMessage. */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageListTest {

    @Before
    public void setUp() throws Exception {
        new GroupTest().setUp();
    }

    @Test
    public void adminReadsRefreshesOpensMembers() throws Exception {
        String first = unique("A "), second = unique("B ");
        // Posted as u1 before the screen opens, so this text must come from the first load.
        call("PostMessage", "u1", "groupid", "g1", "subTitle", "s", "description", first);
        Activity messages = Host.start(intent("admin"));
        RecyclerView list = messages.findViewById(R.id.rv_messageList);
        Host.waitFor(() -> row(list, first) != null);
        assertEquals(View.VISIBLE, messages.findViewById(R.id.ivPostMessage).getVisibility());
        // This post reaches the server after the list loaded, so only the swipe refresh can bring
        // it in.
        call("PostMessage", "u1", "groupid", "g1", "subTitle", "s", "description", second);
        GroupTest.swipe(messages.findViewById(R.id.srlGroupMessageLayout));
        Host.waitFor(() -> row(list, second) != null);
        // Admins see the members row, and its click must start JoinMemberAtGroupActivity for the
        // same group id.
        assertEquals(View.VISIBLE, messages.findViewById(R.id.llCreateGroup).getVisibility());
        Host.click(messages, R.id.rlAddGroup);
        Intent members = Host.nextIntent();
        assertEquals(JoinMemberAtGroupActivity.class.getName(), members.getComponent().getClassName());
        assertEquals("g1", members.getStringExtra("groupId"));
    }

    @Test
    public void inchargePostsButHasNoMembers() throws Exception {
        // A mixed-case role string; the screen must still allow posting but hide the members row.
        Activity messages = Host.start(intent("InCharge"));
        // Waits for the latest dialog to close before checking the views.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.ivPostMessage).getVisibility());
        assertEquals(View.GONE, messages.findViewById(R.id.llCreateGroup).getVisibility());
    }

    @Test
    public void unreachableServerToasts() throws Exception {
        String url = ApiConstants.getGroupMessageListUrl;
        // Points only the message-list URL at a closed port. finally restores it, since the field
        // is static and would otherwise reach later tests.
        ApiConstants.getGroupMessageListUrl = Host.unreachable();
        try {
            Host.start(intent("admin"));
            // Passes on any toast; its text is not checked.
            Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        } finally {
            ApiConstants.getGroupMessageListUrl = url;
        }
    }

    @Test
    public void postReachesGroupAndHome() throws Exception {
        RecyclerView group = Host.start(intent("admin")).findViewById(R.id.rv_messageList);
        // The group's list and the home list both stay open, so the post must show up in each.
        Activity main = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Host.click(main, R.id.ivPostMessage);
        RecyclerView groups = Host.next().findViewById(R.id.rv_groupList);
        Host.waitFor(() -> row(groups, "General") != null);
        row(groups, "General").performClick();
        AddMessage add = (AddMessage) Host.next();
        String text = unique("Notice ");
        Host.type(add, R.id.edtDescription, text);
        Host.click(add, R.id.btnPostMessage);
        // A description without a subject must raise a dialog with this message.
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please enter subject."));
        Host.type(add, R.id.edtSubject, "Subject");
        ShadowActivity shadow = shadowOf(add);
        // a photo the media store cannot take, a video with no file behind it: neither is added
        Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);
        // The camera result carries an 8x8 bitmap in the data extra, the way an image-capture
        // intent returns a thumbnail.
        Host.click(add, R.id.btnCaptureImage);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Host.click(add, R.id.btnPickVideo);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nowhere/1")));
        assertEquals(0, add.files.size());
        // Swaps in the working media store; the same two requests must now add two entries.
        Host.mediaStore();
        Host.click(add, R.id.btnCaptureImage);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Host.click(add, R.id.btnPickVideo);
        GroupTest.pick(add, MediaResultHandler.REQUEST_PICK_VIDEO, "clip.mp4");
        assertEquals(2, ((RecyclerView) add.findViewById(R.id.rvPostFiles)).getAdapter().getItemCount());
        Host.click(add, R.id.btnPostMessage);
        RecyclerView home = main.findViewById(R.id.rv_messageList);
        Host.waitFor(() -> row(group, text) != null && row(home, text) != null);
        for (ActivityResultInfo file : add.files) {
            // Each attachment must have reached the bucket: a GET of its bucket URL answers 200.
            assertEquals(200, GroupTest.get(ApiConstants.s3BucketUrl + file.getFileName()));
        }
    }

    /** The device's media store with its storage full. */
    public static class FullMediaStore extends Host.MediaStoreProvider {
        public Uri insert(Uri uri, ContentValues values) {
            // A null URI from insert is how the store signals it could not take the image.
            return null;
        }
    }

    /** As GroupListAdapter opens it. */
    static Intent intent(String role) {
        // g1 is the group the tests post to, and General is its name as the group picker shows it.
        return new Intent(RuntimeEnvironment.getApplication(), GroupMessageList.class).putExtra("groupName", "General")
                .putExtra("gropuId", "g1").putExtra("role", role);
    }
}
