/*
 * Contact screen: four text views hold the company and support phone numbers and email addresses,
 * and all four share one click handler. The handler reads the tapped view's text and passes it to
 * the phone dialer or a mail app through an implicit intent. onCreate must inflate the layout
 * before setupViews looks those views up.
 */
package com.nortedor.nortedor_prod.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import kotlin.text.Regex;

import com.nortedor.nortedor_prod.R;
import com.nortedor.nortedor_prod.utilities.ActivityLogger;
import com.nortedor.nortedor_prod.utilities.ToolbarHelper;

public final class ContactUsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Uses ACTION_SENDTO with a mailto: URI built from the shown address, so only mail apps match.
     * The intent starts only when resolveActivity finds a handler; otherwise the tap does nothing.
     */
    private void sendEmail(String emailAddress) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + emailAddress));
        intent.putExtra(Intent.EXTRA_EMAIL, "");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Example: "(022) 555-1234" becomes "0225551234" before it goes into a tel: URI. ACTION_DIAL
     * only opens the dialer with the number filled in and does not place the call.
     */
    private void dialNumber(String phoneNumber) {
        // strip whitespace, dashes and parentheses before dialing
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", new Regex("[\\s\\-()]").replace(phoneNumber, ""), null));
        // As with email: started only when a dialer resolves it.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        findViewById(R.id.tvCompanyContactNo).setOnClickListener(this);
        findViewById(R.id.tvCompanyEmail).setOnClickListener(this);
        findViewById(R.id.tvSupportContactNo).setOnClickListener(this);
        findViewById(R.id.tvSupportEmail).setOnClickListener(this);
        // The toolbar becomes the action bar before the title is hidden and the up arrow shown;
        // getSupportActionBar is null-checked because it can return null.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ActivityLogger logger = ActivityLogger.getLogger(ContactUsActivity.class);
        new ToolbarHelper().configure(this, toolbar, logger);
    }

    @Override
    public void onClick(View view) {
        // Each case looks up the view again by id and reads its current text, so the layout's text
        // decides what gets dialed or mailed. Clicks on any other id do nothing.
        switch (view.getId()) {
            case R.id.tvCompanyContactNo:
                dialNumber(((TextView) findViewById(R.id.tvCompanyContactNo)).getText().toString());
                return;
            case R.id.tvCompanyEmail:
                sendEmail(((TextView) findViewById(R.id.tvCompanyEmail)).getText().toString());
                return;
            case R.id.tvSupportContactNo:
                dialNumber(((TextView) findViewById(R.id.tvSupportContactNo)).getText().toString());
                return;
            case R.id.tvSupportEmail:
                sendEmail(((TextView) findViewById(R.id.tvSupportEmail)).getText().toString());
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before setupViews, because findViewById cannot find these views
        // until it is inflated.
        setContentView(R.layout.activity_contactus);
        setupViews();
    }
}
