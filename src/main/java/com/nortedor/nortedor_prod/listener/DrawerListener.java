/*
 * Menu actions that FragmentDrawer forwards, one per drawer item tapped.
 */
package com.nortedor.nortedor_prod.listener;

public interface DrawerListener {
    void openGroupsFromDrawer();

    void openAboutUs(String about);

    void showOptionsDialog();

    void openChangeMobile();

    void openContactUs();

    void logout();
}
