/*
 * One-method callback receiving an ActivityResultInfo to handle.
 */
package com.nortedor.nortedor_prod.listener;

import com.nortedor.nortedor_prod.model.ActivityResultInfo;

public interface MessageHandler {
    void handleResult(ActivityResultInfo resultInfo);
}
