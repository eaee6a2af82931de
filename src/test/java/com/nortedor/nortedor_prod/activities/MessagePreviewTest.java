/*
 * Robolectric tests of the message preview screen, run against the server that Host.server
 * returns. setUp posts one message whose subtitle, description and attachment names all carry this
 * run's random id. Each test signs in through home, which sets the current user directly and waits
 * for MainActivity to list the message. It then opens the message with open and checks the
 * preview's header texts, its attachment pager, read marking, or deletion. find uses the id to
 * pick this message out of lists that older messages may also fill, and page, plays and loading
 * inspect fragments, video shadows and shown dialogs.
 */
package com.nortedor.nortedor_prod.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.nortedor.nortedor_prod.Host;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.model.GroupMessage;
import com.nortedor.nortedor_prod.utilities.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagePreviewTest {
    /**
     * nanoTime modulo a billion gives at most nine digits, for example 123456789012345 becomes
     * "789012345", so "8" + id still makes a mobile number of at most ten digits.
     */
    private final String id = "" + System.nanoTime() % 1000000000;
    /**
     * Path prefix for this run's video files: the suffixes l.mp4, b.mp4 and m.mp4 name the local,
     * bucket-only and missing videos.
     */
    private final String videos = new AppStorage().getVideosDirectory() + id;
    /**
     * Set by home and read both by the tests and by the waitFor lambdas, so it must be assigned
     * before any of them polls it.
     */
    private MainActivity main;

    /** u1 posts to g1 an image, a video already in the media folder, one in the bucket and a missing one. */
    @Before
    public void setUp() throws Exception {
        // Comes first because the puts and Host.call below need the server it sets up.
        Host.server();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real encoded PNG, all black at 4 by 4, so the preview can decode it and
        // filesPageThroughImageAndVideos can wait for a non-null drawable.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        put(id + ".png", png.toByteArray());
        // A single byte is enough: the tests only check that this video is downloaded and enters
        // the START state, never its content.
        put(id + "b.mp4", new byte[]{1});
        // Only l.mp4 is created locally; b.mp4 and m.mp4 must be absent before the test so the
        // file assertions after paging mean something.
        new File(videos).getParentFile().mkdirs();
        new File(videos + "l.mp4").createNewFile();
        // The attachment order (png, l, b, m) fixes the pager indexes 0 to 3 that
        // filesPageThroughImageAndVideos relies on.
        Host.call("PostMessage", "u1", "groupid", "g1", "subTitle", id, "description", id,
                "attachments", id + ".png," + id + "l.mp4," + id + "b.mp4," + id + "m.mp4");
    }

    @Test
    public void memberOpensFromHomeAndItIsMarkedRead() throws Exception {
        // A fresh number, "8" + id, joins g1 as a plain member, so the viewer is not the poster
        // and the message starts unread.
        Host.call("AddUserIntoGroup", "u1", "groupId", "g1", "role", "member", "mobile", "8" + id);
        GroupMessage m = home("8" + id);
        assertFalse(m.isRead());
        Activity p = open(main);
        String name = m.getPosterName();
        // Text 0 is skipped; texts 1 to 5 must be, in order, the poster's initials, the poster's
        // name, the group name, the formatted date and the description (the id).
        assertEquals(Arrays.asList(new InitialsHelper().getInitials(name), name, "General",
                new DateFormatter().formatDateTime(m.getCreatedDate()), id), Host.texts(p.getWindow().getDecorView()).subList(1, 6));
        // The delete control is hidden for a member who did not post the message.
        assertEquals(View.GONE, p.findViewById(R.id.rlDelete).getVisibility());
        assertEquals(4, ((RecyclerView) p.findViewById(R.id.rvMessageAsset)).getAdapter().getItemCount());
        // Polled rather than asserted, because home's copy of the message turns read only some
        // time after the preview opens.
        Host.waitFor(() -> find(main.displayedMessages).isRead());
    }

    @Test
    public void filesPageThroughImageAndVideos() throws Exception {
        // Host.ADMIN signs in as u1, the poster, but only the pager is checked here.
        home(Host.ADMIN);
        MessagePreview p = (MessagePreview) open(main);
        ((RecyclerView) p.findViewById(R.id.rvMessageAsset)).getChildAt(0).performClick();
        ViewPager pager = (ViewPager) p.findViewById(R.id.vpAssetPreview);
        assertEquals(4, pager.getAdapter().getCount());
        // The page lookup is repeated inside the wait because the PNG fragment may not exist yet;
        // a drawable only appears once the bytes have been fetched and decoded.
        Host.waitFor(() -> page(p, ".png", R.id.ivPreviewImage) != null
                && ((ImageView) page(p, ".png", R.id.ivPreviewImage)).getDrawable() != null);
        pager.setCurrentItem(1);
        // l.mp4 already exists locally, so it must be playing at once, without a wait.
        assertTrue(plays(p, "l.mp4"));
        // Jumping to the missing m.mp4 at index 3 also builds its neighbour b.mp4 at index 2,
        // since a ViewPager keeps one page on each side by default. The test then waits for b.mp4
        // to be downloaded and playing and for every loading dialog to close.
        pager.setCurrentItem(3);
        Host.waitFor(() -> plays(p, "b.mp4") && !loading());
        assertTrue(new File(videos + "b.mp4").exists());
        // The missing video leaves no file behind.
        assertFalse(new File(videos + "m.mp4").exists());
    }

    @Test
    public void posterDeletesFromGroupListAfterConfirming() throws Exception {
        home(Host.ADMIN);
        // Opens g1's list as admin on top of main, so deletion can be checked in both the group
        // list and the home list.
        GroupMessageList list = (GroupMessageList) Host.start(new Intent(main, GroupMessageList.class)
                .putExtra("groupName", "General").putExtra("gropuId", "g1").putExtra("role", "admin"));
        Activity p = open(list);
        Host.click(p, R.id.rlDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmationYes).performClick();
        // Both lists must drop the message, and the preview must finish itself after the delete.
        Host.waitFor(() -> find(list.messages) == null && find(main.displayedMessages) == null);
        assertTrue(p.isFinishing());
    }

    @Test
    public void refusedDeleteEndsTheLoader() throws Exception {
        GroupMessage m = home(Host.ADMIN);
        Activity p = open(main);
        // The message is deleted on the server behind the open screen, so the preview's own delete
        // gets the server's refusal.
        Host.call("DeleteMessage", "u1", "messageid", m.getMessageId());
        Host.click(p, R.id.rlDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmationYes).performClick();
        Host.waitFor(() -> Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Message not found."));
        // Even after a refusal, no LoadingDialog may be left showing.
        assertFalse(loading());
    }

    @Test
    public void timeShowsTwelveAndTwoDigitMinutes() {
        // GregorianCalendar months count from zero, so 3 is April. 12:05 must show as "12:05 pm",
        // with noon written as 12, not 0, and the minutes padded to two digits.
        Date noon = new GregorianCalendar(2026, 3, 5, 12, 5).getTime();
        assertEquals("5 Apr 2026 12:05 pm", new DateFormatter().formatDateTime(noon));
    }

    private GroupMessage home(String mobile) throws Exception {
        // Signs in through the API and sets ApiConstants.currentUser directly, skipping the Login
        // and OTP screens.
        ApiConstants.currentUser = new JsonParser().parseUserInfo(Host.call("SignIn", "", "mobileno", mobile));
        main = (MainActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // MainActivity loads its messages asynchronously, so home returns only after this run's
        // message is in displayedMessages.
        Host.waitFor(() -> find(main.displayedMessages) != null);
        return find(main.displayedMessages);
    }

    private GroupMessage find(List<GroupMessage> messages) {
        // Matches on the subtitle, which setUp set to id. Returns null if the message is absent,
        // which is what the delete test waits for.
        for (GroupMessage m : messages) if (m.getSubTitle().equals(id)) return m;
        return null;
    }

    /** Clicks the message's row (the newest, at the top) and starts the preview it asks for. */
    private Activity open(Activity list) throws Exception {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rv_messageList);
        // The list loads asynchronously; clicking before row 0 shows id could open an older
        // message.
        Host.waitFor(() -> rows.getChildCount() > 0 && Host.texts(rows.getChildAt(0)).contains(id));
        rows.getChildAt(0).performClick();
        // Host.next is taken as the activity that the click started.
        return Host.next();
    }

    private View page(MessagePreview p, String file, int view) {
        for (Fragment f : p.getSupportFragmentManager().getFragments()) {
            // Fragments without arguments are skipped; a page is matched by the end of its
            // "filePath" argument, and null comes back while no such fragment exists.
            if (f.getArguments() != null && f.getArguments().getString("filePath").endsWith(file)) return f.getView().findViewById(view);
        }
        return null;
    }

    private boolean plays(MessagePreview p, String file) {
        View video = page(p, file, R.id.videoView);
        // True only when that video's page exists and its shadow reports the START state.
        return video != null && shadowOf((VideoView) video).getCurrentVideoState() == ShadowVideoView.START;
    }

    private static boolean loading() {
        // Any shown LoadingDialog that is still showing counts, not only the latest dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof LoadingDialog && d.isShowing()) return true;
        return false;
    }

    static void put(String key, byte[] bytes) throws Exception {
        // Runs synchronously, so the object is in the bucket before setUp posts the message; the
        // response is closed unread.
        new OkHttpClient().newCall(new Request.Builder().url(ApiConstants.s3BucketUrl + key).put(RequestBody.create(null, bytes)).build()).execute().close();
    }
}
