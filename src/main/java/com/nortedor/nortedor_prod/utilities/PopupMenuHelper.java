/*
 * Wraps a support PopupMenu: callers inflate entries into getMenu() through getMenuInflater(),
 * register a selection listener, then call show(). Clicks reach that listener unchanged.
 */
package com.nortedor.nortedor_prod.utilities;

import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * A support-library PopupMenu anchored to a view.
 */
public class PopupMenuHelper {

    public interface OnMenuItemSelectListener {
        boolean onMenuItemSelected(MenuItem item);
    }

    private final PopupMenu popupMenu;

    public PopupMenuHelper(Activity activity, View anchor) {
        popupMenu = new PopupMenu(activity, anchor);
    }

    public MenuInflater getMenuInflater() {
        return popupMenu.getMenuInflater();
    }

    public Menu getMenu() {
        return popupMenu.getMenu();
    }

    public void setOnMenuItemSelectListener(final OnMenuItemSelectListener listener) {
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The listener's answer goes back to PopupMenu as is, and true marks the click
                // handled. Calling setOnMenuItemSelectListener again replaces the earlier
                // listener.
                return listener.onMenuItemSelected(item);
            }
        });
    }

    public void show() {
        popupMenu.show();
    }
}
