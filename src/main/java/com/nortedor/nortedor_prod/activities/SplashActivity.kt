/*
 * Decides where the app goes at launch. On Android M and later it first sends the user to the
 * overlay-permission settings screen if needed, then asks for storage, SMS and contacts
 * permissions, and only then checks the network. With a network and a verified flag in
 * AppController, it signs in with the saved mobile number and device id; otherwise it opens Login
 * after a delay. Sign-in replies come back through the ResponseListener callbacks, which dismiss
 * the loading dialog and either show an error or open MainActivity with the parsed user info.
 */
package com.nortedor.nortedor_prod.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import com.nortedor.nortedor_prod.R
import com.nortedor.nortedor_prod.network.ApiClient
import com.nortedor.nortedor_prod.dialog.LoadingDialog
import com.nortedor.nortedor_prod.dialog.MessageDialog
import com.nortedor.nortedor_prod.listener.ResponseListener
import com.nortedor.nortedor_prod.utilities.ApiConstants
import com.nortedor.nortedor_prod.utilities.AppController
import com.nortedor.nortedor_prod.utilities.JsonParser
import com.nortedor.nortedor_prod.utilities.NetworkChecker
import org.json.JSONException
import org.json.JSONObject

class SplashActivity : AppCompatActivity(), ResponseListener {

    /**
     * Wait before Login opens for a user who is not yet verified.
     */
    private val delayMillis: Long = 1000
    private val permissionRequestCode = 1
    /**
     * Must match the check in onActivityResult, since that result is what moves startup on after
     * the settings screen.
     */
    private val overlayRequestCode = 1234

    private val requiredPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)

    /**
     * Created in autoSignIn and dismissed in both response callbacks; the private setter keeps
     * assignment inside this activity.
     */
    var progressDialog: LoadingDialog? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash1)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkOverlayPermission()
        } else {
            continueStartup()
        }
    }

    /**
     * Any exception from the overlay check falls back to checkPermissions, so startup still goes
     * on.
     */
    private fun checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (!Settings.canDrawOverlays(this)) {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                    // Startup resumes in onActivityResult once the settings screen returns.
                    startActivityForResult(intent, overlayRequestCode)
                } else {
                    checkPermissions()
                }
            } catch (e: Exception) {
                checkPermissions()
            }
        }
    }

    private fun checkPermissions() {
        // All three must already be granted to skip the request; these are the same permissions as
        // requiredPermissions.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            continueStartup()
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode)
        }
    }

    /**
     * Startup continues whatever the user granted or denied, and the request code is not checked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        continueStartup()
    }

    private fun continueStartup() {
        if (NetworkChecker(this).isNetworkAvailable) {
            val appController = applicationContext as AppController
            if (appController.isVerified) {
                autoSignIn()
            } else {
                // After delayMillis (1000 ms), startLoginActivity opens Login and finishes this
                // activity.
                val handler = Handler()
                val runnable = Runnable { startLoginActivity() }
                handler.postDelayed(runnable, delayMillis)
            }
        } else {
            val errorMessage = resources.getString(R.string.noInternetConnectionMessage)
            val messageDlg = MessageDialog(this, "Alert!", errorMessage)
            // The activity finishes once the dialog is closed, and startup is not retried.
            messageDlg.setOnDismissListener { finish() }
            messageDlg.show()
        }
    }

    private fun startLoginActivity() {
        startActivity(Intent(this, Login::class.java))
        finish()
    }

    private fun autoSignIn() {
        val appController = applicationContext as AppController
        val mobileNo = appController.getMobileNo()
        // Needs both a non-empty stored mobile number and a non-null device id; if either is
        // missing the user goes to Login instead.
        if (mobileNo.isNotEmpty() && appController.savedDeviceId != null) {
            // The null check stops a second dialog being created if autoSignIn runs again.
            if (progressDialog == null) {
                progressDialog = LoadingDialog(this)
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
            }
            // The "signIn" tag is what onResponse compares against to route the reply.
            ApiClient().signIn(ApiConstants.signInUrl, mobileNo, appController.savedDeviceId, this, "signIn")
        } else {
            startLoginActivity()
        }
    }

    override fun onResponse(response: String?, requestTag: String?) {
        runOnUiThread {
            if (progressDialog != null) {
                progressDialog!!.dismissDialog()
            }
        }
        // An HTML page or 404 text is caught here, before JSON parsing. A dialog is shown and the
        // activity stays open with no retry.
        if (response != null && (response.contains("404 Not Found") || response.contains("DOCTYPE"))) {
            runOnUiThread {
                val title = resources.getString(R.string.title404)
                val message = resources.getString(R.string.error_message404)
                val messageDlg = MessageDialog(this@SplashActivity, title, message)
                messageDlg.show()
            }
            return
        }

        try {
            if (response != null) {

                // handle response of usual server errors
                val jsonResp = JSONObject(response)
                // Both keys are required, so a missing one throws JSONException and leads to the
                // dialog in the catch block.
                val statusCode = jsonResp.getInt("statusCode") // here status 0 is considered as success request
                val message = jsonResp.getString("message")
                if (statusCode != 0) { // if error message then show the error and return from here
                    runOnUiThread {
                        val messageDlg = MessageDialog(this@SplashActivity, "Alert!", message)
                        messageDlg.show()
                    }
                    return
                }

                // For any other tag, a successful status leads to no further step.
                if (requestTag == "signIn") {
                    // Saving the verified flag sends the next launch straight through autoSignIn.
                    val userInfo = JsonParser().parseUserInfo(response)
                    (applicationContext as AppController).saveVerified(true)
                    runOnUiThread {
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        intent.putExtra("userInfo", userInfo)
                        ApiConstants.currentUser = userInfo // make it globally accessible
                        startActivity(intent)
                        finish() // finish activity
                        // Sets the transition animation for the switch to MainActivity.
                        overridePendingTransition(R.anim.left_in, R.anim.right_out)
                    }
                }
            }
        } catch (e: JSONException) {
            // Malformed JSON shows the same dialog as an HTML or 404 reply.
            e.printStackTrace()
            runOnUiThread {
                MessageDialog(this@SplashActivity, resources.getString(R.string.title404), resources.getString(R.string.error_message404)).show()
            }
        }

    }

    /**
     * On a request error, the loading dialog is dismissed and the message is shown; sign-in is not
     * retried and the activity stays open.
     */
    override fun onError(message: String?, requestTag: String?) {
        runOnUiThread {
            if (progressDialog != null) {
                progressDialog!!.dismissDialog()
            }
            val messageDlg = MessageDialog(this@SplashActivity, "Error!", message)
            messageDlg.show()
        }

    }

    /**
     * The result code is ignored, so permissions are checked whether or not overlay access was
     * granted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == overlayRequestCode) {
            checkPermissions()
        }
    }
}
