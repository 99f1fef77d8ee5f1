/*
 * Shows one webcam found by an int id passed in the intent, and closes the screen when there is no
 * id or no item for it. The image is loaded with Picasso and scaled to the view's width, and the
 * view's height is set to match. The description is shown as HTML, and the button opens the item's
 * URL.
 */
package com.selreto.inpocasi.overlays;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selreto.inpocasi.BaseActivity;
import com.selreto.inpocasi.R;
import com.selreto.inpocasi.api.WebcamDataProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class WebcamDetailActivity extends BaseActivity implements View.OnClickListener {

    public static final String KEY_WEBCAM = "webcam";
    private ImageView imageView;
    private WebcamItem item;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.a_webcam);
        imageView = (ImageView) findViewById(R.id.im_webcam);

        findViewById(R.id.btn_url).setOnClickListener(this);

        if (getIntent().hasExtra(KEY_WEBCAM)) {
            // A missing id reads as -1; when the lookup returns null, the screen closes.
            WebcamItem item = (WebcamItem) app.getObject(getIntent().getIntExtra(KEY_WEBCAM, -1));
            if (item == null) {
                finish();
            } else {
                showItem(item);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showItem(final WebcamItem item) {
        this.item = item;
        final RequestCreator request = Picasso.with(this).load(WebcamDataProvider.getImageUrl(item.getId())).transform(new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                // Keeps the aspect ratio at the view's width. For example, a 400 px view and an
                // 800×600 source give a height of 300.
                final float size = (((float) imageView.getMeasuredWidth()) / source.getWidth()) * source.getHeight();
                Bitmap result = Bitmap.createScaledBitmap(source, imageView.getMeasuredWidth(), (int) size, true);
                if (result != source) {
                    // Same bitmap is returned if sizes are the same
                    source.recycle();
                }

                // Picasso runs transformations off the main thread, so the view's height is
                // changed on the UI thread.
                WebcamDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.getLayoutParams().height = (int) size;
                        imageView.requestLayout();
                    }
                });

                return result;
            }

            @Override
            public String key() {
                // The current time makes every key different, so a transformed image is never
                // reused from Picasso's memory cache.
                return "fitWidth()" + System.currentTimeMillis();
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
        aBar.setTitle(item.getTitle());
        ((TextView) findViewById(R.id.tv_description)).setText(Html.fromHtml(item.getSnippet()));
    }

    @Override
    public void onClick(View v) {
        // Runs only when the item is shown and has a non-empty URL. Failures such as no app
        // handling the URL are swallowed.
        if (item != null && item.getUrl() != null && item.getUrl().length() > 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(item.getUrl()));
                startActivity(intent);
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
