/*
 * Small static helpers: one styles a toolbar and one makes unique file names from the clock and a
 * random UUID.
 */
package com.nortedor.nortedor_prod.utilities;

import android.graphics.Color;
import android.support.v7.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ActionBarHelper {

    /**
     * White title text and no content insets, so the layout's own title view starts at the edge.
     */
    public static void setupToolbar(Toolbar toolbar) {
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setContentInsetsAbsolute(0, 0);
    }

    /**
     * A unique name without extension: the time stamp plus a random part, e.g.
     * "20240131_154502_3f9a1c7e". Callers add the extension.
     */
    public static String generateFileName() {
        // Locale.US keeps the digits and format the same whatever the device's language.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Keeps the first eight characters of the UUID's text, so two names made in the same
        // second still differ.
        return timeStamp + "_" + UUID.randomUUID().toString().substring(0, 8);
    }
}
