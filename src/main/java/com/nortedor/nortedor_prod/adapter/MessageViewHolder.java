/*
 * Holds the views of one message list row, looked up once by id when the holder is built, so that
 * MessageListAdapter can fill them on every bind. The fields are protected and the constructor
 * package-private, so MessageListAdapter in the same package creates holders and writes to these
 * views directly.
 */
package com.nortedor.nortedor_prod.adapter;

import android.app.Activity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortedor.nortedor_prod.R;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    protected ImageView profilePic;
    protected AppCompatTextView posterName;
    protected AppCompatTextView groupName;
    protected AppCompatTextView messageDescription;
    protected LinearLayout attachmentLayout;
    protected AppCompatImageView attachmentIcon;
    protected TextView attachmentText;
    protected TextView duration;
    protected LinearLayout rowLayout;
    protected TextView shortName;
    protected ImageView readStatus;
    private Activity activity;
    MessageViewHolder(View  view,Activity activity) {
        super(view);
        this.activity=activity;
        // Each lookup casts to a fixed view class, so the ids in view_message_list_item must
        // resolve to those classes or construction throws ClassCastException. An id absent from
        // the layout leaves its field null.
        bindViews(view);
    }
    private void bindViews(View view)
    {
        profilePic=(ImageView) view.findViewById(R.id.ivProfilePic);
        posterName=(AppCompatTextView) view.findViewById(R.id.tvPosterName);
        groupName=(AppCompatTextView)view.findViewById(R.id.tvGroupName);
        messageDescription=(AppCompatTextView) view.findViewById(R.id.tvMessageDescription);
        attachmentLayout=(LinearLayout) view.findViewById(R.id.llAttachment);
        attachmentIcon=(AppCompatImageView) view.findViewById(R.id.ivAttachment);
        attachmentText=(TextView)view.findViewById(R.id.tvAttachment);
        duration=(TextView) view.findViewById(R.id.tvDuration);
        rowLayout=(LinearLayout) view.findViewById(R.id.ll_rowLayout);
        shortName=(TextView) view.findViewById(R.id.tvShortProfileName);
        readStatus=(ImageView) view.findViewById(R.id.ivMessageReadStatus);
    }
}
