/*
 * One-method callback with no arguments, named onRefresh.
 */
package com.nortedor.nortedor_prod.listener;

public interface RefreshListener {
    void onRefresh();
}
