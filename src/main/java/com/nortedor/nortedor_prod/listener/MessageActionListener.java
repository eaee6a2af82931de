/*
 * Three no-argument actions on messages: refresh messages, on-refresh and on-tick.
 */
package com.nortedor.nortedor_prod.listener;

public interface MessageActionListener {
    void refreshMessages();

    void onRefresh();

    void onTick();
}
