/*
 * Inflates the drawer menu and forwards each tap to whatever DrawerListener is in
 * ApiConstants.drawerListener at that moment. Each onCreateView also stores this instance in the
 * static userNameListener, so outside code can reach the header's name view through it. Only the
 * About Us item passes data along, namely its own displayed text.
 */
package com.nortedor.nortedor_prod.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.listener.DrawerListener;
import com.nortedor.nortedor_prod.utilities.ApiConstants;

/**
 * The navigation drawer of MainActivity: the user's name in the header and the menu items. Each
 * item is handed to ApiConstants.drawerListener.
 */
public class FragmentDrawer extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView, so MainActivity can show the user's name once its layout is inflated.
     */
    public static FragmentDrawer userNameListener;

    /**
     * Assigned only in onCreateView.
     */
    protected TextView userNameText;
    protected TextView aboutUsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drawer, container, false);

        userNameText = (TextView) rootView.findViewById(R.id.tvDrawerUserName);
        aboutUsText = (TextView) rootView.findViewById(R.id.tvDrawerAboutUs);

        rootView.findViewById(R.id.tvDrawerGroups).setOnClickListener(this);
        aboutUsText.setOnClickListener(this);
        rootView.findViewById(R.id.tvDrawerOptions).setOnClickListener(this);
        rootView.findViewById(R.id.tvDrawerChangeMobile).setOnClickListener(this);
        rootView.findViewById(R.id.tvDrawerContactUs).setOnClickListener(this);
        rootView.findViewById(R.id.tvDrawerLogout).setOnClickListener(this);

        // Set last, after the views exist, so a caller that finds this instance can set the name
        // right away.
        userNameListener = this;

        return rootView;
    }

    /**
     * Needs onCreateView to have run first, because userNameText is null until then.
     */
    public void showUserName(String name) {
        userNameText.setText(name);
    }

    /**
     * The listener is read at tap time, not when the view is made, so a listener set after the
     * drawer was built still receives the taps.
     */
    @Override
    public void onClick(View view) {
        DrawerListener listener = ApiConstants.drawerListener;

        switch (view.getId()) {
            case R.id.tvDrawerGroups:
                listener.openGroupsFromDrawer();
                break;
            case R.id.tvDrawerAboutUs:
                // Passes the item's current on-screen text, whatever the layout put there.
                listener.openAboutUs(aboutUsText.getText().toString());
                break;
            case R.id.tvDrawerOptions:
                listener.showOptionsDialog();
                break;
            case R.id.tvDrawerChangeMobile:
                listener.openChangeMobile();
                break;
            case R.id.tvDrawerContactUs:
                listener.openContactUs();
                break;
            case R.id.tvDrawerLogout:
                listener.logout();
                break;
            // Views with other ids do nothing.
            default:
                break;
        }
    }
}
