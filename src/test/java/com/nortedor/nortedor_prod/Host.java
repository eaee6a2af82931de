/*
 * Static helpers shared by the tests and Launcher, all run under Robolectric. They provide one
 * stub server per JVM, HTTP calls straight to it, and loops that run the main thread until a
 * condition holds. They also find and start the activities the app asks for, read visible texts,
 * and supply a fake media store. Because the main looper only runs when driven by hand, waiting
 * must go through waitFor, settled or next; otherwise callbacks posted from OkHttp threads never
 * run.
 */
package com.nortedor.nortedor_prod;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.utilities.ApiConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the launcher: the stub server (one for the whole run, on the port that the
 * baseUrl setting names), starting the activities the app starts, and running the main looper while the
 * app waits for the server.
 */
public class Host {
    public static final String ADMIN = "9876543210";
    private static StubServer server;

    /**
     * Synchronized so that parallel first calls still start only one server; the port comes from
     * the baseUrl system property, and ADMIN is handed to StubServer.start.
     */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(ADMIN, URI.create(System.getProperty("baseUrl")).getPort());
        }
        return server;
    }

    /** Calls the stub server as the app would: the userid header, and each pair both a header and a form field. */
    public static String call(String name, String userId, String... pairs) throws Exception {
        // Pairs go in as name, value, and an odd count fails on pairs[i + 1]. For example,
        // call("PostMessage", "u1", "groupid", "g1") posts to baseUrl + "v1/PostMessage" with
        // headers userid u1 and groupid g1 and the form field groupid=g1.
        Request.Builder request = new Request.Builder().url(ApiConstants.baseUrl + "v1/" + name).header("userid", userId);
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < pairs.length; i += 2) {
            request.header(pairs[i], pairs[i + 1]);
            form.add(pairs[i], pairs[i + 1]);
        }
        return new OkHttpClient().newCall(request.post(form.build()).build()).execute().body().string();
    }

    /**
     * Runs the main looper until the condition holds (the server answers on OkHttp's threads, which may
     * change a list while the condition reads it: that try counts as not yet).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Twenty seconds of wall time; the failing assert below ends the wait after that.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs whatever the app's network callbacks posted, so the condition sees
            // their effects.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Only an index error is swallowed; any other exception from the condition ends
                // the wait and the test.
                if (condition.call()) return;
            } catch (IndexOutOfBoundsException e) {
                // read again
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until no request of the app's is on its way, and what their answers posted. */
    public static void settled() throws Exception {
        // Reads ApiClient's static client by its field name, so renaming that field breaks this
        // helper.
        final OkHttpClient client = ReflectionHelpers.getStaticField(ApiClient.class, "client");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return client.dispatcher().runningCallsCount() == 0;
            }
        });
        // Runs the callbacks posted by the last finished call, after the running count reached
        // zero.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device without a network, as the app's NetworkChecker sees it. */
    public static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** An address on this machine where no server listens. */
    public static String unreachable() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/";
        }
    }

    /** The next activity the app started, leaving out system screens; null when there is none. */
    public static Intent nextIntent() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Starts the activity the app asked for, as the system would. */
    public static Activity next() throws Exception {
        final Intent[] intent = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                intent[0] = nextIntent();
                return intent[0] != null;
            }
        });
        return start(intent[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, resume and becoming visible, so its
        // views exist on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Sets the text directly, without key events; any TextView subclass such as an EditText works.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The texts a person sees on a screen. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An INVISIBLE or GONE view hides its whole subtree, so its children are not read either.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first, so texts come in the order of the view tree; empty texts are left
                // out.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Puts the device's media store in place, as far as the camera's saved photos need it. */
    public static void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** The device's media store: each inserted image is a file, its DATA column that file's path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A file's index in this list is the id at the end of its URI, so file(uri) is a plain
         * list lookup.
         */
        private final List<File> files = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            // Only names a file, e.g. media0.jpg for the first insert; the file itself appears
            // when something opens the URI for writing.
            files.add(new File(getContext().getCacheDir(), "media" + files.size() + ".jpg"));
            return ContentUris.withAppendedId(uri, files.size() - 1);
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // One row with the DATA path, whatever projection or selection is asked for.
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        public int delete(Uri uri, String selection, String[] args) {
            // Deletes the file on disk but keeps its list entry, so later ids stay as they were.
            return file(uri).delete() ? 1 : 0;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        private File file(Uri uri) {
            return files.get((int) ContentUris.parseId(uri));
        }
    }
}
