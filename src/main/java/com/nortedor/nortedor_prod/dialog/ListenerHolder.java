/*
 * Keeps one MessageHandler in a static field so that code holding no reference to it can still
 * reach it.
 */
package com.nortedor.nortedor_prod.dialog;

import com.nortedor.nortedor_prod.listener.MessageHandler;

/**
 * Holds the handler that MainActivity hands its parsed media results to, ahead of
 * OptionsDialog.instance.
 */
public class ListenerHolder {
    public static MessageHandler messageHandler;
}
