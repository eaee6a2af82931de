/*
 * Shows a fixed about screen: onCreate inflates the layout, then setupViews fills the toolbar's
 * own title view from a string resource, installs the toolbar as the action bar with the up arrow
 * and hands it to ToolbarHelper.
 */
package com.nortedor.nortedor_prod.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.utilities.ActivityLogger;
import com.nortedor.nortedor_prod.utilities.ToolbarHelper;

/**
 * A toolbar with a back arrow and a short text about the app.
 */
public class AboutUsActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected TextView titleView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about_us);
        setupViews();
    }

    private void setupViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(getResources().getString(R.string.aboutUsTitle));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The action bar's built-in title is hidden so that the title view filled above is the
            // only title shown.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        new ToolbarHelper().configure(this, toolbar, ActivityLogger.getLogger(AboutUsActivity.class));
    }
}
