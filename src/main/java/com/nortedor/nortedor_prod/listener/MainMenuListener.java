/*
 * Callback for updating the user name, applying an activity result, or reloading messages.
 */
package com.nortedor.nortedor_prod.listener;

import com.nortedor.nortedor_prod.model.ActivityResultInfo;

public interface MainMenuListener {
    void updateUserName(String userName);

    void updateUserFromResult(ActivityResultInfo resultInfo);

    void reloadMessages();
}
