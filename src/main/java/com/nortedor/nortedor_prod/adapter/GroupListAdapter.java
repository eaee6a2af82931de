/*
 * Binds GroupItem rows and handles the actions on them. Each row shows the group logo, or initials
 * from InitialsHelper when the logo address is empty; edit and delete appear only on admin rows
 * outside select mode. Edit opens CreateGroupDialog with the listener. Delete checks the network,
 * remembers the group in selectedGroup and asks for confirmation; onConfirmed then sends a DELETE.
 * On statusCode 0 onResponse refreshes through the RefreshListener, otherwise it shows the
 * server's message.
 */
package com.nortedor.nortedor_prod.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.activities.AddMessage;
import com.nortedor.nortedor_prod.activities.GroupMessageList;
import com.nortedor.nortedor_prod.dialog.ConfirmationDialog;
import com.nortedor.nortedor_prod.dialog.CreateGroupDialog;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.ApiCallback;
import com.nortedor.nortedor_prod.listener.RefreshListener;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.GroupItem;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.InitialsHelper;
import com.nortedor.nortedor_prod.utilities.NetworkChecker;

import java.util.ArrayList;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's groups. A row opens the group's messages, or in select mode the new message form for
 * that group. Admins can edit or delete a group from its row.
 */
public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder> implements ApiCallback, ResponseListener {
    private ArrayList<GroupItem> groups;
    private Activity activity;
    /**
     * True when the list is used to pick a group for a new message. Rows then open AddMessage and
     * hide the admin buttons.
     */
    private boolean isSelectMode;
    /**
     * Told to reload after a delete succeeds, and passed to CreateGroupDialog for edits.
     */
    private RefreshListener listener;
    private InitialsHelper initialsHelper;
    private LoadingDialog loadingDialog;
    /**
     * The group whose delete was asked for; the confirmation acts on it.
     */
    private GroupItem selectedGroup;

    public GroupListAdapter(ArrayList<GroupItem> groups, Activity activity, boolean isSelectMode, RefreshListener listener) {
        this.groups = groups;
        this.activity = activity;
        this.isSelectMode = isSelectMode;
        this.listener = listener;
        initialsHelper = new InitialsHelper();
    }

    /**
     * Keeps the list passed in as the new backing list, without copying it, and redraws every row.
     */
    public void updateGroups(ArrayList<GroupItem> list) {
        groups = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_row, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        final GroupItem group = groups.get(position);
        String name = group.getGroupName();
        String role = group.getRole();

        holder.groupName.setText(name);
        holder.role.setText(role);

        // The address must not be null. An empty one switches the row from the logo to initials
        // made from the group name.
        final String logo = group.getGroupLogoUrl();
        if (logo.length() > 0) {
            holder.groupLogo.setVisibility(View.VISIBLE);
            holder.shortName.setVisibility(View.GONE);
            Glide.with(activity).load(logo).thumbnail(0.5f).into(holder.groupLogo);
        } else {
            holder.groupLogo.setVisibility(View.GONE);
            holder.shortName.setVisibility(View.VISIBLE);
            holder.shortName.setText(initialsHelper.getInitials(name));
        }

        // edit and delete are for admins, and not while picking a group for a new message
        if (!isSelectMode && role.equalsIgnoreCase("admin")) {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.editButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        }

        // Listeners are set on every bind, so a recycled row always acts on the group now bound to
        // it.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGroup(group);
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateGroupDialog createGroupDialog = new CreateGroupDialog(activity, listener, true, group);
                createGroupDialog.setCancelable(false);
                createGroupDialog.show();
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the confirmation is not shown at all; only the no-connection
                // message appears.
                if (new NetworkChecker(activity).isNetworkAvailable()) {
                    // Stored before the dialog opens because onConfirmed receives only a status
                    // and a tag, not the group.
                    selectedGroup = group;
                    String text = activity.getResources().getString(R.string.confirmationForDeleteGroup);
                    ConfirmationDialog confirmationDialog = new ConfirmationDialog(activity, "showYesButton",
                            "confirmForDeleteGroup", "Alert!", text, GroupListAdapter.this);
                    confirmationDialog.setCancelable(false);
                    confirmationDialog.setCanceledOnTouchOutside(false);
                    confirmationDialog.show();
                } else {
                    String message = activity.getResources().getString(R.string.noInternetConnectionMessage);
                    new MessageDialog(activity, "Alert!", message).show();
                }
            }
        });
    }

    /**
     * Both modes pass the name and the id under the same keys; only the full group view also gets
     * the role and the logo address.
     */
    private void openGroup(GroupItem group) {
        Intent intent;
        if (isSelectMode) {
            intent = new Intent(activity, AddMessage.class);
            intent.putExtra("groupName", group.getGroupName());
            intent.putExtra("gropuId", group.getGroupId());
        } else {
            intent = new Intent(activity, GroupMessageList.class);
            intent.putExtra("groupName", group.getGroupName());
            // GroupMessageList reads the id under this spelling
            intent.putExtra("gropuId", group.getGroupId());
            intent.putExtra("role", group.getRole());
            // passed on to screens that load it as it is: JsonParser already made it the full address
            intent.putExtra("groupLogoUrl", group.getGroupLogoUrl());
        }
        activity.startActivity(intent);
        // Called right after startActivity, so the slide animation applies to this launch.
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Acts only on "yes" for the delete tag while a group is remembered; any other answer leaves
     * the groups untouched. selectedGroup is not cleared, so it keeps the last group asked about.
     */
    @Override
    public void onConfirmed(String status, String tag) {
        if (status.equals("yes") && tag.equals("confirmForDeleteGroup") && selectedGroup != null) {
            deleteGroup(selectedGroup);
        }
    }

    private void deleteGroup(GroupItem group) {
        showLoadingDialog();
        // Sends a DELETE that carries the caller and the group as headers. onResponse does not
        // check the tag "deleteGroup".
        Request request = new Request.Builder()
                .url(ApiConstants.deleteGroupUrl)
                .addHeader("userid", ApiConstants.currentUser.getUserId())
                .addHeader("groupid", group.getGroupId())
                .delete()
                .build();
        new ApiClient().sendRequest(request, this, "deleteGroup");
    }

    @Override
    public void onResponse(String response, String tag) {
        // The loading dialog is closed first on every response, before the body is examined.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
            }
        });

        // Matched as text before parsing, because a 404 page is not JSON.
        if (response.contains("404 Not Found")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = activity.getResources().getString(R.string.title404);
                    String message = activity.getResources().getString(R.string.error_message404);
                    new MessageDialog(activity, title, message).show();
                }
            });
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            int statusCode = jsonObject.getInt("statusCode");
            if (statusCode == 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the owner reloads the groups through the listener; the
                        // adapter does not remove the row itself.
                        listener.onRefresh();
                    }
                });
            } else {
                final String message = jsonObject.optString("message");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MessageDialog(activity, "Alert!", message).show();
                    }
                });
            }
        } catch (JSONException e) {
            // A body that is not JSON or has no statusCode is only logged.
            e.printStackTrace();
        }
    }

    @Override
    public void onError(final String message, String tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The dialog is made once and kept; later deletes show the same one again without a reset.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowLayout;
        ImageView groupLogo;
        TextView shortName;
        TextView groupName;
        TextView role;
        ImageView editButton;
        ImageView deleteButton;

        private GroupViewHolder(View itemView) {
            super(itemView);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.llGroupRow);
            groupLogo = (ImageView) itemView.findViewById(R.id.ivGroupLogo);
            shortName = (TextView) itemView.findViewById(R.id.tvGroupShortName);
            groupName = (TextView) itemView.findViewById(R.id.tvGroupRowName);
            role = (TextView) itemView.findViewById(R.id.tvGroupRole);
            editButton = (ImageView) itemView.findViewById(R.id.ivEditGroup);
            deleteButton = (ImageView) itemView.findViewById(R.id.ivDeleteGroup);
        }
    }
}
