/*
 * Shared base for the app's screens. onCreate caches the application object, styles the support
 * action bar and turns on its Up arrow, then reads the multipane flag and the screen density for
 * subclasses. onStart and onStop wrap the activity's visible period in EasyTracker analytics
 * calls. Tapping Up goes back. showItem hands a MeteoItem to the detail screen by posting it into
 * the application's object map and sending only the returned integer key in the Intent.
 */
package com.selreto.inpocasi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.selreto.inpocasi.overlays.MeteoItem;

public class BaseActivity extends ActionBarActivity {

    /**
     * Read from the use_multipane boolean resource, so its value can differ by resource qualifiers
     * such as screen size; it is only set in onCreate.
     */
    protected boolean useMultipane;
    protected float scale;
    /**
     * Application which lives longer than this Activities and keeps data for
     * us
     */
    protected InPocasiApplication app;

    protected ActionBar aBar;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        app = (InPocasiApplication) getApplication();

        aBar = getSupportActionBar();
        aBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.pnl_title));
        aBar.setDisplayHomeAsUpEnabled(true);
        useMultipane = getResources().getBoolean(R.bool.use_multipane);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Density converts dp to pixels, for example 2.0 where 1 dp is 2 px, so subclasses
        // multiply dp sizes by it.
        scale = metrics.density;

    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR) {
                    onBackPressed();
                } else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public boolean isRouteDisplayed() {
        return true;
    }

    public void showItem(MeteoItem item) {
        Intent intent = new Intent(this, MeteoNewsActivity.class);
        // The item itself never travels in the Intent; MeteoNewsActivity looks it up by this key
        // and removes it once it is finishing.
        intent.putExtra(MeteoNewsActivity.KEY_OBJECT,
                app.postObject(item));
        startActivity(intent);
    }
}
