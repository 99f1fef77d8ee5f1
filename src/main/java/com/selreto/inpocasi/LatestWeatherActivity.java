/*
 * Screen listing the latest weather reports as cards. onCreate wires a ListView to a
 * WeatherAdapter and starts a background task that loads the items through the application and,
 * back on the UI thread, replaces the adapter's contents. Each row shows title, sender and
 * temperature text with a weather icon. When a report has a photo, Picasso loads it, scales it to
 * the view's measured width and rounds its top corners, and the view height is adjusted to fit.
 * Tapping a row opens the detail screen through showItem.
 */
package com.selreto.inpocasi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selreto.inpocasi.api.MeteoDataProvider;
import com.selreto.inpocasi.overlays.MeteoItem;
import com.selreto.inpocasi.utils.AsyncParallel;
import com.selreto.inpocasi.utils.IconsDictionary;
import com.selreto.inpocasi.utils.JKLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

public class LatestWeatherActivity extends BaseActivity {

    private ListView listView;
    private WeatherAdapter adapter;

    /**
     * Both come from dimension resources in pixels. Half of padding is added to the photo view
     * height; rounding is the corner radius in getRoundedCornerBitmap.
     */
    private float padding;
    private float rounding;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.a_list);
        setTitle(R.string.menu_latest_reports);
        adapter = new WeatherAdapter();
        padding = getResources().getDimension(R.dimen.base);
        rounding = getResources().getDimension(R.dimen.card_round);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof MeteoItem) {
                    showItem((MeteoItem) item);
                }
            }
        });
        listView.setAdapter(adapter);

        // The load runs off the UI thread, and the list stays empty until onPostExecute fills it.
        new MeteoNewsAsync().execute();
    }

    /**
     * Draws a rounded rectangle as a mask, then draws the bitmap with SRC_IN, so only pixels
     * inside the rectangle keep the image and the rest stay transparent. It returns a new
     * ARGB_8888 bitmap and leaves the input for the caller to recycle.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        final float roundPx = rounding;
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The mask is taller than the bitmap by twice the radius, so its lower rounded corners
        // fall outside the output and only the top corners are cut. For example, a 300x200 bitmap
        // with radius 8 gets a 300x216 mask whose bottom 16 rows lie below the 200-pixel-high
        // canvas.
        final Rect rectUnder = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight() + (int) (2 * roundPx));
        final RectF rectF = new RectF(rectUnder);

        paint.setAntiAlias(true);
        // Clears to fully transparent so the corners outside the mask stay see-through.
        canvas.drawARGB(0, 0, 0, 0);

        // make rounded corner
        paint.setColor(0xff424242);
        // The colour only needs to be opaque; SRC_IN replaces it with the bitmap's pixels in the
        // next draw.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    class MeteoNewsAsync extends AsyncParallel<Void, Void, List<MeteoItem>> {

        @Override
        protected List<MeteoItem> doInBackground(Void... params) {
            return app.getMeteoItems(false);
        }

        @Override
        protected void onPostExecute(List<MeteoItem> meteoItems) {
            super.onPostExecute(meteoItems);
            // clear followed by addAll replaces the contents; a null result leaves the list empty
            // because addAll ignores null.
            adapter.clear();
            adapter.addAll(meteoItems);
        }
    }

    class WeatherAdapter extends BaseAdapter {

        private final ArrayList<MeteoItem> items = new ArrayList<MeteoItem>();

        public WeatherAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Rows are recycled. A Holder that caches the child views is created only for a newly
            // inflated view and is reused through the tag afterwards.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.it_meteo_item,
                        parent, false);
                Holder holder = new Holder();
                holder.temperature = (TextView) view
                        .findViewById(R.id.tv_temperature);
                holder.sentBy = (TextView) view.findViewById(R.id.tv_sentby);
                holder.title = (TextView) view.findViewById(R.id.tv_title);
                holder.imageView = (ImageView) view
                        .findViewById(R.id.im_weather);
                holder.photo = (ImageView) view.findViewById(R.id.im_photo);
                view.setTag(holder);
            }
            MeteoItem item = (MeteoItem) getItem(i);
            Holder holder = (Holder) view.getTag();
            holder.title.setText(item.getParam("mesto"));
            holder.sentBy.setText(item.getParam("zaslal"));
            // Decimal points become commas in the shown temperature, so "12.5" displays as "12,5".
            holder.temperature.setText(item.getParam("teplota").replace(".", ","));
            holder.imageView.setImageResource(IconsDictionary
                    .getIconResource(item.getIcon()));

            String photo = item.getParam("obr");
            if (photo != null && photo.length() > 0) {
                holder.photo.setVisibility(View.VISIBLE);
                final ImageView imPhoto = holder.photo;
                Picasso picasso = Picasso.with(LatestWeatherActivity.this);
                final RequestCreator request = picasso
                        .load(MeteoDataProvider.getImageUrl(photo))
                        .transform(new Transformation() {

                            @Override
                            public Bitmap transform(Bitmap source) {
                                // The target height keeps the aspect ratio at the view's measured
                                // width. For example, an 800x600 source in a 400 px wide view
                                // gives 400 / 800 * 600 = 300.
                                final float size = (float) imPhoto.getMeasuredWidth()
                                        / source.getWidth()
                                        * source.getHeight();
                                JKLog.d(imPhoto.getMeasuredWidth() + "x"
                                        + size);
                                Bitmap result = Bitmap.createScaledBitmap(source,
                                        imPhoto.getMeasuredWidth(), (int) size, true);
                                if (result != source) {
                                    // Same bitmap is returned if sizes are the
                                    // same
                                    source.recycle();
                                }
                                
                                // Picasso runs transformations on a worker thread, so the height
                                // change is posted to the UI thread; the extra half padding leaves
                                // room below the image.
                                runOnUiThread(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        imPhoto.getLayoutParams().height = (int) (size + padding * 0.5f);
                                        imPhoto.requestLayout();                                        
                                    }
                                });
                                
                                // The scaled bitmap, which is the source itself when the sizes
                                // match, is spent once the rounded copy is drawn.
                                Bitmap rounded = getRoundedCornerBitmap(result);
                                result.recycle();
                                return rounded;
                            }

                            @Override
                            public String key() {
                                // Adding the current time makes each request's cache key different
                                // from every earlier one.
                                return "fitWidth()"+System.currentTimeMillis();
                            }
                        });
                // The transformation reads the view's measured width, so the load starts once the view is laid
                // out.
                imPhoto.post(new Runnable() {
                    @Override
                    public void run() {
                        request.into(imPhoto);
                    }
                });
            } else {
                // A row without a photo clears any image a recycled row was showing and collapses
                // the view to zero height.
                holder.photo.setImageDrawable(null);
                holder.photo.getLayoutParams().height = 0;
                holder.photo.setVisibility(View.GONE);
                holder.photo.requestLayout();
            }
            return view;
        }

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Null input is ignored, and observers are not notified.
         */
        public void addAll(List<MeteoItem> meteoItems) {
            if (meteoItems != null) {
                items.addAll(meteoItems);
                notifyDataSetChanged();
            }
        }

        class Holder {
            TextView title;
            TextView sentBy;
            TextView temperature;
            ImageView imageView;
            ImageView photo;
        }
    }
}
