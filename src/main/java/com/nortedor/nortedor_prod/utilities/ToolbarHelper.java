/*
 * Makes a toolbar's navigation icon log the press and close the activity that owns it.
 */
package com.nortedor.nortedor_prod.utilities;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ToolbarHelper {

    /**
     * The toolbar's navigation (back arrow) click finishes the activity. Call it after
     * setSupportActionBar, which sets its own navigation listener on the toolbar.
     */
    public void configure(final AppCompatActivity activity, Toolbar toolbar, final ActivityLogger logger) {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log line names the activity's class, e.g. "Back arrow pressed, finishing
                // MainActivity".
                logger.d("Back arrow pressed, finishing " + activity.getClass().getSimpleName());
                activity.finish();
            }
        });
    }
}
