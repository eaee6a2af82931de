/*
 * Tests the group members screen, reached from GroupMessageList's members button as admin u1 of
 * General (g1), against the stub server. It covers adding members one by one or from contacts,
 * editing a member's mobile and role, deleting after a confirmation, recycled rows, a role form
 * that is detached and reattached, and destroying the screen before the list arrives. open fills
 * the fields a and list, which row, position, menu, submit and text all read, so open must run
 * before them in each test. server both seeds General with members and returns the server's stored
 * member list, so tests check what reached the server and not only what the screen shows.
 */
package com.nortedor.nortedor_prod.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortedor.nortedor_prod.Host;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.fragment.AddMembersFragment;
import com.nortedor.nortedor_prod.fragment.AddOneByOneFragment;
import com.nortedor.nortedor_prod.model.Contact;
import com.nortedor.nortedor_prod.model.UserInfo;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 2000dp-tall screen keeps every member row laid out as a child of the list, which row needs
 * because it scans only getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class JoinMemberAtGroupActivityTest {
    /**
     * The members screen opened by open; null until then.
     */
    private Activity a;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Host.server();
    }

    @Test
    public void showsTheGroupAndItsMembers() throws Exception {
        // After open the window shows the group's initial, its name, both section headings and the
        // admin's entry.
        List<String> texts = Host.texts(open().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("G", "General", "Existing Members", "Add Members",
                Host.ADMIN)));
    }

    @Test
    public void deleteAfterConfirming() throws Exception {
        // Added on the server before open, so the member is in the first load.
        server("9000000101");
        open();
        row("9000000101").findViewById(R.id.llDelete).performClick();
        yes();
        // Waiting for the admin as well as the number's absence ensures the list has been
        // reloaded, not merely emptied.
        Host.waitFor(() -> Host.texts(list).contains(Host.ADMIN) && !Host.texts(list).contains("9000000101"));
        assertFalse(server(null).contains("9000000101"));
    }

    @Test
    public void editMobileAndRole() throws Exception {
        server("9000000201");
        open();
        // Menu item 0 is the mobile update, which moves the pager to page 1 and retitles the form
        // "Update mobile".
        menu("9000000201", 0);
        assertEquals(1, AddMembersFragment.viewPager.getCurrentItem());
        assertEquals("Update mobile", text(R.id.tvAddMember));
        // Eight digits are refused with a dialog; the ten-digit number after it is accepted.
        submit(R.id.edtNewMobileNo, "90000002");
        assertTrue(dialog().contains("Please enter valid mobile number."));
        submit(R.id.edtNewMobileNo, "9000000202");
        Host.waitFor(() -> Host.texts(list).contains("9000000202"));
        // After a successful update the form returns to page 0 with its add title and an editable
        // mobile field.
        assertEquals(0, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Add member", text(R.id.tvAddMember));
        assertTrue(a.findViewById(R.id.edtMobileNo).isEnabled());

        menu("9000000202", 1);
        // Role index 1 is incharge, as the server check below confirms.
        role(1);
        Host.click(a, R.id.llAddMember);
        Host.waitFor(() -> dialog().contains("role has been changed"));
        // The stored JSON must pair the number with the incharge role.
        assertTrue(server(null).contains("\"mobileNo\":\"9000000202\",\"role\":\"incharge\""));
    }

    @Test
    public void addOneByOne() throws Exception {
        open();
        // Nine digits are refused the same way as eight.
        submit(R.id.edtMobileNo, "900000030");
        assertTrue(dialog().contains("Please enter valid mobile number."));
        Host.type(a, R.id.edtMobileNo, "9000000301");
        Host.click(a, R.id.tvRole);
        // Role index 2 is member, as the server check confirms.
        role(2);
        Host.click(a, R.id.llAddMember);
        Host.waitFor(() -> dialog().contains("9000000301 mobile number has been added"));
        assertTrue(server(null).contains("\"mobileNo\":\"9000000301\",\"role\":\"member\""));
        // already in the group: statusCode 2 clears the form
        Host.type(a, R.id.edtMobileNo, "9000000301");
        Host.click(a, R.id.tvRole);
        role(2);
        Host.click(a, R.id.llAddMember);
        Host.waitFor(() -> text(R.id.edtMobileNo).isEmpty() && text(R.id.tvRole).isEmpty());
    }

    @Test
    public void addFromContacts() throws Exception {
        Contact contact = new Contact();
        contact.setName("Ravi");
        contact.setMobileNo("+919000000401");
        ApiConstants.contacts = new ArrayList<>(Arrays.asList(contact));
        open();
        ((RecyclerView) a.findViewById(R.id.rvContacts)).getChildAt(0).performClick();
        Host.waitFor(() -> dialog().contains("mobile number has been added"));
        // stored as the ten digits a member signs in with
        assertTrue(server(null).contains("\"mobileNo\":\"9000000401\""));
    }

    @Test
    public void recycledRowShowsItsOwnMembersNameAndPictureOnly() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG is made in memory and served under face501.png, giving 501 a real picture to
        // load.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        MessagePreviewTest.put("face501.png", png.toByteArray());
        server("9000000501");
        server("9000000502");
        // Only 501 gets a name and picture; 502 keeps neither, so what 501 leaves behind on a
        // shared holder would show.
        Host.call("UpdateUserProfile", new JsonParser().parseUserInfo(Host.call("SignIn", "", "mobileno", "9000000501"))
                .getUserId(), "userName", "Ravi", "imagePath", "face501.png");
        open();
        RecyclerView.Adapter adapter = list.getAdapter();
        // One holder is reused for every bind, like a recycled row, and given a real
        // 480-pixel-wide size.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        row.itemView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        row.itemView.layout(0, 0, 480, row.itemView.getMeasuredHeight());
        ImageView picture = row.itemView.findViewById(R.id.ivProfilePic);
        adapter.bindViewHolder(row, position("9000000502"));
        adapter.bindViewHolder(row, position("9000000501"));
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tvMemberName).getVisibility());
        Host.waitFor(() -> picture.getDrawable() != null);
        adapter.bindViewHolder(row, position("9000000502"));
        // Rebinding to 502 after 501's picture arrived must clear the picture, not keep the
        // previous member's.
        assertNull(picture.getDrawable());
    }

    @Test
    public void roleFormRebuiltTakesThePickedRole() throws Exception {
        open();
        Host.click(a, R.id.tvRole);
        role(1);
        Fragment form = (Fragment) AddOneByOneFragment.currentInstance;
        // Detaching and reattaching rebuilds the form's view, so the role text read next is a new
        // view; the pick must land in it, not in the old one.
        form.getFragmentManager().beginTransaction().detach(form).commitNow();
        form.getFragmentManager().beginTransaction().attach(form).commitNow();
        TextView roleText = form.getView().findViewById(R.id.tvRole);
        roleText.performClick();
        role(2);
        assertEquals("member", roleText.getText().toString());
    }

    @Test
    public void leavingBeforeTheListComesCrashesNothing() throws Exception {
        StubServer server = Host.server();
        // Synchronized because uncaught exceptions can be reported from any thread.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            UserInfo admin = new UserInfo();
            admin.setUserId("u1");
            ApiConstants.currentUser = admin;
            synchronized (server) { // the server answers once the screen is gone
                Robolectric.buildActivity(JoinMemberAtGroupActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                        JoinMemberAtGroupActivity.class).putExtra("groupId", "g1").putExtra("groupName", "General"))
                        .setup().pause().stop().destroy();
            }
            Host.settled();
            Thread.sleep(200); // an answer's crash reaches the handler just after its call ends
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            // Restores the previous handler so later tests' crashes are not swallowed into this
            // list.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** GroupMessageList's members button, as an admin of General opens it. */
    private Activity open() throws Exception {
        UserInfo admin = new UserInfo();
        admin.setUserId("u1");
        ApiConstants.currentUser = admin;
        Activity group = Host.start(new Intent(RuntimeEnvironment.getApplication(), GroupMessageList.class)
                .putExtra("groupName", "General").putExtra("gropuId", "g1").putExtra("role", "admin"));
        Host.click(group, R.id.rlAddGroup);
        a = Host.next();
        list = (RecyclerView) a.findViewById(R.id.rvJoinedMemberList);
        Host.waitFor(() -> Host.texts(list).contains(Host.ADMIN));
        return a;
    }

    /** Adds a member to General on the server (null: none); answers General's member list. */
    private static String server(String mobileNo) throws Exception {
        if (mobileNo != null) {
            Host.call("AddUserIntoGroup", "u1", "groupId", "g1", "role", "member", "mobile", mobileNo);
        }
        return Host.call("GetGroupMemberList", "u1", "groupid", "g1");
    }

    /** Where the member's row stands in the list's adapter. */
    private int position(String mobileNo) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            if (Host.texts(holder.itemView).contains(mobileNo)) return i;
        }
        throw new AssertionError(mobileNo);
    }

    /**
     * Unlike position, reads only laid-out children; the returned view is a real on-screen row
     * that can be clicked.
     */
    private View row(String mobileNo) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(mobileNo)) return list.getChildAt(i);
        }
        throw new AssertionError(mobileNo);
    }

    /** The row's Edit popup menu, item at index, confirmed. */
    private void menu(String mobileNo, int index) {
        row(mobileNo).findViewById(R.id.llEdit).performClick();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        find(windows.get(windows.size() - 1)).performItemClick(null, index, index);
        yes();
    }

    /**
     * Depth-first search returning the first ListView found, or null when the tree has none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Picks the role at index in the open role dialog (memberType.json). */
    private void role(int index) {
        // Idling the main looper runs the posts that open and lay out the role dialog, so its list
        // has children to click.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view)).getChildAt(index)
                .performClick();
    }

    private void submit(int id, String mobileNo) {
        Host.type(a, id, mobileNo);
        Host.click(a, R.id.llAddMember);
    }

    private void yes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmationYes).performClick();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns "" when no dialog has been shown, so a contains check simply fails instead of
     * throwing.
     */
    private static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : Host.texts(dialog.getWindow().getDecorView()).toString();
    }
}
