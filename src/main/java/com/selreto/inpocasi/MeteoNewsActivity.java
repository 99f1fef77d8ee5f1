/*
 * Detail screen for one weather report. onCreate looks up the MeteoItem posted to the application
 * under the integer Intent extra and finishes at once when nothing is found. Otherwise it loads
 * the report's photo with Picasso scaled to the image view width, hides the photo area when there
 * is none, sets the title and message, and adds one label/value row for each known parameter the
 * item has. onDestroy removes the posted object from the application map only when the activity is
 * really finishing, so a recreated activity, for example after rotation, can still find it.
 */
package com.selreto.inpocasi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selreto.inpocasi.api.MeteoDataProvider;
import com.selreto.inpocasi.overlays.MeteoItem;
import com.selreto.inpocasi.utils.JKLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class MeteoNewsActivity extends BaseActivity {

    public static final String KEY_OBJECT = "object";

    private static final String MESSAGE = "zprava";
    /**
     * KEYS, UNITS and titles are parallel arrays. Index i must describe the same field in all
     * three, so they keep the same length and order.
     */
    private static final String[] KEYS = new String[] { "vyska", "teplota",
            "vlhkost", "tlak", "smer", "rychlost", "srazky", "cas", "zaslal",
            "majitel" };
    private static final String[] UNITS = new String[] { " m", "°C", " %",
            " hPa", "", " m/s", " mm", "", "", "" };
    private static final int[] titles = new int[] { R.string.Altitude,
            R.string.Temperature, R.string.Hummidity, R.string.Pressure,
            R.string.WindDirection, R.string.WindSpeed, R.string.Rain,
            R.string.Time, R.string.SentBy, R.string.SentBy };
    private ViewGroup container;
    private MeteoItem meteoItem;
    private ImageView imageView;

    private InPocasiApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_meteonews);
        container = (ViewGroup) findViewById(R.id.container);
        app = (InPocasiApplication) getApplication();
        imageView = (ImageView) findViewById(R.id.im_photo);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Intent intent = getIntent();
        // A missing extra reads as 0, a key postObject never hands out, so getObject returns null
        // and the activity finishes.
        meteoItem = (MeteoItem) app.getObject(intent.getIntExtra(KEY_OBJECT, 0));
        if (meteoItem == null) {
            finish();
        } else {
            String url = MeteoDataProvider
                    .getImageUrl(meteoItem.getParam("obr"));
            JKLog.d("Loading url: " + url);
            final RequestCreator request = Picasso.with(this).load(url).transform(new Transformation() {

                @Override
                public String key() {
                    // Adding the current time makes each request's cache key different from
                    // earlier ones.
                    return "fitWidth()" + System.currentTimeMillis();
                }

                @Override
                public Bitmap transform(Bitmap source) {
                    // The height keeps the source's aspect ratio at the view's measured width. For
                    // example, a 1024x768 photo in a 512 px wide view becomes 512x384.
                    final float size = (float) imageView.getMeasuredWidth()
                            / source.getWidth() * source.getHeight();
                    Bitmap result = Bitmap
                            .createScaledBitmap(source,
                                    imageView.getMeasuredWidth(), (int) size,
                                    true);
                    if (result != source) {
                        // Same bitmap is returned if sizes are the
                        // same
                        source.recycle();
                    }

                    // Picasso runs transform off the UI thread, so the resize is posted back to
                    // it; unlike the list rows, no padding is added here.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            imageView.getLayoutParams().height = (int) size;
                            imageView.requestLayout();
                        }
                    });

                    return result;
                }
            });
            // The transformation reads the view's measured width, so the load starts once the view is laid
            // out.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    request.into(imageView);
                }
            });

            if (meteoItem.getParam("obr") == null
                    || meteoItem.getParam("obr").length() == 0) {
                findViewById(R.id.rl_photo).setVisibility(View.GONE);
            }
            aBar.setTitle(meteoItem.getParam("mesto"));
            ((TextView) findViewById(R.id.tv_message)).setText(meteoItem
                    .getParam(MESSAGE));
            // Rows appear in KEYS order and only for parameters the item has, so a missing value
            // leaves no empty row. Index i picks the matching title and unit.
            for (int i = 0; i < KEYS.length; i++) {
                String value = meteoItem.getParam(KEYS[i]);
                if (value != null) {
                    View v = inflater.inflate(R.layout.it_line, container,
                            false);
                    ((TextView) v.findViewById(R.id.tv_title)).setText(titles[i]);
                    if("teplota".equals(KEYS[i])){
                        // Everything except digits, dots, commas and the minus sign is stripped. For
                        // example, "-12.5 C" becomes "-12.5", and after the next step it shows as "-12,5°C".
                        value = value.replaceAll("[^0-9.,-]", "");
                    }
                    // Only these four fields get comma decimals. For example, a "tlak" of "1013.2"
                    // shows as "1013,2 hPa".
                    if("teplota".equals(KEYS[i]) || "tlak".equals(KEYS[i]) || "rychlost".equals(KEYS[i]) || "vlhkost".equals(KEYS[i])){
                        value = value.replaceAll("[.]", ",");
                    }
                    ((TextView) v.findViewById(R.id.tv_value)).setText(value
                            + UNITS[i]);
                    container.addView(v);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            // Uses the same key and default that onCreate read. Removing a key that is absent just
            // returns null.
            app.removeObject(getIntent().getIntExtra(KEY_OBJECT, 0));
        }
        super.onDestroy();
    }

}
