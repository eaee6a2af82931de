/*
 * Binds GroupMessage items to message list rows and opens MessagePreview when a row is tapped.
 * Each bind fills in the poster, group and text, then the initials and a relative or dated time
 * from formatTime. It also sets a two-digit attachment count and a read-status tint, then loads
 * the profile picture with Glide. As an ApiCallback and ResponseListener, it reports a 404 page or
 * a non-zero statusCode in a MessageDialog. onConfirmed does nothing.
 */
package com.nortedor.nortedor_prod.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.activities.MessagePreview;
import com.nortedor.nortedor_prod.dialog.MessageDialog;
import com.nortedor.nortedor_prod.listener.ApiCallback;
import com.nortedor.nortedor_prod.listener.ResponseListener;
import com.nortedor.nortedor_prod.model.GroupMessage;
import com.nortedor.nortedor_prod.utilities.InitialsHelper;
import com.nortedor.nortedor_prod.utilities.RandomHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends RecyclerView.Adapter<MessageViewHolder> implements ApiCallback,ResponseListener{
    private Activity activity;
    /**
     * role and previousClassName are not used for display. They are only forwarded to
     * MessagePreview as intent extras.
     */
    private String role;
    private String previousClassName;
    private ArrayList<GroupMessage> messages;
    private InitialsHelper nameHelper;
    private RandomHelper colorHelper;
    private SimpleDateFormat dateFormat =new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z", Locale.US);
    /**
     * A single Calendar reused by formatTime, where only its year field is read.
     */
    private Calendar calendar=Calendar.getInstance();
    public MessageListAdapter(ArrayList<GroupMessage>messages,Activity activity,String role,String previousClassName)
    {
        this.activity=activity;
        this.messages=messages;
        dateFormat.setTimeZone(TimeZone.getTimeZone("IST"));
        nameHelper =new InitialsHelper();
        colorHelper=new RandomHelper();
        this.role=role;
        this.previousClassName=previousClassName;
    }
    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        bindMessageViewHolder(holder,position);
    }
    public void bindMessageViewHolder(MessageViewHolder holder, final int position)
    {
        if(messages.size()>=position){
        final  GroupMessage message =messages.get(position);
        try{
            holder.posterName.setText(message.getPosterName());
            holder.groupName.setText(message.getGroupName());
            holder.messageDescription.setText(message.getMessageDescription());
            holder.shortName.setText(nameHelper.getInitials(message.getPosterName()));
            // The badge color comes from colorHelper on every bind and is not stored with the
            // message.
            holder.shortName.setTextColor(activity.getResources().getColor(colorHelper.randomColor()));
            if(message.getCreatedDate()!=null){
                String formattedDate=formatTime(message.getCreatedDate());
                holder.duration.setText(formattedDate);
            }
            // The count always shows at least two digits. Below ten it gets a leading zero, so 3
            // attachments show 03, while 12 shows as 12.
            if(message.getAttachments().size()<10){
                if(message.getAttachments().size()==1){
                    // a single attachment without a name means there is no real attachment
                    if(message.getAttachments().get(0).getName().length()==0)
                        holder.attachmentText.setText("00");
                        else
                    holder.attachmentText.setText("0"+message.getAttachments().size());
                }
                else {
                    holder.attachmentText.setText("0" + message.getAttachments().size());
                }            }
            else{

                holder.attachmentText.setText(""+message.getAttachments().size());
            }
            // MULTIPLY tints the status icon with one of two colors, messageListGroupNameColor for
            // read and unselectedTabTextColor for unread.
            if(message.isRead())
                holder.readStatus.setColorFilter(ContextCompat.getColor(activity,R.color.messageListGroupNameColor)
                        , PorterDuff.Mode.MULTIPLY);
            else
                holder.readStatus.setColorFilter(ContextCompat.getColor(activity,R.color.unselectedTabTextColor)
                        , PorterDuff.Mode.MULTIPLY);
            // The URL is loaded as stored on the message, with no base prefix added.
            Glide.with(activity).load(messages.get(position).getProfilePicUrl()).thumbnail(0.5f).into(holder.profilePic);
            // The listener reads the role and previousClassName fields when tapped, so a later
            // setRole still reaches the preview. The message is the one captured at bind time.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(activity,MessagePreview.class);
                    intent.putExtra("messageInfo",message);
                    intent.putExtra("role",role);
                    intent.putExtra("previousClassName",previousClassName);
                    intent.putExtra("isReadMessage",message.isRead());
                    activity.startActivity(intent);
                    // overridePendingTransition has to follow startActivity directly to apply the
                    // slide animation to this launch.
                    activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
       }
    }
    // Shows "N hour ago" within a day, "N min ago" within an hour, otherwise dd-MM-yyyy.
    private String formatTime(Date date)
    {
        String formattedDate="";
        long messageTime=date.getTime();
        Date currentDate=new Date();
        long currentTime=currentDate.getTime();
        long difference=currentTime-messageTime;
        // Whole hours come from integer division of the millisecond difference by 3,600,000. For
        // example, 90 minutes is 5,400,000 ms, which gives 1 and so "1 hour ago".
        long hour=(difference/(60*60*1000));
        int hourInt=(int)hour;
        // Differences under one hour take the minutes branch, and so do negative ones from a
        // future timestamp. For example, 30 minutes is 1,800,000 ms, and dividing by 60,000 gives
        // "30 min ago".
        if(hourInt>0){
            // hourInt from 1 to 24 gives the hours text. 25 and above fall through to the date.
            if(hourInt<25){
                formattedDate=""+hourInt+" hour ago";
            }
        else{
                // Day and month come from the deprecated Date getters and the year from the shared
                // Calendar, all in the device's default time zone. Day 5 with month index 2 gives
                // 05-03 followed by the four-digit year.
                calendar.setTime(date);
                int dateValue=date.getDate();
                String dateStr=""+dateValue;
                if(dateValue<10)
                    dateStr="0"+dateStr;
                int monthValue=date.getMonth()+1;
                String monthStr=""+monthValue;
                if(monthValue<10)
                    monthStr="0"+monthStr;
                formattedDate=""+dateStr+"-"+monthStr+"-"+calendar.get(Calendar.YEAR);
            }


        }
        else{
         long minutes=(int)difference/60000;
        minutes=minutes%60;
        formattedDate=""+minutes+" min ago";
        }
        return formattedDate;
    }
    public void setRole(String role)
    {
        this.role=role;
    }
    @Override
    public void onResponse(String response,String tag) {
        // The plain-text 404 page is caught before JSON parsing. statusCode and message are both
        // read before the status is checked, so a missing message key throws JSONException and
        // nothing is shown. Status 0 shows nothing.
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
        JSONObject jsonObject = new JSONObject(response);
        final int statusCode=jsonObject.getInt("statusCode");
        final String message=jsonObject.getString("message");
        if(statusCode!=0){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageDialog dialog=new MessageDialog(activity,"Alert!",message);
                    dialog.show();
                }
            });
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
    }
    /**
     * Replaces the list reference and redraws every row.
     */
    public void updateMessages(ArrayList<GroupMessage>items)
    {
        messages=items;
        notifyDataSetChanged();
    }
    @Override
    public void onError(final String message,String tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageDialog messageDialog=new MessageDialog(activity,"Error!",message);
                messageDialog.show();
            }
        });
    }

    /**
     * Required by ResponseListener. Nothing in this adapter reacts to confirmations.
     */
    @Override
    public void onConfirmed(String status,String tag) {

    }

    public MessageViewHolder createMessageViewHolder(ViewGroup parent,int viewType)
    {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.view_message_list_item,parent,false);
        // The holder is given the activity along with the inflated row.
        MessageViewHolder holder=new MessageViewHolder(view,activity);
        return holder;
    }

}
