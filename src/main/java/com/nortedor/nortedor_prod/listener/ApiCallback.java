/*
 * One-method callback reporting a status string together with a request tag.
 */
package com.nortedor.nortedor_prod.listener;

public interface ApiCallback {
    void onConfirmed(String status, String tag);
}
