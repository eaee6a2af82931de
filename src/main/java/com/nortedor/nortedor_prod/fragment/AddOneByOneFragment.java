/*
 * A form that adds a phone number to a group. After another screen calls showEditMember or
 * showUpdateRole through the static currentInstance, the same form instead changes a member's
 * number or role. The pendingAction string holds the mode: onClick uses it to pick the submit
 * method, and it is also the request type handed to the network client, so onResponse can route
 * each answer to the matching success handler. Each submit validates the number, shows a blocking
 * progress dialog and posts a form. A successful update resets the form to add mode and asks the
 * member list fragment to reload.
 */
package com.nortedor.nortedor_prod.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.FormBody;
import okhttp3.Request;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.adapter.RoleAdapter;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.MemberRoleCallback;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.GroupMember;
import com.nortedor.nortedor_prod.model.MemberType;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.JsonFileReader;
import com.nortedor.nortedor_prod.utilities.JsonParser;
import com.nortedor.nortedor_prod.utilities.NetworkChecker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddOneByOneFragment extends Fragment implements View.OnClickListener, ResponseListener, MemberRoleCallback {

    private Activity activity;

    protected TextView addMemberButton;
    protected EditText mobileEditText, newMobileEditText;
    protected TextView roleTextView;
    protected LinearLayout newMobileLayout;

    /**
     * Holds one of "AddMember", "UpdateMobile" or "UpdateRole". The two update values double as
     * request types, so they must stay equal to the case labels in onResponse.
     */
    private String pendingAction;
    private String groupId, groupName;

    private RoleAdapter roleAdapter;
    private Dialog roleDialog;

    /**
     * editUserId is set by showEditMember and posted by submitUpdateMobile. userInGroupId is set
     * by showUpdateRole and posted by submitUpdateRole.
     */
    String editUserId, userInGroupId;
    private LoadingDialog loadingDialog;

    /**
     * The role choices come from a bundled JSON asset. The role picker's adapter receives this
     * list the first time the picker is built.
     */
    private ArrayList<MemberType> memberTypes;
    /**
     * A static handle to the most recently created view of this fragment, through which other
     * screens push a member into edit or role mode. It is overwritten each time onCreateView runs.
     */
    public static MemberRoleCallback currentInstance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_one_by_one_layout, null);

        // Without arguments both values stay null. groupId is the value posted when adding a
        // member.
        if (getArguments() != null) {
            groupId = getArguments().getString("groupId");
            groupName = getArguments().getString("groupName");
        }

        memberTypes = new ArrayList<>();
        activity = getActivity();

        bindViews(rootView);

        currentInstance = this;

        // Each new view starts in add mode, whatever mode a previous view was left in.
        pendingAction = "AddMember";
        // and gets a role picker of its own, bound to its own role label
        roleDialog = null;
        roleAdapter = null;
        // Replaces the empty list created above with the parsed asset contents.
        memberTypes = loadMemberTypes();

        return rootView;
    }

    @Override
    public void showEditMember(GroupMember member) {
        // Locks the current number, reveals the new-number row and relabels the button. The
        // member's user id is stored below for the later post.
        startUpdateMobile(member.getMobileNo());

        this.editUserId = member.getUserId();

        roleTextView.setText(member.getRole());
        // With no listener the role label cannot open the picker, so only the number can change in
        // this mode. onUpdateSuccess restores the listener.
        roleTextView.setOnClickListener(null);
    }

    private void startUpdateMobile(String mobileNo) {
        pendingAction = "UpdateMobile";

        mobileEditText.setEnabled(false);
        newMobileLayout.setVisibility(View.VISIBLE);
        addMemberButton.setText(R.string.updateMobile);
        mobileEditText.setText(mobileNo);
    }

    @Override
    public void showUpdateRole(GroupMember member) {
        // Unlike the mobile mode, this mode also opens the role picker at once.
        startUpdateRole(member.getMobileNo());

        userInGroupId = member.getUserInGroupId();
        // The member's current role stands until another is picked.
        roleTextView.setText(member.getRole());
        roleTextView.setOnClickListener(this);
    }

    private void startUpdateRole(String mobileNo) {
        pendingAction = "UpdateRole";

        // The new-number row is hidden because only the role is posted in this mode.
        newMobileLayout.setVisibility(View.GONE);
        addMemberButton.setText(R.string.updateRole);

        this.mobileEditText.setText(mobileNo);
        this.mobileEditText.setEnabled(false);

        // The picker is built once a view and then reused, so the list and label passed on the first
        // call stay bound.
        showRoleDialog(this.memberTypes, this.roleTextView);
    }

    @Override
    public void onResponse(String responseBody, String requestType) {
        // A body with this text is an HTML error page rather than JSON, so it is reported and the
        // method returns before parsing. The progress dialog is dismissed here because
        // hideProgress below is never reached on this path.
        if (responseBody.contains("404 Not Found")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismissDialog();
                    }

                    String title = getResources().getString(R.string.title404);
                    String message = getResources().getString(R.string.error_message404);
                    new MessageDialog(activity, title, message).show();
                }
            });
            return;
        }

        try {
            // The dialog is dismissed before parsing, so it closes even when the body is not valid
            // JSON and the catch below takes the error.
            hideProgress();

            JSONObject jsonObject = new JSONObject(responseBody);
            int responseStatus = jsonObject.getInt("statusCode");

            // Status 0 means success and is routed by request type. Status 2 only clears the add
            // form and shows nothing. Any other code shows the server's "description" field, which
            // must be present or getString throws into the catch below.
            switch (responseStatus) {
                case 0:
                    switch (requestType) {
                        case "joinMemberInGroup":
                            onAddSuccess();
                            break;
                        case "UpdateRole":
                            onUpdateSuccess(requestType);
                            break;
                        case "UpdateMobile":
                            onUpdateSuccess(requestType);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // For an update request, status 2 leaves the form as it is.
                    if (requestType.equals("joinMemberInGroup")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mobileEditText.setText("");
                                roleTextView.setText("");
                            }
                        });
                    }
                    break;
                default:
                    final String description = jsonObject.getString("description");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new MessageDialog(activity, "Error!", description).show();
                        }
                    });
                    break;
            }

        } catch (JSONException exception) {
            // Malformed JSON is only logged, so the user sees nothing beyond the closed progress
            // dialog.
            exception.printStackTrace();
        }
    }

    private void onUpdateSuccess(final String requestType) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The new number is read before the fields are cleared below; clearing first would
                // leave the message with an empty number.
                String message;

                if (requestType.equals("UpdateMobile")) {
                    message = newMobileEditText.getText().toString() + " mobile number has been updated in this group";
                } else {
                    message = "Selected member role has been changed.";
                }

                mobileEditText.setText("");
                newMobileEditText.setText("");
                roleTextView.setText("");
                // back to add mode, or the form would stay locked on the updated member
                pendingAction = "AddMember";
                mobileEditText.setEnabled(true);
                newMobileLayout.setVisibility(View.GONE);
                addMemberButton.setText(R.string.addMemberButton);
                // Re-enables the role picker, which showEditMember turned off.
                roleTextView.setOnClickListener(AddOneByOneFragment.this);

                // Depends on the list fragment having created its view, since its currentInstance
                // is only set in its onCreateView.
                JoinMemberListFragment.currentInstance.reload();
                new MessageDialog(activity, "Successfully", message).show();

                // Moves the pager back to its first page once the update succeeds. The pager is
                // looked up in the hosting activity's layout.
                ViewPager viewPager = (ViewPager) activity.findViewById(R.id.viewPager);
                viewPager.setCurrentItem(0);
            }
        });
    }

    private void onAddSuccess() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The number is read before clearing, as in onUpdateSuccess. The form stays in add
                // mode, so several members can be added in a row.
                String message = mobileEditText.getText().toString() + " mobile number has been added in this group";

                mobileEditText.setText("");
                roleTextView.setText("");

                new MessageDialog(activity, "Successfully", message).show();
            }
        });
    }

    @Override
    public void onError(final String message, String requestType) {
        // Called for transport failures, which may arrive off the UI thread, hence the posting.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }

                // Network failures show the error message as a toast.
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Two views route here, the submit row and the role label. Both are wired in bindViews,
        // and the role label is wired again by showUpdateRole.
        switch (v.getId()) {
            case R.id.llAddMember:
                // The submit button's action depends on the current editing mode
                switch (this.pendingAction) {
                    case "AddMember":
                        submitJoinMember();
                        break;
                    case "UpdateMobile":
                        submitUpdateMobile(ApiConstants.editMemberMobileNoUrl, this.pendingAction);
                        break;
                    case "UpdateRole":
                        submitUpdateRole(ApiConstants.editMemberRoleUrl, this.pendingAction);
                        break;
                    default:
                        break;
                }
                break;

            case R.id.tvRole:
                showRoleDialog(memberTypes, roleTextView);
                break;

            default:
                break;
        }
    }

    private void submitUpdateMobile(String url, String requestType) {
        MessageDialog messageDialog;

        if (!new NetworkChecker(getActivity()).isNetworkAvailable()) {
            String message = activity.getResources().getString(R.string.noInternetConnectionMessage);
            messageDialog = new MessageDialog(activity, "Alert!", message);
            messageDialog.show();

            return;
        }

        // Together the two tests accept only a length of exactly ten: "98765" (5) is rejected and
        // "9876543210" (10) passes. Unlike the add path, the text is not trimmed, so a trailing
        // space counts toward the length.
        if (this.newMobileEditText.getText().length() <= 0 || this.newMobileEditText.getText().length() != 10) {
            messageDialog = new MessageDialog(activity, "Alert!", "Please enter valid mobile number.");
            messageDialog.show();

            return;
        }

        showProgress();

        FormBody.Builder body = new FormBody.Builder();
        body.add("mobileno", newMobileEditText.getText().toString());
        // Only the member's user id from showEditMember goes with the new number; the old number
        // is not posted.
        body.add("mobileNoEditUserId", editUserId);

        postRequest(body, url, requestType);
    }

    private void submitUpdateRole(String url, String requestType) {
        MessageDialog messageDialog;

        if (!new NetworkChecker(getActivity()).isNetworkAvailable()) {
            String message = activity.getResources().getString(R.string.noInternetConnectionMessage);
            messageDialog = new MessageDialog(activity, "Alert!", message);
            messageDialog.show();

            return;
        }

        // The number checked here is the disabled field filled by showUpdateRole, so the check
        // normally passes. The role is not checked, so an empty label is posted as an empty role.
        if (this.mobileEditText.getText().length() <= 0 || this.mobileEditText.getText().length() != 10) {
            messageDialog = new MessageDialog(activity, "Alert!", "Please enter valid mobile number.");
            messageDialog.show();

            return;
        }

        showProgress();

        FormBody.Builder body = new FormBody.Builder();
        body.add("role", roleTextView.getText().toString());
        // userInGroupId is the value stored by showUpdateRole for the chosen member.
        body.add("useringroupid", this.userInGroupId);

        postRequest(body, url, requestType);
    }

    private void submitJoinMember() {
        MessageDialog messageDialog;

        if (!new NetworkChecker(getActivity()).isNetworkAvailable()) {
            String message = activity.getResources().getString(R.string.noInternetConnectionMessage);
            messageDialog = new MessageDialog(activity, "Alert!", message);
            messageDialog.show();

            return;
        }

        // The length check uses the trimmed text, the same number that is sent.
        if (this.mobileEditText.getText().length() <= 0 || this.mobileEditText.getText().toString().trim().length() != 10) {
            messageDialog = new MessageDialog(activity, "Alert!", "Please enter valid mobile number.");
            messageDialog.show();

            return;
        }

        showProgress();

        String url = ApiConstants.addUserIntoGroupUrl;

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("groupId", this.groupId);
        // The role is whatever the label shows, so an empty string is sent if no role was picked.
        formBody.add("role", this.roleTextView.getText().toString());
        formBody.add("mobile", this.mobileEditText.getText().toString().trim());

        // The request type "joinMemberInGroup" is what onResponse matches to run onAddSuccess.
        // This path uses ApiClient.postForm rather than postRequest and passes the user id as a
        // separate argument.
        new ApiClient().postForm(url, ApiConstants.currentUser.getUserId(), formBody, "joinMemberInGroup", this);
    }

    private void postRequest(FormBody.Builder formBody, String urlPath, String requestType) {
        // ApiConstants.currentUser must be set before any update is submitted, or the getUserId
        // call for the userid header throws.
        Request request = new Request.Builder()
                .url(urlPath)
                .header("User-Agent", "OkHttp Headers.java")
                .addHeader("userid", ApiConstants.currentUser.getUserId())
                .post(formBody.build())
                .build();

        // requestType is passed along so the client can hand it back with the response or the
        // error.
        new ApiClient().sendRequest(request, this, requestType);
    }

    private void showRoleDialog(ArrayList<MemberType> roleArrayList, TextView roleText) {
        // Built only once a view. Later calls just show it again and ignore their arguments.
        if (roleDialog == null && getActivity() != null) {
            roleDialog = new Dialog(getActivity(), R.style.DialogTheme);

            if (roleDialog.getWindow() != null) {
                roleDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }

            roleDialog.setContentView(R.layout.dialog_member_type_layout);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            RecyclerView recyclerView = (RecyclerView) roleDialog.findViewById(R.id.recycler_view);

            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // The adapter receives the dialog and the label along with the list, and it is created
            // only once per view because roleAdapter is reset to null only in onCreateView.
            if (roleAdapter == null) {
                roleAdapter = new RoleAdapter(getActivity(), roleDialog, roleArrayList, roleText);
            }

            recyclerView.setAdapter(roleAdapter);

            roleDialog.setCancelable(true);

            // Show the role picker at the bottom of the screen, full width
            Window window = roleDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.BOTTOM;
            // Clears only the fullscreen flag bit and leaves the other window flags as they were.
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(layoutParams);
            // Called after setAttributes, which would otherwise reset the width and height from
            // layoutParams.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        roleDialog.show();
    }

    private ArrayList<MemberType> loadMemberTypes() {
        // The asset is read synchronously on the calling thread, which here is onCreateView.
        String memberTypeJson = new JsonFileReader().readAssetFile(getActivity(), "memberType.json");
        return new JsonParser().parseMemberTypes(memberTypeJson);
    }

    private void bindViews(View rootView) {
        mobileEditText = (EditText) rootView.findViewById(R.id.edtMobileNo);
        roleTextView = (TextView) rootView.findViewById(R.id.tvRole);
        // The role label opens the picker through onClick. showEditMember removes this listener
        // and a successful update restores it.
        roleTextView.setOnClickListener(this);

        // Only the label text of the submit control changes between modes; clicks are taken on the
        // surrounding llAddMember row below.
        addMemberButton = (TextView) rootView.findViewById(R.id.tvAddMember);

        newMobileEditText = (EditText) rootView.findViewById(R.id.edtNewMobileNo);
        newMobileLayout = (LinearLayout) rootView.findViewById(R.id.llNewMobileNo);

        rootView.findViewById(R.id.llAddMember).setOnClickListener(this);
    }

    private void showProgress() {
        // One dialog is created per fragment instance and reset for reuse. It is not cancelable,
        // so the user cannot resubmit while a request is pending.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        } else {
            loadingDialog.reset();
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    private void hideProgress() {
        // Posted to the UI thread because its caller, onResponse, can run on the network client's
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }
            }
        });
    }
}
