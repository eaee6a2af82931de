/*
 * Shows the messages of one group, chosen through intent extras (name, "gropuId", role, logo URL),
 * loaded by a GET whose headers carry the user, group and company ids. Every load goes through
 * fetchMessages with an action tag. "getMessageList" is used for the first load;
 * "updateMessageList" is used for swipe, refresh, tick and refreshMessages. onResponse uses the
 * tag to decide whether an empty result still replaces the adapter. The role decides which posting
 * and admin controls are visible. onCreate stores the activity in a static field so other code can
 * call its MessageActionListener methods.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Request;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.adapter.MessageListAdapter;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.MessageActionListener;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.ActivityResultInfo;
import com.nortedor.nortedor_prod.model.GroupMessage;
import com.nortedor.nortedor_prod.utilities.ActionBarHelper;
import com.nortedor.nortedor_prod.utilities.ActivityLogger;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.JsonParser;
import com.nortedor.nortedor_prod.utilities.ToolbarHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMessageList extends AppCompatActivity implements View.OnClickListener, ResponseListener, MessageActionListener {
    /**
     * Set in onCreate to the latest instance and not cleared anywhere in this class.
     */
    public static MessageActionListener currentInstance;
    private static final ActivityLogger logger = ActivityLogger.getLogger(GroupMessageList.class);
    /**
     * Each successful parse assigns a new list here, and a new adapter is built over it.
     */
    ArrayList<GroupMessage> messages;
    LoadingDialog loadingDialog;
    String groupName;
    String groupId;

    protected TextView titleView;
    protected Toolbar toolbar;
    protected RecyclerView messageRecycler;
    protected ImageView postButton;
    protected SwipeRefreshLayout swipeRefresh;

    // admin layout
    protected LinearLayout adminLayout;
    /**
     * Kept in lower case and compared with "admin" and "incharge" to decide what is visible.
     */
    String role;
    String groupLogoUrl;
    MessageListAdapter messageAdapter;
    ArrayList<ActivityResultInfo> messageItems;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        super.setContentView(R.layout.activity_group_message_list);

        // Published before the first fetch, so callbacks through this field can reach the activity
        // as soon as onCreate runs.
        currentInstance = GroupMessageList.this;
        setupViews();
        new ToolbarHelper().configure(GroupMessageList.this, toolbar, logger);
        Intent intent = getIntent();
        if (intent.hasExtra("groupName")) {
            groupName = intent.getStringExtra("groupName");
        }
        // The extra key is spelled "gropuId" here, and onClick sends AddMessage the same key.
        if (intent.hasExtra("gropuId")) {
            groupId = intent.getStringExtra("gropuId");
        }
        if (intent.hasExtra("role")) {
            role = intent.getStringExtra("role");
            // Lowercased so that values such as "Admin" still match the comparisons below.
            role = role.toLowerCase();
        }
        if (intent.hasExtra("groupLogoUrl")) {
            groupLogoUrl = intent.getStringExtra("groupLogoUrl");
        }

        // Admin sees the post button and the admin layout; incharge sees only the post button; any
        // other role gets the post button hidden.
        if (role.equals("admin") || role.equals("incharge")) {
            postButton.setVisibility(View.VISIBLE);
            if (role.equals("admin")) {
                adminLayout.setVisibility(View.VISIBLE);
            }
        } else {
            postButton.setVisibility(View.GONE);
        }

        // The lists exist before the request goes out: the answer may come back at once.
        messages = new ArrayList<>();
        messageItems = new ArrayList<>();
        // The first load uses the "getMessageList" tag, so an empty first result leaves the list
        // with no adapter.
        fetchMessages("getMessageList");
        titleView.setText(groupName);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                fetchMessages("updateMessageList");
            }
        });
    }

    private void fetchMessages(String action) {
        // Every fetch shows a non-cancelable loading dialog, reusing and resetting the existing
        // one after the first call.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(GroupMessageList.this);
        } else {
            loadingDialog.reset();
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        String url = ApiConstants.getGroupMessageListUrl;
        // The group id from the intent goes in the "groupid" header next to the user and company
        // ids from ApiConstants.
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "OkHttp Headers.java")
                .addHeader("userid", ApiConstants.currentUser.getUserId())
                .addHeader("groupid", groupId)
                .addHeader("companyid", ApiConstants.companyId)
                .get()
                .build();
        // The action string is the request tag that comes back to onResponse or onError.
        new ApiClient().sendRequest(request, GroupMessageList.this, action);
    }

    private void setupViews() {
        titleView = (TextView) findViewById(R.id.toolbar_title);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srlGroupMessageLayout);
        // adminLayout is the view with id llCreateGroup in this layout.
        adminLayout = (LinearLayout) findViewById(R.id.llCreateGroup);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ActionBarHelper.setupToolbar(toolbar);
        messageRecycler = (RecyclerView) findViewById(R.id.rv_messageList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        messageRecycler.setLayoutManager(layoutManager);
        messageRecycler.setItemAnimator(new DefaultItemAnimator());

        postButton = (ImageView) findViewById(R.id.ivPostMessage);
        postButton.setOnClickListener(this);

        // Tapping rlAddGroup opens the member screen for this group.
        findViewById(R.id.rlAddGroup).setOnClickListener(this);
    }

    @Override
    public void onResponse(String response, String action) {
        // The spinner and loader are closed first, whatever the response contains.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                if (loadingDialog != null)
                    loadingDialog.dismissDialog();
            }
        });

        // A "404 Not Found" body is detected by substring before any JSON parsing and shown in a
        // dialog instead.
        if (response.contains("404 Not Found")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = getResources().getString(R.string.title404);
                    String message = getResources().getString(R.string.error_message404);
                    new MessageDialog(GroupMessageList.this, title, message).show();
                }
            });
        } else {
            try {
                JSONObject rootObj = new JSONObject(response);
                // A statusCode of 0 means success; any other value only shows the "No Message
                // Found." toast and keeps the current list.
                if (rootObj.getInt("statusCode") == 0) {
                    if (action.equals("getMessageList")) {
                        messages.clear();
                        messages = new JsonParser().parseMessageList(response);
                        // Example: an empty first load keeps the screen without an adapter, while
                        // an empty update still swaps in an adapter over the empty list and clears
                        // what was shown.
                        if (messages.size() > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A new adapter is built on the UI thread for each result
                                    // rather than updating the old one; the role controls what the
                                    // adapter allows.
                                    messageAdapter = new MessageListAdapter(messages, GroupMessageList.this, role, "GroupMessageList");
                                    messageRecycler.setAdapter(messageAdapter);
                                }
                            });
                        }
                    } else if (action.equals("updateMessageList")) {
                        messages.clear();
                        messages = new JsonParser().parseMessageList(response);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messageAdapter = new MessageListAdapter(messages, GroupMessageList.this, role, "GroupMessageList");
                                messageRecycler.setAdapter(messageAdapter);
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GroupMessageList.this, "No Message Found.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (JSONException e) {
                // A malformed body is only logged; the loader was already dismissed above.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(final String message, String requestTag) {
        // Clears the spinner and loader and shows the error text in a long toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                if (loadingDialog != null)
                    loadingDialog.dismissDialog();
                Toast.makeText(GroupMessageList.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onRefresh() {
        // onRefresh, refreshMessages and onTick all do a full reload tagged "updateMessageList",
        // each time showing the loading dialog.
        fetchMessages("updateMessageList");
    }

    @Override
    public void refreshMessages() {
        fetchMessages("updateMessageList");
    }

    @Override
    public void onTick() {
        fetchMessages("updateMessageList");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivPostMessage:
                // AddMessage receives the group name and the id under the "gropuId" key.
                Intent intent = new Intent(getApplicationContext(), AddMessage.class);
                intent.putExtra("groupName", groupName);
                intent.putExtra("gropuId", groupId);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.rlAddGroup:
                // This screen reads "groupId", spelled normally, plus the name and logo URL. The
                // case then falls into default, which only breaks.
                intent = new Intent(GroupMessageList.this, JoinMemberAtGroupActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("groupName", groupName);
                intent.putExtra("groupLogoUrl", groupLogoUrl);
                startActivity(intent);
            default:
                break;
        }
    }
}
