/*
 * Lists the user's groups in a RecyclerView, loaded from the server with the user and company ids
 * held in ApiConstants. onCreate builds the adapter over the shared groups list, shows a loading
 * dialog and calls fetchGroupList. ApiClient later calls onResponse or onError, which move to the
 * UI thread to refill groups, update the adapter and dismiss the dialog and the swipe spinner.
 * With the "isComingToAddMessage" extra set to true it runs in select mode and keeps only groups
 * where the user's role is admin or incharge. Activity results are passed on to the open
 * CreateGroupDialog.
 */
package com.nortedor.nortedor_prod.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.adapter.GroupListAdapter;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.dialog.CreateGroupDialog;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.RefreshListener;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.ActivityResultInfo;
import com.nortedor.nortedor_prod.model.GroupItem;
import com.nortedor.nortedor_prod.utilities.ActionBarHelper;
import com.nortedor.nortedor_prod.utilities.ActivityLogger;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.JsonParser;
import com.nortedor.nortedor_prod.utilities.MediaResultHandler;
import com.nortedor.nortedor_prod.utilities.NetworkChecker;
import com.nortedor.nortedor_prod.utilities.ToolbarHelper;

import java.util.ArrayList;

public class Group extends AppCompatActivity implements View.OnClickListener, ResponseListener, RefreshListener {
    protected TextView titleView;
    /**
     * The adapter is built over this same list; onResponse clears and refills it on the UI thread,
     * then hands it to updateGroups.
     */
    ArrayList<GroupItem> groups = new ArrayList<>();
    /**
     * Read once from the intent in onCreate. In select mode the can-create flag is never parsed,
     * so the create-group row stays hidden, and the list is filtered by role.
     */
    boolean isSelectMode;
    /**
     * Created on first use and then reused; showLoadingDialog calls reset on it instead of making
     * a new one.
     */
    LoadingDialog loadingDialog;
    ActivityLogger logger = ActivityLogger.getLogger(Group.class);
    /**
     * Written on the thread that delivers onResponse and read inside the UI runnable posted right
     * after.
     */
    private boolean canCreateGroup;
    protected Toolbar toolbar;
    protected RecyclerView groupList;
    protected SwipeRefreshLayout swipeRefresh;
    protected LinearLayout createGroupLayout;
    GroupListAdapter groupAdapter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        super.setContentView(R.layout.activity_group_list);
        setupViews();
        new ToolbarHelper().configure(Group.this, toolbar, logger);

        if (getIntent().hasExtra("isComingToAddMessage")) {
            isSelectMode = getIntent().getBooleanExtra("isComingToAddMessage", false);
            if (isSelectMode) {
                titleView.setText(getResources().getString(R.string.selectDevice));
            }
        }
        // The adapter gets the groups reference itself, so refilling that list in onResponse
        // changes what it shows.
        groupAdapter = new GroupListAdapter(groups, Group.this, isSelectMode, Group.this);
        groupList.setAdapter(groupAdapter);

        // The dialog is shown before fetching because fetchGroupList dismisses it on every path
        // that sends nothing.
        showLoadingDialog();
        fetchGroupList();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Unlike onRefresh, the swipe path shows only the spinner and no loading dialog.
                swipeRefresh.setRefreshing(true);
                fetchGroupList();
            }
        });
    }

    private void showCreateGroupDialog() {
        // The dialog gets a fresh GroupItem and false as its third argument, and cannot be
        // cancelled by tapping outside or pressing back.
        CreateGroupDialog createGroupDialog = new CreateGroupDialog(Group.this, Group.this, false, new GroupItem());
        createGroupDialog.setCancelable(false);
        createGroupDialog.show();
    }

    private void setupViews() {
        titleView = (TextView) findViewById(R.id.toolbar_title);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srlGroupLayout);
        createGroupLayout = (LinearLayout) findViewById(R.id.llCreateGroup);
        createGroupLayout.setOnClickListener(this);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ActionBarHelper.setupToolbar(toolbar);
        groupList = (RecyclerView) findViewById(R.id.rv_groupList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        groupList.setLayoutManager(layoutManager);
        groupList.setItemAnimator(new DefaultItemAnimator());
    }

    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(Group.this);
        } else {
            loadingDialog.reset();
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * A request is sent only when the device is online, currentUser is set, its user id is
     * non-empty and companyId is non-empty.
     */
    private void fetchGroupList() {
        boolean conValue = new NetworkChecker(Group.this).isNetworkAvailable();
        if (conValue) {
            if (ApiConstants.currentUser != null) {
                // If any id check fails, no message is shown and control drops to the cleanup at
                // the end of the method.
                if (ApiConstants.currentUser.getUserId() != null
                        && ApiConstants.currentUser.getUserId().length() > 0
                        && ApiConstants.companyId.length() > 0) {
                    // The user and company ids go as the "userid" and "companyid" parameters. The
                    // tag "getGroupList" comes back as requestTag in onResponse.
                    String url = ApiConstants.getUserGroupListUrl;
                    Request request = new Request.Builder().url(url).header("User-Agent", "OkHttp Headers.java")
                            .addHeader("userid", ApiConstants.currentUser.getUserId())
                            .addHeader("companyid", ApiConstants.companyId)
                            .get()
                            .build();
                    new ApiClient().sendRequest(request, Group.this, "getGroupList");
                    // This return skips the cleanup below, so the loader and spinner stay up until
                    // onResponse or onError closes them.
                    return;
                }
            }
        } else {
            // Offline: an alert is shown, then control falls through to stop the spinner and
            // dismiss the loader.
            String noInternetMessage = getResources().getString(R.string.noInternetConnectionMessage);
            new MessageDialog(Group.this, "Alert!", noInternetMessage).show();
        }
        // nothing was sent, so no answer will close the loader or the swipe spinner
        swipeRefresh.setRefreshing(false);
        if (loadingDialog != null) loadingDialog.dismissDialog();
    }

    // implement interfaces
    @Override
    public void onResponse(String response, String requestTag) {
        if (!isSelectMode) {
            // Parsing happens on the callback thread; only the view changes are posted to the UI
            // thread.
            canCreateGroup = new JsonParser().parseCanCreateGroup(response);
        }
        final ArrayList<GroupItem> groupItems = new JsonParser().parseGroupList(response);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing sets the row back to hidden, so once a response allows creating it stays
                // visible for this activity.
                if (canCreateGroup) {
                    createGroupLayout.setVisibility(View.VISIBLE);
                }
                swipeRefresh.setRefreshing(false);
                groups.clear();
                // now check if the groups need for add message.
                if (isSelectMode) {
                    for (int i = 0; i < groupItems.size(); i++) {
                        // Roles are lowercased before comparing, so "Admin" or "InCharge" pass the
                        // filter and "member" is dropped.
                        String role = groupItems.get(i).getRole().toLowerCase();
                        if (role.equals("admin") || role.equals("incharge")) {
                            groups.add(groupItems.get(i));
                        }
                    }
                } else {
                    groups.addAll(groupItems);
                }

                loadingDialog.dismissDialog();
                groupAdapter.updateGroups(groups);
            }
        });
    }

    @Override
    public void onError(final String message, String requestTag) {
        // Clears the same UI state as a successful response and shows the server or client error
        // text in a long toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                if (loadingDialog != null)
                    loadingDialog.dismissDialog();
                Toast.makeText(Group.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Unlike the swipe listener, this refresh path shows the loading dialog before fetching.
        showLoadingDialog();
        fetchGroupList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        MediaResultHandler resultHandler = new MediaResultHandler();
        // MediaResultHandler turns the raw result into an ActivityResultInfo. It is sent to the
        // static activeDialog only while a CreateGroupDialog is open; otherwise it is dropped.
        ActivityResultInfo resultInfo = resultHandler.handleActivityResult(requestCode, resultCode, intent, Group.this);

        if (CreateGroupDialog.activeDialog != null) {
            CreateGroupDialog.activeDialog.onMediaResult(resultInfo);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llCreateGroup:
                showCreateGroupDialog();
                break;
            default:
                break;
        }
    }
}
