/*
 * Shows the service-end screen, whose toolbar back arrow closes this activity and returns to
 * whatever is below it in the task.
 */
package com.renvetro.kdi02.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.renvetro.kdi02.R;

import kotlin.jvm.internal.Intrinsics;

public final class KdiAppServiceEndActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kdi_app_service_end);

        Toolbar toolbar = findViewById(R.id.app_service_toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbar, "toolbar");
        toolbar.setTitle(getString(R.string.screen_title));
        // The toolbar must be installed as the support action bar first, so that the
        // getSupportActionBar calls below return it for the up-button setup.
        setSupportActionBar(toolbar);

        // The action bar is fetched and null-checked once for each setting, and both fetches
        // return the toolbar installed just above.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.arrow_back);
        }
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // android.R.id.home is the id the up arrow reports, and any other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
