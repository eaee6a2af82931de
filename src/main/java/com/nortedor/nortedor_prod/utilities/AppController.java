/*
 * Application subclass that owns the "login" SharedPreferences, where the mobile number, device ID
 * and verification flag are saved and read. onCreate opens the preferences, enables StrictMode on
 * older APIs and registers an SMS receiver. logout wipes the preferences, opens Login and deletes
 * the cache directory. attachBaseContext installs MultiDex before onCreate runs.
 */
package com.nortedor.nortedor_prod.utilities;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Telephony;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.activities.Login;
import com.nortedor.nortedor_prod.broadcast_receiver.SMSBroadcastReceiver;

import java.io.File;

public class AppController extends Application {

    /**
     * Assigned in onCreate. Every save, get and logout method uses it, so none of them may run
     * before onCreate.
     */
    private SharedPreferences prefs;

    /**
     * Depth-first: it deletes every child before the directory itself and stops with false at the
     * first failure. A null argument returns false, and a plain file is deleted directly.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list())
                if (!deleteRecursive(new File(fileOrDirectory, child)))
                    return false;

        return fileOrDirectory != null && fileOrDirectory.delete();
    }

    /**
     * Deletes the cache directory itself along with its contents, not just the files inside it.
     */
    public static void clearCache(Context context) {
        File dir = context.getCacheDir();
        if (dir != null && dir.isDirectory()) {
            deleteRecursive(dir);
        }
    }

    @SuppressLint("NewApi")
    private static void enableStrictMode() {
        // StrictMode is set only on API 22 (LOLLIPOP_MR1) and below. Newer devices return here
        // with no policies.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }
        // Disk reads, disk writes and network use on this thread are logged and flash the screen.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .penaltyFlashScreen()
                .build());

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectActivityLeaks()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .detectLeakedRegistrationObjects()
                .penaltyLog()
                .build());

        Log.w("Strict Mode", "Strict mode enabled");
    }

    /**
     * Clears all saved login data first, then starts Login in a new task with CLEAR_TOP so
     * activities above it are removed, and finally deletes the cache.
     */
    public void logout() {
        prefs.edit().clear().apply();
        Intent intent = new Intent(getApplicationContext(), Login.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        AppController.clearCache(getApplicationContext());
    }

    public void saveMobileNo(String mobileNo) {
        // The preference keys come from string resources, so the save and get methods must keep
        // using the same resource IDs.
        prefs.edit().putString(getString(R.string.mobileNo), mobileNo).apply();
    }

    public void saveDeviceId(String deviceId) {
        prefs.edit().putString(getString(R.string.deviceId), deviceId).apply();
    }

    public void saveVerified(boolean isVerified) {
        prefs.edit().putBoolean(getString(R.string.isVerifiedmobileNo), isVerified).apply();
    }

    /**
     * Returns false when nothing has been saved. getMobileNo and getSavedDeviceId return null in that
     * case.
     */
    public boolean isVerified() {
        return prefs.getBoolean(getString(R.string.isVerifiedmobileNo), false);
    }

    public String getMobileNo() {
        return prefs.getString(getString(R.string.mobileNo), null);
    }

    // Not getDeviceId: Context.getDeviceId() (int) exists from API 34.
    public String getSavedDeviceId() {
        return prefs.getString(getString(R.string.deviceId), null);
    }

    SMSBroadcastReceiver smsReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // A private preferences file named "login". logout clears everything in it.
        prefs = getSharedPreferences("login", MODE_PRIVATE);

        enableStrictMode();
        try {

            smsReceiver = new SMSBroadcastReceiver();

            // The SMS receiver is registered only on KITKAT and above. Any exception from creating
            // or registering it is printed and swallowed, so onCreate always goes on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                registerReceiver(smsReceiver,
                        new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(smsReceiver);
        super.onTerminate();
    }
}
