/*
 * Fetches a group's member list with a GET request that carries the signed-in user's id and the
 * group id as headers, then parses the JSON reply and hands the result to the recycler view's
 * adapter. Loading starts in onCreateView and can be repeated through reload, which other screens
 * reach via the static currentInstance after they change a member. The progress dialog is created
 * once and reset on later loads, and every response path dismisses it on the UI thread first.
 */
package com.nortedor.nortedor_prod.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import okhttp3.Request;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.adapter.JoinedMemberAdapter;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.MemberListCallback;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.GroupMember;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.JsonParser;
import com.nortedor.nortedor_prod.utilities.NetworkChecker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinMemberListFragment extends Fragment implements ResponseListener, MemberListCallback {

    protected RecyclerView memberRecyclerView;

    /**
     * Replaced wholesale by each successful parse rather than edited in place, so new rows reach
     * the screen only through the adapter's updateMembers call.
     */
    ArrayList<GroupMember> members;
    JoinedMemberAdapter memberAdapter;

    private LoadingDialog loadingDialog;

    String groupId, groupName;
    /**
     * A static handle to the most recently created view, set in onCreateView. The add-member form
     * uses it to trigger a reload.
     */
    public static MemberListCallback currentInstance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_join_member_list_layout, null);

        memberRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvJoinedMemberList);
        members = new ArrayList<>();
        memberRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        memberAdapter = new JoinedMemberAdapter(members, getActivity());
        memberRecyclerView.setAdapter(memberAdapter);

        if (getArguments() != null) {
            groupId = getArguments().getString("groupId");
            groupName = getArguments().getString("groupName");
        }

        currentInstance = this;

        // groupId is read from the arguments above before this call, since it is sent as a header.
        loadMembers();
        return rootView;
    }

    private void loadMembers() {
        if (new NetworkChecker(getContext()).isNetworkAvailable()) {
            // With no signed-in user the load is skipped, with no message and no request.
            if (ApiConstants.currentUser != null && ApiConstants.currentUser.getUserId().length() > 0) {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(getActivity());
                } else {
                    loadingDialog.reset();
                }
                loadingDialog.setCancelable(false);
                loadingDialog.show();

                String urlPath = ApiConstants.getGroupMemberListUrl;

                Request request = new Request.Builder()
                        .url(urlPath)
                        .header("User-Agent", "OkHttp Headers.java")
                        .addHeader("userid", ApiConstants.currentUser.getUserId())
                        .addHeader("groupid", groupId)
                        .get()
                        .build();

                // The request type is echoed back to onResponse, which only parses bodies tagged
                // "getGroupMemberList".
                new ApiClient().sendRequest(request, this, "getGroupMemberList");
            }
        } else {
            String message = getResources().getString(R.string.noInternetConnectionMessage);
            MessageDialog messageDialog = new MessageDialog(getActivity(), "Alert!", message);
            messageDialog.show();
        }
    }

    @Override
    public void onResponse(String responseBody, String requestType) {
        // The screen was left before the answer came: there is nothing to show it on.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }
            }
        });

        // Either marker means the server returned an HTML page rather than JSON, so the error
        // dialog is shown and parsing is skipped.
        if (responseBody.contains("404 Not Found") || responseBody.contains("<html>")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = getResources().getString(R.string.title404);
                    String message = getResources().getString(R.string.error_message404);
                    new MessageDialog(getActivity(), title, message).show();
                }
            });
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            int responseStatus = jsonObject.getInt("statusCode");

            // Any nonzero status is shown as a toast with the server's description, and the list
            // is left unchanged.
            if (responseStatus != 0) {
                final String description = jsonObject.getString("description");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), description, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            if (requestType.equals("getGroupMemberList")) {
                members.clear();
                // Parsing runs on the calling thread. The field then points to the new list, which
                // the UI runnable reads.
                members = new JsonParser().parseGroupMembers(responseBody);

                // An empty result never reaches the adapter, so the rows already on screen are
                // kept.
                if (members.size() > 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (memberAdapter != null) {
                                memberAdapter.updateMembers(members);
                            }
                        }
                    });
                }
            }

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onError(final String message, String requestType) {
        // Same guard as in onResponse: a detached fragment has no activity to post to.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismissDialog();
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void reload() {
        // The entry point for other screens. It repeats the network check and may show the
        // no-internet dialog.
        loadMembers();
    }
}
