/*
 * Runs the main screen that shows the current user's group messages and the drawer menu, and
 * requires ApiConstants.currentUser to be set before it starts. onCreate sends three requests
 * through ApiClient (message list, group list, company preference), each tagged with a string, and
 * onResponse dispatches every reply by that tag. The group-list reply sets the user's role, which
 * decides whether the post button is shown and whether contacts are loaded. The company-preference
 * reply gives refreshTime, which drives an OtpTimer whose onTick fetches the messages again; the
 * timer is cancelled in onPause and restarted in onPostResume. Static state is shared through
 * instance, ApiConstants and ListenerHolder.
 */
package com.nortedor.nortedor_prod.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.adapter.MessageListAdapter;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.dialog.ConfirmDialog;
import com.nortedor.nortedor_prod.dialog.ListenerHolder;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.dialog.OptionsDialog;
import com.nortedor.nortedor_prod.listener.DrawerListener;
import com.nortedor.nortedor_prod.listener.MainMenuListener;
import com.nortedor.nortedor_prod.listener.MessageActionListener;
import com.nortedor.nortedor_prod.listener.MessageHandler;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.ActivityResultInfo;
import com.nortedor.nortedor_prod.model.GroupMessage;
import com.nortedor.nortedor_prod.fragment.FragmentDrawer;
import com.nortedor.nortedor_prod.utilities.ActionBarHelper;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.AppController;
import com.nortedor.nortedor_prod.utilities.ContactsLoader;
import com.nortedor.nortedor_prod.utilities.JsonParser;
import com.nortedor.nortedor_prod.utilities.MediaResultHandler;
import com.nortedor.nortedor_prod.utilities.NetworkChecker;
import com.nortedor.nortedor_prod.utilities.OtpTimer;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        DrawerListener, ResponseListener, MessageActionListener, MainMenuListener {
    
    /**
     * Set to the running screen in onCreate, so other classes can call back into it through
     * MessageActionListener.
     */
    public static MessageActionListener instance;
    protected TextView toolbarTitle;
    protected Toolbar toolbar;
    protected DrawerLayout drawerLayout;
    protected RecyclerView messageList;
    protected ImageView postMessageButton;
    protected ImageView menuCloseButton;
    protected SwipeRefreshLayout messageRefreshLayout;
    boolean isAdmin;
    AppController appController;
    ActionBarDrawerToggle drawerToggle;
    MessageListAdapter messageAdapter;
    LoadingDialog loadingDialog;
    /**
     * The list the adapter was given; it is cleared and refilled in place on the UI thread so the
     * adapter keeps the same reference.
     */
    ArrayList<GroupMessage> displayedMessages = new ArrayList<>();
    /**
     * Replaced by a newly parsed list on every message reply, then reversed before being copied
     * into displayedMessages.
     */
    ArrayList<GroupMessage> fetchedMessages = new ArrayList<>();
    /**
     * 0 means no recent back press; set to 1 for 1500 ms after the first press.
     */
    private int backPressCount = 0;
    private OtpTimer refreshTimer;
    /**
     * Stays 0 until the company preference arrives, and no timer runs while it is 0.
     */
    private int refreshTime;
    private String userRole;
    /**
     * Requested with request code 1, which onRequestPermissionsResult checks for.
     */
    private String[] contactPermissions = {Manifest.permission.READ_CONTACTS};
    
    private void loadCompanyPreference(String companyId) {
        Request request = new Request.Builder()
                .url(ApiConstants.companyPreferenceUrl)
                .header("User-Agent", "OkHttp Headers.java")
                .header("companyid", companyId)
                .get()
                .build();
        
        ApiClient apiClient = new ApiClient();
        // The reply arrives in onResponse under the tag "getCompanyPreference".
        apiClient.sendRequest(request, this, "getCompanyPreference");
        
    }
    
    /**
     * Sends only when the network is available and a user with a non-empty id is set, then
     * returns; otherwise it shows an alert when offline and falls through to stop the spinner and
     * the loader. The tag decides how onResponse applies the list.
     */
    private void sendMessageRequest(String requestTag) {
        NetworkChecker networkChecker = new NetworkChecker(MainActivity.this);
        if (networkChecker.isNetworkAvailable()) {
            if (ApiConstants.currentUser != null && ApiConstants.currentUser.getUserId().length() > 0) {
                // request the message list of the current user and company
                String getMessageUrl = ApiConstants.getMessageListUrl;
                
                Request request = new Request.Builder()
                        .url(getMessageUrl)
                        .header("User-Agent", "OkHttp Headers.java")
                        .addHeader("userid", ApiConstants.currentUser.getUserId())
                        .addHeader("companyid", ApiConstants.companyId)
                        .get()
                        .build();
                
                ApiClient apiClient = new ApiClient();
                apiClient.sendRequest(request, this, requestTag);
                return;
            }
        } else {
            String noInternetConnectionMessage = getResources().getString(R.string.noInternetConnectionMessage);
            MessageDialog messageDialog = new MessageDialog(
                    MainActivity.this,
                    "Alert!", noInternetConnectionMessage);
            messageDialog.show();
        }
        // nothing was sent, so no answer will close the loader or the swipe spinner
        messageRefreshLayout.setRefreshing(false);
        if (loadingDialog != null) loadingDialog.dismissDialog();
    }
    
    /**
     * Parsed off the UI thread; the view changes go through runOnUiThread. isAdmin is only ever
     * set to true here, never back to false.
     */
    private void applyUserRole(final String response) {
        userRole = new JsonParser().parseUserRole(response);
        if (userRole.equals("admin") || userRole.equals("incharge")) {
            isAdmin = true;
        }
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageAdapter.setRole(userRole);
                
                if (isAdmin) {
                    JsonParser jsonParser = new JsonParser();
                    // Contacts are loaded only for admin or incharge roles and only when the reply
                    // asks for it.
                    if(jsonParser.shouldLoadContacts(response))
                        checkContactsPermission();
                    
                    // enable post new message option for admin
                    postMessageButton.setVisibility(View.VISIBLE);
                    
                } else {
                    postMessageButton.setVisibility(View.GONE);
                }
            }
        });
    }
    
    /**
     * A "updateMessageList" reply always replaces the shown list. Any other tag replaces it only
     * when the fetched list is non-empty and its size differs from what is shown: 12 fetched
     * against 12 shown leaves the screen as is, while 13 against 12 redraws it. Reversal happens
     * before posting, so the UI thread copies the list in the reversed order.
     */
    private void refreshMessageList(final String requestTag) {
        if (requestTag.equals("updateMessageList")) {
            // just update total message list
            Collections.reverse(fetchedMessages);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayedMessages.clear();
                    displayedMessages.addAll(fetchedMessages);
                    messageAdapter.updateMessages(displayedMessages);
                }
            });
        } else {
            if (fetchedMessages.size() > 0) {
                if (fetchedMessages.size() != displayedMessages.size()) {
                    Collections.reverse(fetchedMessages);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayedMessages.clear();
                            displayedMessages.addAll(fetchedMessages);
                            messageAdapter.updateMessages(displayedMessages);
                        }
                    });
                    
                }
            }
        }
    }
    
    private void fetchGroupList() {
        Request request = new Request.Builder()
                .url(ApiConstants.getUserGroupListUrl)
                .header("User-Agent", "OkHttp Headers.java")
                .addHeader("userid", ApiConstants.currentUser.getUserId())
                .addHeader("companyid", ApiConstants.companyId)
                .get()
                .build();
        
        ApiClient apiClient = new ApiClient();
        // The reply is handled by applyUserRole through onResponse.
        apiClient.sendRequest(request, this, "getGroupList");
    }
    
    private void initViews() {
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuCloseButton = (ImageView) findViewById(R.id.ivMenuCloseButton);
        messageRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srlMessageLayout);
        
        findViewById(R.id.llGroups).setOnClickListener(this);
        
        setSupportActionBar(toolbar);
        
        // Kept for logout, which goes through AppController.
        appController = (AppController) getApplicationContext();
        
        try {
            if (getSupportActionBar() != null) {
                // The custom title view is used instead of the action bar title, and the drawer
                // toggle takes the home button.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (NullPointerException e) {
            e.getMessage();
        }
        
        ActionBarHelper.setupToolbar(toolbar);
        
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        
        drawerLayout.addDrawerListener(drawerToggle);
        // Syncs the hamburger icon with the drawer's current open or closed state after it is
        // attached.
        drawerToggle.syncState();
        
        
        messageList = (RecyclerView) findViewById(R.id.rv_messageList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        messageList.setLayoutManager(layoutManager);
        messageList.setItemAnimator(new DefaultItemAnimator());
        
        postMessageButton = (ImageView) findViewById(R.id.ivPostMessage);
        postMessageButton.setOnClickListener(this);
        menuCloseButton.setOnClickListener(this);
        
    }
    
    private void openGroups() {
        Intent intent = new Intent(getApplicationContext(), Group.class);
        intent.putExtra("isComingToAddMessage", false);
        // Passes the signed-in user along; the post-message path in onClick opens the same screen
        // without it.
        intent.putExtra("userInfo", ApiConstants.currentUser);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }
    
    /**
     * Reuses one dialog, resetting it on later calls; it cannot be cancelled, so it stays until a
     * reply, an error or a failed send dismisses it.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(MainActivity.this);
        } else {
            loadingDialog.reset();
        }
        
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }
    
    private void startRefreshTimer() {
        if (refreshTimer == null) {
            refreshTimer = new OtpTimer();
        }
        
        // The timer is started on the UI thread because this is reached from onResponse, which may
        // run on another thread.
        if (refreshTime > 0)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTimer.start(MainActivity.this, refreshTime);
                }
            });
    }
    
    private void checkContactsPermission() {
        // With the permission already granted contacts load at once; otherwise the system prompt's
        // answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this,
                    contactPermissions, 1);
        }
    }
    
    private void loadContacts() {
        // Reads contacts on a new thread and stores them in ApiConstants.contacts; any failure is
        // only printed, leaving the previous value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiConstants.contacts = new ContactsLoader().loadContacts(MainActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
        }).start();
    }
    
    @Override
    public void updateUserFromResult(ActivityResultInfo resultInfo) {
        ApiConstants.currentUser.setImagePath(resultInfo.getFilePath());
    }
    
    @Override
    public void openAboutUs(String about) {
        closeDrawer();
        Intent intent = new Intent(getApplicationContext(), AboutUsActivity.class);
        
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        
    }
    
    @Override
    public void onResponse(final String response, final String requestTag) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestTag.equals("getMessageList") || requestTag.equals("updateMessageList"))
                    messageRefreshLayout.setRefreshing(false);
                if (loadingDialog != null) loadingDialog.dismissDialog();
                
            }
        });

        
        
        if(response.contains("404 Not Found")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String titleMessage = getResources().getString(R.string.title404);
                    String errorMessage = getResources().getString(R.string.error_message404);
                    MessageDialog messageDialog = new MessageDialog(
                            MainActivity.this,
                            titleMessage,errorMessage);
                    messageDialog.show();
                }
            });
        } else {
            try {
                JSONObject serverResult = new JSONObject(response);
                final int statusCode = serverResult.getInt("statusCode");

                
                if (statusCode != 0) {
                    final String message = serverResult.getString("description");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    switch (requestTag) {
                        case "getMessageList":
                            fetchedMessages.clear();
                            fetchedMessages = new JsonParser().parseMessageList(response);
                            refreshMessageList(requestTag);

                            break;
                        case "updateMessageList":
                            fetchedMessages.clear();
                            fetchedMessages = new JsonParser().parseMessageList(response);
                            refreshMessageList(requestTag);

                            break;
                        case "getGroupList":
                            applyUserRole(response);
                            break;
                        case "getCompanyPreference":
                            // A missing or non-numeric refreshTime throws and is only printed, so
                            // the timer stays off.
                            refreshTime = serverResult.getInt("refreshTime");

                            startRefreshTimer();
                    }

                }
            
            } catch (JSONException e) {
                e.printStackTrace();
            }
       
        }
        
    }
    
    @Override
    public void updateUserName(String userName) {
        ApiConstants.currentUser.setUserName(userName);
        // Depends on FragmentDrawer having set its static userNameListener before this runs.
        FragmentDrawer.userNameListener.showUserName(ApiConstants.currentUser.getUserName());
        
    }
    
    @Override
    public void onError(final String message, final String requestTag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null)
                    loadingDialog.dismissDialog();
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    @Override
    public void refreshMessages() {
        showLoading();
        sendMessageRequest("updateMessageList");
    }
    
    @Override
    public void onRefresh() {
        refreshMessages();
    }
    
    /**
     * Called by the refresh timer; it fetches quietly with no loader, and the "getMessageList" tag
     * means the list is redrawn only when its size changed.
     */
    @Override
    public void onTick() {
        sendMessageRequest("getMessageList");
    }
    
    @Override
    public void showOptionsDialog() {
        closeDrawer();
        OptionsDialog optionsDialog = new OptionsDialog(this, this);
        optionsDialog.show();
    }
    
    @Override
    public void openChangeMobile() {
        closeDrawer();
        Intent changeMobileIntent = new Intent(getApplicationContext(), ChangeMobileNo.class);
        startActivity(changeMobileIntent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    @Override
    public void openGroupsFromDrawer() {
        closeDrawer();
        openGroups();
    }
    
    @Override
    public void logout() {
        closeDrawer();
        appController.logout();
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // get data from the activity result handler
        ActivityResultInfo resultInfo = new MediaResultHandler().handleActivityResult(requestCode, resultCode, data, MainActivity.this);
        
        // if the result carries no data then just return
        if (resultInfo.getFilePath() == null || resultInfo.getFileName() == null) return;
        
        // send the result to the listener that is waiting for it
        MessageHandler activityHandler;
        
        if (ListenerHolder.messageHandler != null) {
            activityHandler = ListenerHolder.messageHandler;
            
        } else {
            if (OptionsDialog.instance == null) return;
            activityHandler = OptionsDialog.instance;
        }
        
        
        activityHandler.handleResult(resultInfo);
    }
    
    @Override
    public void onBackPressed() {
        // A second press within 1500 ms finishes the screen; after that delay the counter resets
        // and the next press only shows the hint again.
        if (backPressCount == 0) {
            backPressCount++;
            Toast.makeText(this, "Press BACK again to EXIT",
                    Toast.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    backPressCount = 0;
                }
            }, 1500);
        } else {
            finish();
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivPostMessage:
                Intent intent = new Intent(getApplicationContext(), Group.class);
                intent.putExtra("isComingToAddMessage", true);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
                
            case R.id.llGroups:
                openGroups();
                break;
                
            case R.id.ivMenuCloseButton:
                closeDrawer();
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The role arrives later from the group-list reply, so the adapter starts with a null role
        // until applyUserRole calls setRole.
        super.onCreate(savedInstanceState);
        // Opened with nobody signed in (a tapped notification, a restarted process): the start signs in again.
        if (ApiConstants.currentUser == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        
        instance = this;
        
        initViews();
        
        ApiConstants.drawerListener = this;
        
        
        messageAdapter = new MessageListAdapter(
                displayedMessages,
                MainActivity.this,
                userRole, "MainActivity");
        messageList.setAdapter(messageAdapter);
        
        if (ApiConstants.currentUser.getUserName() != null && ApiConstants.currentUser.getUserName().length() > 0) {
            FragmentDrawer.userNameListener.showUserName(ApiConstants.currentUser.getUserName());
        } else {
            // With no user name yet, a dialog that cannot be cancelled asks for one before the
            // screen is used.
            ConfirmDialog confirmDialog = new ConfirmDialog(MainActivity.this, this);
            confirmDialog.setCancelable(false);
            confirmDialog.show();
        }
        
        
        // The first load uses the "getMessageList" tag, so it fills the screen when the shown list
        // is empty and the fetched one is not.
        showLoading();
        sendMessageRequest("getMessageList");
        
        // implement refresh request
        messageRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refreshes with the "updateMessageList" tag, so the list is always
                // replaced whatever its size.
                messageRefreshLayout.setRefreshing(true);
                sendMessageRequest("updateMessageList");
            }
        });
        
        fetchGroupList();
        
        // Created here, but it is only started once refreshTime arrives. On the first resume
        // refreshTime is still 0, so onPostResume skips it and startRefreshTimer starts it later.
        refreshTimer = new OtpTimer();
        loadCompanyPreference(ApiConstants.companyId);
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Stops polling while the screen is not visible; onPostResume starts it again with the
        // last known refreshTime.
        if (refreshTimer != null)
            refreshTimer.cancel();
        
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        
        if (refreshTimer != null && refreshTime > 0)
            refreshTimer.start(this, refreshTime);
        
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Contacts load only when the first and only requested permission was granted; a
            // refusal leaves them unloaded.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            }
        }
    }
    
    @Override
    public void openContactUs() {
        closeDrawer();
        startActivity(new Intent(this,ContactUsActivity.class));
        
    }
    
    @Override
    public void reloadMessages() {
        ApiConstants.currentUser.setUserName(ApiConstants.currentUser.getUserName());
        showLoading();
        sendMessageRequest("getMessageList");
    }
}
