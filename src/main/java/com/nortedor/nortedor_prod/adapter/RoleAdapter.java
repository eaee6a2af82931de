/*
 * Lists member types in a RecyclerView that sits inside a picker dialog, one row per type showing
 * its name. Tapping a row copies that name into the TextView the caller passed in and dismisses
 * the dialog. The adapter keeps the list it was given, so getItemCount follows that list's current
 * size.
 */
package com.nortedor.nortedor_prod.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.model.MemberType;

import java.util.ArrayList;

/**
 * The member types of the role picker. Picking one writes it into roleTextView and closes the
 * picker dialog.
 */
public class RoleAdapter extends RecyclerView.Adapter<RoleAdapter.RoleViewHolder> {
    private Activity activity;
    private Dialog dialog;
    private ArrayList<MemberType> types;
    private TextView roleTextView;

    public RoleAdapter(Activity activity, Dialog dialog, ArrayList<MemberType> types, TextView roleTextView) {
        this.activity = activity;
        this.dialog = dialog;
        this.types = types;
        this.roleTextView = roleTextView;
    }

    @Override
    public RoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.role_row, parent, false);
        return new RoleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RoleViewHolder holder, int position) {
        // Final so the click listener below can capture this position's type. Each bind replaces
        // the row's listener, so a recycled row always reports the item it currently shows.
        final MemberType memberType = types.get(position);
        holder.roleType.setText(memberType.getType());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roleTextView.setText(memberType.getType());
                dialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    /**
     * Caches the row's text view so onBindViewHolder does not search the layout on every bind.
     */
    public class RoleViewHolder extends RecyclerView.ViewHolder {
        TextView roleType;

        private RoleViewHolder(View itemView) {
            super(itemView);
            roleType = (TextView) itemView.findViewById(R.id.tvRoleType);
        }
    }
}
