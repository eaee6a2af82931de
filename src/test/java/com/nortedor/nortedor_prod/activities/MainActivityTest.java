/*
 * Tests the main message screen against the stub server. It covers an admin seeing posted
 * messages, the post button and phone contacts, and refreshes by swipe, timer and direct call. It
 * also covers the offline alert, a member's name prompt and missing post button, back-twice exit,
 * drawer links, the options photo, changing the mobile number and logout. setUp signs in as
 * Host.ADMIN by setting ApiConstants.currentUser and AppController's saved mobile number and
 * verified flag, which the screen reads when started. Messages are posted straight to the server
 * with unique text, and see polls until that text appears anywhere in the window. member switches
 * to a fresh member of General and must run before start.
 */
package com.nortedor.nortedor_prod.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.nortedor.nortedor_prod.Host;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.AppController;
import com.nortedor.nortedor_prod.utilities.JsonParser;
import com.nortedor.nortedor_prod.utilities.MediaResultHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can set the stub's refreshTime before the screen starts.
     */
    private StubServer server;
    private AppController app;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        app = (AppController) RuntimeEnvironment.getApplication();
        signIn(Host.ADMIN);
    }

    @Test
    public void adminSeesMessagesPostButtonAndContacts() throws Exception {
        // Registers the fake Contacts provider and grants the read permission. The static contacts
        // list is cleared so the size check counts only this run's load.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ApiConstants.contacts.clear();
        String posted = postMessage();
        final MainActivity main = start();
        see(main, posted);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.ivPostMessage).getVisibility() == View.VISIBLE
                        && ApiConstants.contacts.size() == 1;
            }
        });
        // The provider gives "098765 43211"; dropping the leading 0 and the space and adding +91
        // yields "+919876543211".
        assertEquals("+919876543211", ApiConstants.contacts.get(0).getMobileNo());
    }

    @Test
    public void swipeRefreshShowsNewMessage() throws Exception {
        server.refreshTime = 0; // no periodic refresh
        String posted = postMessage();
        MainActivity main = start();
        see(main, posted);
        // Posted after the first message is already shown, so it can only appear through the
        // refresh triggered next.
        posted = postMessage();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                main.findViewById(R.id.srlMessageLayout), "mListener")).onRefresh();
        see(main, posted);
    }

    @Test
    public void timerFetchesAgainEveryRefreshTime() throws Exception {
        server.refreshTime = 30;
        final MainActivity main = start();
        // no older answer is still on its way, which could land after the timer's own and show the older
        // list; the last one started the timer (on the UI thread, after refreshTime came)
        Host.settled();
        // The refresh timer object must exist before the clock is advanced.
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(main, "refreshTimer"), "timer"));
        String posted = postMessage();
        // Advancing the main looper's clock by 30 seconds runs the timer's fetch without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        see(main, posted);
    }

    @Test
    public void refreshWithoutNetworkAlertsAndLeavesNoLoader() throws Exception {
        server.refreshTime = 0; // no periodic refresh
        MainActivity main = start();
        // Lets the startup load finish, so only the refresh below meets the offline state.
        Host.settled();
        Host.offline();
        main.refreshMessages(); // as a posted or deleted message asks
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("No internet connection. Check your network and try again."));
        assertFalse(main.loadingDialog.isShowing());
    }

    @Test
    public void memberIsAskedForNameAndCannotPost() throws Exception {
        member();
        final MainActivity main = start();
        // The first dialog shown on start is the name prompt for a member with no name.
        Dialog dialog = ShadowDialog.getShownDialogs().get(0);
        ((TextView) dialog.findViewById(R.id.etConfirmUserName)).setText("Ravi Kumar");
        dialog.findViewById(R.id.btnConfirmNameOk).performClick();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(main, R.id.tvDrawerUserName).equals("Ravi Kumar");
            }
        });
        // A fresh sign-in confirms the name reached the server, not just the drawer.
        assertEquals("Ravi Kumar", new JsonParser().parseUserInfo(Host.call("SignIn", "", "mobileno", app.getMobileNo())).getUserName());
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter's role being set means the user's role is known, so the GONE check
                // runs after it has been applied.
                return ReflectionHelpers.getField(main.messageAdapter, "role") != null;
            }
        });
        assertEquals(View.GONE, main.findViewById(R.id.ivPostMessage).getVisibility());
    }

    @Test
    public void backTwiceLeaves() throws Exception {
        MainActivity main = start();
        // The first back only toasts and keeps the screen; the second finishes it.
        main.onBackPressed();
        assertEquals("Press BACK again to EXIT", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerShowsNameClosesAndOpensGroupsAboutUsAndContactUsWhoseFieldsDialOrMail() throws Exception {
        ApiConstants.currentUser.setUserName("Asha");
        MainActivity main = start();
        assertEquals("Asha", text(main, R.id.tvDrawerUserName));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation so the state is immediate.
        drawer.openDrawer(GravityCompat.START, false);
        Host.click(main, R.id.ivMenuCloseButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))); // a frame ends the slide
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        Host.click(main, R.id.tvDrawerGroups);
        assertEquals(Group.class.getName(), Host.nextIntent().getComponent().getClassName());
        Host.click(main, R.id.tvDrawerAboutUs);
        assertTrue(Host.next() instanceof AboutUsActivity);
        Host.click(main, R.id.tvDrawerContactUs);
        Activity contact = Host.next();
        // Makes started intents resolve against registered activities, so with no dialer
        // registered the click finds no handler.
        shadowOf(app).checkActivities(true);
        shadowOf(app).clearNextStartedActivities(); // the next started are the clicks' own
        Host.click(contact, R.id.tvCompanyContactNo); // no dialer on the device: nothing opens
        assertNull(shadowOf(contact).getNextStartedActivity());
        // Registers handlers for dialing and mailing, after which each contact field must start
        // its matching URI.
        handles(Intent.ACTION_DIAL, "tel");
        handles(Intent.ACTION_SENDTO, "mailto");
        for (int id : new int[]{R.id.tvCompanyContactNo, R.id.tvCompanyEmail, R.id.tvSupportContactNo, R.id.tvSupportEmail}) {
            Host.click(contact, id);
            String shown = text(contact, id);
            Uri uri = shadowOf(contact).getNextStartedActivity().getData();
            // For example, a shown "+91 (22) 1234-5678" must give "tel:+912212345678"; the regex
            // strips spaces, parentheses and hyphens.
            assertEquals((shown.contains("@") ? "mailto:" : "tel:") + shown.replaceAll("[ ()-]", ""),
                    uri.getScheme() + ":" + uri.getSchemeSpecificPart());
        }
    }

    @Test
    public void optionsAsksCameraAndSavesGalleryPhoto() throws Exception {
        member();
        MainActivity main = start();
        Host.click(main, R.id.tvDrawerOptions);
        final Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.btnOptionsCamera).performClick();
        // The camera button must start the capture request code.
        assertEquals(MediaResultHandler.REQUEST_CAPTURE_IMAGE, shadowOf(main).getNextStartedActivityForResult().requestCode);
        options.findViewById(R.id.btnOptionsGallery).performClick();
        File photo = new File(app.getFilesDir(), "photo.jpg");
        // The bytes are just "jpeg", not an image; the download below checks the upload stored
        // them verbatim.
        Files.write(photo.toPath(), "jpeg".getBytes());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The options dialog closes once the picked photo has been saved.
                return !options.isShowing();
            }
        });
        String url = new JsonParser().parseUserInfo(Host.call("SignIn", "", "mobileno", app.getMobileNo())).getImagePath();
        assertEquals("jpeg", new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string());
    }

    @Test
    public void changeMobileNoRefusesShortNumbersAndSavesNew() throws Exception {
        member();
        MainActivity main = start();
        Host.click(main, R.id.tvDrawerChangeMobile);
        final Activity change = Host.next();
        Host.type(change, R.id.edtNewMobileNo, "98765");
        Host.click(change, R.id.btnChangeMobileNo);
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Please enter valid mobile number."));
        // Ten digits starting with 7: nanoTime mod 123456789 gives 7123456789.
        String mobile = String.valueOf(7000000000L + System.nanoTime() % 1000000000L);
        Host.type(change, R.id.edtNewMobileNo, mobile);
        Host.click(change, R.id.btnChangeMobileNo);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return change.isFinishing();
            }
        });
        assertEquals(mobile, app.getMobileNo());
        // Signing in with the new number must return the same user id, so the number was changed
        // rather than a new user created.
        assertEquals(ApiConstants.currentUser.getUserId(),
                new JsonParser().parseUserInfo(Host.call("SignIn", "", "mobileno", mobile)).getUserId());
    }

    @Test
    public void logoutClearsLoginAndOpensLogin() throws Exception {
        MainActivity main = start();
        Host.click(main, R.id.tvDrawerLogout);
        assertFalse(app.isVerified());
        assertNull(app.getMobileNo());
        Intent login = Host.nextIntent();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // Login must be started with CLEAR_TOP, as the only started intent, while main finishes.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(Host.nextIntent());
        assertTrue(main.isFinishing());
    }

    /** An app on the device that opens the action's scheme. */
    private void handles(String action, String scheme) {
        // A made-up component named after the scheme. The filter needs the DEFAULT category
        // because implicit startActivity only matches filters that declare it.
        ComponentName handler = new ComponentName(scheme, scheme + ".Handler");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    private MainActivity start() throws Exception {
        return (MainActivity) Host.start(new Intent(app, MainActivity.class));
    }

    private static void see(final Activity activity, final String text) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.texts(activity.getWindow().getDecorView()).contains(text);
            }
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Posts as u1 to General with no attachments and returns the unique text for see to wait on.
     */
    private static String postMessage() throws Exception {
        String text = "News " + System.nanoTime();
        Host.call("PostMessage", "u1", "groupid", "g1", "subTitle", "News", "description", text, "attachments", "");
        return text;
    }

    /** A new member of General, signed in as a sign-in would set it. */
    private void member() throws Exception {
        // Same ten-digit scheme as the change-mobile test; adding to General first lets the
        // sign-in find the number.
        String mobile = String.valueOf(7000000000L + System.nanoTime() % 1000000000L);
        Host.call("AddUserIntoGroup", "u1", "groupId", "g1", "role", "member", "mobile", mobile);
        signIn(mobile);
    }

    private void signIn(String mobile) throws Exception {
        // Sets the current user, the saved mobile number and the verified flag, the three values a
        // real sign-in leaves.
        ApiConstants.currentUser = new JsonParser().parseUserInfo(Host.call("SignIn", "", "mobileno", mobile));
        app.saveMobileNo(mobile);
        app.saveVerified(true);
    }

    /** The phone's contacts: one, with a phone number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers by URI: the phones URI gets one number column. Any other URI gets one
            // contact with id 1, name Asha and has-phone "1", so a lookup of contacts and then
            // their phones sees one contact with one number.
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(phones ? new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            cursor.addRow(phones ? new Object[]{"098765 43211"} : new Object[]{1, "Asha", "1"});
            return cursor;
        }

        /**
         * Writes change nothing and return null or 0.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
