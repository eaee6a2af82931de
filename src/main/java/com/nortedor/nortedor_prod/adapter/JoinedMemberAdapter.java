/*
 * Lists a group's members in a RecyclerView and drives the edit and delete actions on each row.
 * Every action first records its row in selectedPosition and opens a ConfirmationDialog whose
 * listener is this adapter, and onConfirmed then routes by the dialog's tag. A confirmed delete
 * shows a non-cancelable loading dialog and sends a DELETE request through ApiClient tagged
 * deleteMember. onResponse removes that row when the server returns statusCode 0. A confirmed edit
 * switches two pagers to their second page and hands the selected member to AddOneByOneFragment.
 */
package com.nortedor.nortedor_prod.adapter;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import okhttp3.FormBody;
import okhttp3.Request;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.network.ApiClient;
import com.nortedor.nortedor_prod.dialog.ConfirmationDialog;
import com.nortedor.nortedor_prod.dialog.LoadingDialog;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.ApiCallback;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.GroupMember;
import com.nortedor.nortedor_prod.fragment.AddMembersFragment;
import com.nortedor.nortedor_prod.fragment.AddOneByOneFragment;
import com.nortedor.nortedor_prod.utilities.ApiConstants;
import com.nortedor.nortedor_prod.utilities.InitialsHelper;
import com.nortedor.nortedor_prod.utilities.NetworkChecker;
import com.nortedor.nortedor_prod.utilities.PopupMenuHelper;
import com.nortedor.nortedor_prod.utilities.RandomHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinedMemberAdapter extends RecyclerView.Adapter<JoinedMemberAdapter.JoinedMemberViewHolder> implements ApiCallback,ResponseListener
{
    private Activity activity;
    private ArrayList<GroupMember> members;
    private InitialsHelper nameHelper;
    private RandomHelper colorHelper;
    private LoadingDialog loadingDialog;
    /**
     * Index of the row whose action is in progress. The click handlers write it, and onConfirmed,
     * removeMember and onResponse read it later. As an int field it starts at 0.
     */
    int selectedPosition;

    public JoinedMemberAdapter(ArrayList<GroupMember> members,Activity activity)
    {
        this.activity=activity;
        // The list is kept by reference, not copied, so members.remove in onResponse also shrinks
        // the list the caller passed in.
        this.members=members;
        nameHelper=new InitialsHelper();
        colorHelper=new RandomHelper();
    }
    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public JoinedMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(JoinedMemberViewHolder holder, int position) {
        bindMemberViewHolder(holder,position);
    }
    /**
     * The position is captured as final by the two click listeners set below. Each rebind replaces
     * both listeners, so they act on the position from the latest bind.
     */
    public void bindMemberViewHolder(final JoinedMemberViewHolder holder, final int position)
    {
        final  GroupMember member=members.get(position);
        try{
            // A named member shows the name and its initials. An unnamed one hides the name line
            // and uses the first two characters of the mobile number as the badge, so a number
            // starting 98 shows 98.
            if(member.getName()!=null&&member.getName().length()>0){
                holder.memberName.setVisibility(View.VISIBLE);
                holder.memberName.setText(member.getName());
                holder.shortName.setText(nameHelper.getInitials(member.getName()));
            }
            else{
                holder.memberName.setVisibility(View.GONE);
                // A mobile number shorter than two characters throws here. The catch at the end
                // then only logs it, and the rest of this row is left unbound.
                holder.shortName.setText(member.getMobileNo().substring(0,2));
            }
            holder.shortName.setTextColor(activity.getResources().getColor(colorHelper.randomColor()));
            holder.mobileNo.setText(""+member.getMobileNo());
           final String profilePicUrl=member.getProfilePic();
            if(profilePicUrl!=null&&profilePicUrl.length()>0){
                // The stored picture value is appended to ApiConstants.s3BucketUrl to form the
                // URL. thumbnail(0.5f) shows a half-resolution version while the full image loads.
                Glide.with(activity).load(ApiConstants.s3BucketUrl+profilePicUrl).thumbnail(0.5f).into(holder.profilePic);
            }
            else{
                // Clearing cancels any pending Glide load into this recycled ImageView, so it
                // stops showing a picture bound for an earlier member.
                Glide.with(activity).clear(holder.profilePic);
            }

            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenuHelper popupMenu=new PopupMenuHelper(activity,v);
                    popupMenu.getMenuInflater().inflate(R.menu.edit_member_popup_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemSelectListener(new PopupMenuHelper.OnMenuItemSelectListener() {
                        @Override
                        public boolean onMenuItemSelected(MenuItem item) {
                          ConfirmationDialog confirmationDialog;
                            String confirmationText;
                            // Both edit items only record the row and ask for confirmation. The
                            // tag given to ConfirmationDialog is the key onConfirmed switches on,
                            // so the strings must match there.
                            switch(item.getItemId()){
                                case R.id.editMobile:
                                    selectedPosition=position;
                                    confirmationText=activity.getResources().getString(R.string.confirmationForEditMemberMobile);
                                    confirmationDialog=new ConfirmationDialog(activity,"showYesButton","confirmForEditMemberMobileNo","Alert!",confirmationText,JoinedMemberAdapter.this);
                                    confirmationDialog.show();
                                    break;
                                case R.id.editRole:
                                    selectedPosition=position;
                                    confirmationText=activity.getResources().getString(R.string.confirmationForEditMemberRole);
                                    confirmationDialog=new ConfirmationDialog(activity,"showYesButton","confirmForEditMemberRole","Alert!",confirmationText,JoinedMemberAdapter.this);
                                    confirmationDialog.show();
                                    break;
                            }
                            // Returning true marks the selection as handled. Items other than the
                            // two edit ids do nothing.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NetworkChecker checker=new NetworkChecker(activity);
                    // Only deletion checks connectivity up front. With no network it shows a
                    // message dialog and leaves selectedPosition unchanged.
                    if(checker.isNetworkAvailable()){
                        selectedPosition=position;
                        String confirmationText=activity.getResources().getString(R.string.confirmationForDeleteMember);
                        ConfirmationDialog confirmationDialog=new ConfirmationDialog(activity,"showYesButton","confirmForDeleteMember","Alert!",confirmationText,JoinedMemberAdapter.this);
                        confirmationDialog.show();
                    }
                    else{
                        String message=activity.getResources().getString(R.string.noInternetConnectionMessage);
                        MessageDialog messageDialog=new MessageDialog(activity,"Alert!",message);
                        messageDialog.show();
                    }
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
@Override
    public void onResponse(String response,String tag) {
        // The loading dialog is dismissed on the UI thread before the body is looked at, so it
        // closes whatever the outcome. The null check covers a response arriving when
        // showLoadingDialog never ran.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(loadingDialog!=null)
                    loadingDialog.dismissDialog();
            }
        });
        // A plain-text 404 page is caught by substring match before JSON parsing, which would
        // otherwise throw on it.
        if(response.contains("404 Not Found")){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title=activity.getResources().getString(R.string.title404);
                    String message=activity.getResources().getString(R.string.error_message404);
                    MessageDialog messageDialog=new MessageDialog(activity,title,message);
                    messageDialog.show();
                }
            });
            return;
        }
    try {
        JSONObject jsonObject=new JSONObject(response);
        int statusCode=jsonObject.getInt("statusCode");
        // statusCode 0 means success. Only the deleteMember tag has work to do here, and any other
        // tag is ignored.
        if(statusCode==0){
            switch(tag){
                case "deleteMember":
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           // The removal and notifyDataSetChanged run together on the UI thread,
                           // so the list and the RecyclerView change in one step. The index
                           // removed is whatever selectedPosition holds when this runs.
                           members.remove(selectedPosition);
                            notifyDataSetChanged();
                        }
                    });
                    break;
            }
        }
        else{
          // Failures are expected to carry a description key. If it or statusCode is missing, the
          // JSONException is caught below and only logged, so the user sees nothing.
          final String description=jsonObject.getString("description");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity,description,Toast.LENGTH_LONG).show();
            }
        });

        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
    }
    /**
     * Swaps in a new list reference and redraws every row. selectedPosition is not reset, so
     * afterwards it indexes the new list.
     */
    public void updateMembers(ArrayList<GroupMember> items)
    {
        members=items;
        notifyDataSetChanged();
    }
    /**
     * Caches the row's views once so binding does not repeat findViewById. The casts require these
     * ids in joined_member_row to be those view types.
     */
    public class JoinedMemberViewHolder extends RecyclerView.ViewHolder{
        public ImageView profilePic;
        TextView shortName;
        TextView memberName;
        TextView mobileNo;
        LinearLayout editButton;
        LinearLayout deleteButton;
        private JoinedMemberViewHolder(View itemView)
        {
            super(itemView);
            profilePic= (ImageView) itemView.findViewById(R.id.ivProfilePic);
            shortName=(TextView)itemView.findViewById(R.id.tvShortProfileName);
            memberName=(TextView)itemView.findViewById(R.id.tvMemberName);
            mobileNo=(TextView)itemView.findViewById(R.id.tvMemberMobileNo);
            editButton=(LinearLayout)itemView.findViewById(R.id.llEdit);
            deleteButton=(LinearLayout)itemView.findViewById(R.id.llDelete);
        }
    }
    /**
     * Request failures end here: the loading dialog is closed, the message is shown as a long
     * toast, and the member list stays unchanged.
     */
    @Override
    public void onError(final String message,String tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(loadingDialog!=null)
                    loadingDialog.dismissDialog();
                Toast.makeText(activity,message,Toast.LENGTH_LONG).show();
            }
        });
    }
public JoinedMemberViewHolder createMemberViewHolder(ViewGroup parent,int viewType)
{
    // The row is inflated against parent with attachToRoot false, so the XML's layout params apply
    // and RecyclerView attaches the row itself.
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.joined_member_row, parent, false);
    JoinedMemberViewHolder holder=new JoinedMemberViewHolder(view);
    return holder;
}

    @Override
    public void onConfirmed(String status,String tag) {
        // Any status other than yes does nothing, so a declined dialog leaves selectedPosition set
        // but unused.
        if(status.equals("yes")){
            switch (tag){
                case "confirmForDeleteMember":
                    removeMember();
                    break;
                // The edit cases move the activity's pager with id viewPager and the static
                // AddMembersFragment.viewPager to page 1, the second page. They then pass the
                // member at selectedPosition to the static AddOneByOneFragment.currentInstance.
                // Both statics must be set, or a NullPointerException is thrown.
                case "confirmForEditMemberMobileNo":
                    ((ViewPager)activity.findViewById(R.id.viewPager)).setCurrentItem(1);
                        AddMembersFragment.viewPager.setCurrentItem(1);
                  AddOneByOneFragment.currentInstance.showEditMember(members.get(selectedPosition));
                    break;
                case "confirmForEditMemberRole":
                    ((ViewPager)activity.findViewById(R.id.viewPager)).setCurrentItem(1);
                    AddMembersFragment.viewPager.setCurrentItem(1);
                    AddOneByOneFragment.currentInstance.showUpdateRole(members.get(selectedPosition));
                    break;
            }
        }
    }
    private void removeMember()
    {
        if(selectedPosition>-1){
        showLoadingDialog();
        // The member's userInGroupId is sent as the form field useringroupid in the DELETE body.
        // The current user's id goes in the userid header.
        FormBody.Builder body = new FormBody.Builder();
        body.add("useringroupid",members.get(selectedPosition).getUserInGroupId());
       Request request = new Request.Builder()
                .url(ApiConstants.deleteMemberFromGroupUrl)
                .addHeader("userid", ApiConstants.currentUser.getUserId())
                .delete(body.build())
                .build();
        ApiClient apiClient = new ApiClient();
        // The deleteMember tag is what onResponse switches on to remove the row.
        apiClient.sendRequest(request, this, "deleteMember");
        }
    }
    /**
     * Reuses one loading dialog across requests. It is made non-cancelable so it stays up until
     * onResponse or onError dismisses it.
     */
    private void showLoadingDialog()
    {
        if(loadingDialog==null) {
            loadingDialog = new LoadingDialog(activity);
        }
        else
            loadingDialog.reset();
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }
}
