/*
 * Drives the group list screen under Robolectric against a stub server. The tests cover an admin
 * creating a group with a picked logo, and an admin refreshing, renaming and deleting a group.
 * They also cover a member who cannot create groups but can pick one to post in, and the failure
 * paths when the server is unreachable or the device is offline. Each test opens the screen
 * through start, steers it by clicking views and filling dialogs, and polls with Host.waitFor
 * until the list binds the expected row. ApiConstants.currentUser and
 * ApiConstants.getUserGroupListUrl are statics shared across tests, so setUp resets the user and
 * the URL test restores the URL.
 */
package com.nortedor.nortedor_prod.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nortedor.nortedor_prod.Host;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.model.GroupItem;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.JsonParser;
import com.nortedor.nortedor_prod.utilities.MediaResultHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /**
     * Runs before every test: the stub server comes first so requests have somewhere to go. The
     * user is reset to u1 because the member test replaces the static currentUser, and that value
     * would otherwise carry into later tests.
     */
    @Before
    public void setUp() throws Exception {
        Host.server();
        ApiConstants.currentUser = new JsonParser().parseUserInfo("{\"userId\":\"u1\"}");
    }

    @Test
    public void adminCreatesGroupWithLogo() throws Exception {
        // false opens the plain list, not the pick-a-group-to-post mode that the member test opens
        // with true.
        Activity group = start(false);
        View create = group.findViewById(R.id.llCreateGroup);
        // The create entry only turns visible for a user allowed to create (the member test sees
        // it stay GONE), so the click waits for that.
        Host.waitFor(() -> create.getVisibility() == View.VISIBLE);
        create.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A nanoTime suffix keeps the name from matching a group left on the server by an earlier
        // run.
        String name = unique("Team ");
        ((TextView) dialog.findViewById(R.id.etCreateGroupName)).setText(name);
        // Tapping the logo starts a picker for a result, which pick then answers with a PNG as if
        // the user had chosen it.
        dialog.findViewById(R.id.ivCreateGroupLogo).performClick();
        pick(group, MediaResultHandler.REQUEST_PICK_IMAGE, "logo.png");
        dialog.findViewById(R.id.btnCreateGroupSave).performClick();
        RecyclerView list = group.findViewById(R.id.rv_groupList);
        // Saving goes to the server and back, so the test polls until a bound row carries the new
        // name.
        Host.waitFor(() -> row(list, name) != null);
        row(list, name).performClick();
        Intent open = Host.nextIntent();
        assertEquals(GroupMessageList.class.getName(), open.getComponent().getClassName());
        assertEquals("admin", open.getStringExtra("role"));
        // Fetching the logo URL handed to GroupMessageList and getting status 200 shows the
        // uploaded logo is really served.
        assertEquals(200, get(open.getStringExtra("groupLogoUrl")));
    }

    @Test
    public void adminRefreshesRenamesAndDeletesGroup() throws Exception {
        // Two distinct names, so the rename check cannot pass on the old row.
        String name = unique("Old "), renamed = unique("New ");
        Activity group = start(false);
        RecyclerView list = group.findViewById(R.id.rv_groupList);
        // Waiting for General first ensures the initial load has finished, so the group created
        // next can only appear through the swipe refresh.
        Host.waitFor(() -> row(list, "General") != null);
        Host.call("CreateGroup", "u1", "groupName", name);
        swipe(group.findViewById(R.id.srlGroupLayout));
        Host.waitFor(() -> row(list, name) != null);
        row(list, name).findViewById(R.id.ivEditGroup).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etCreateGroupName)).setText(renamed);
        dialog.findViewById(R.id.btnCreateGroupSave).performClick();
        Host.waitFor(() -> row(list, renamed) != null);
        row(list, renamed).findViewById(R.id.ivDeleteGroup).performClick();
        // Delete asks for confirmation first; only the yes button sends it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmationYes).performClick();
        // Passes once no bound row carries the renamed text, which row reports by returning null.
        Host.waitFor(() -> row(list, renamed) == null);
    }

    @Test
    public void memberCannotCreateAndPicksWhereHeMayPost() throws Exception {
        // id starts null and is filled from the server's list, the only place the test learns the
        // new group's id.
        String club = unique("Club "), mobile = unique("8"), id = null;
        Host.call("CreateGroup", "u1", "groupName", club);
        for (GroupItem item : new JsonParser().parseGroupList(Host.call("GetUserGroupList", "u1"))) {
            if (item.getGroupName().equals(club)) id = item.getGroupId();
        }
        // The new number becomes incharge of the new club and only a member of g1, which gives
        // this user exactly two groups.
        Host.call("AddUserIntoGroup", "u1", "groupId", id, "role", "incharge", "mobile", mobile);
        Host.call("AddUserIntoGroup", "u1", "groupId", "g1", "role", "member", "mobile", mobile);
        // Signing in with that number makes the screen run as this non-admin user.
        ApiConstants.currentUser = new JsonParser().parseUserInfo(Host.call("SignIn", "", "mobileno", mobile));
        Activity group = start(false);
        RecyclerView list = group.findViewById(R.id.rv_groupList);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, group.findViewById(R.id.llCreateGroup).getVisibility());
        // In select mode only one of the two groups is listed: the club where the user is
        // incharge, not General where he is only a member.
        RecyclerView select = start(true).findViewById(R.id.rv_groupList);
        Host.waitFor(() -> select.getAdapter().getItemCount() == 1);
        row(select, club).performClick();
        Intent add = Host.nextIntent();
        assertEquals(AddMessage.class.getName(), add.getComponent().getClassName());
        // The picked group's id is handed to AddMessage under the extra key the screen writes.
        assertEquals(id, add.getStringExtra("gropuId"));
    }

    @Test
    public void unreachableServerToastsAndOfflineAlertsLeavingNoLoader() throws Exception {
        String url = ApiConstants.getUserGroupListUrl;
        // Points the list request at an address that cannot connect; the finally block restores it
        // because the static would otherwise break every later test.
        ApiConstants.getUserGroupListUrl = Host.unreachable();
        try {
            Group group = (Group) start(false);
            Host.waitFor(() -> ShadowToast.getLatestToast() != null);
            // The failure must both show a toast and leave the loading dialog closed.
            assertFalse(group.loadingDialog.isShowing());
        } finally {
            ApiConstants.getUserGroupListUrl = url;
        }
        // With the device offline, the screen shows the network alert instead of calling the
        // server, again leaving no loader.
        Host.offline();
        Group group = (Group) start(false);
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("No internet connection. Check your network and try again."));
        assertFalse(group.loadingDialog.isShowing());
    }

    /**
     * select goes into the isComingToAddMessage extra, which switches the screen between listing
     * and picking a group to post in.
     */
    private static Activity start(boolean select) throws Exception {
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), Group.class)
                .putExtra("isComingToAddMessage", select));
    }

    /**
     * For example, "Team " becomes "Team 123456789" when nanoTime returns 123456789.
     */
    static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /** Answers the app's picker with a file. */
    static void pick(Activity activity, int requestCode, String fileName) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        File file = new File(activity.getCacheDir(), fileName);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(file));
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The row showing text, as the list binds it. */
    static View row(RecyclerView list, String text) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            if (Host.texts(row.itemView).contains(text)) return row.itemView;
        }
        return null;
    }

    static void swipe(SwipeRefreshLayout layout) throws Exception {
        // setRefreshing does not call the listener, so the stored listener is read by reflection
        // and invoked, running the same refresh a pull would without faking a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Returns only the HTTP status code of a plain GET; the body is not read.
     */
    static int get(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().code();
    }
}
