/*
 * Overlay of meteo items whose constructor type picks the data source, the progress key and the
 * marker style. For the temperature type, each marker is a drawn bitmap: a half-transparent
 * rounded box coloured by temperature band, with the value written in white. Other types use the
 * item's icon resource. The sizes and the Paint are set once in the constructor and reused for
 * every bitmap.
 */
package com.selreto.inpocasi.overlays;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selreto.inpocasi.InPocasiApplication;
import com.selreto.inpocasi.R;
import com.selreto.inpocasi.api.MeteoDataProvider;
import com.selreto.inpocasi.utils.IconsDictionary;

import java.util.List;

public class TemperatureOverlay extends GroupOverlay<MeteoItem> {

    private final Application app;
    /**
     * Compared with the MeteoDataProvider type constants to pick data, key and marker look.
     */
    private final int type;
    private Paint paint;
    private final int width;
    private final int height;
    private final int round;
    private final int textSize;

    private final RectF rect;
    private final Rect bounds;

    public TemperatureOverlay(Application app, GoogleMap map, boolean grouped, int meanDistance, boolean visible, int type, ProgressListener listener) {
        super(app,map, grouped, meanDistance, visible, listener);
        // Dimension resources come back in pixels as floats and are truncated here.
        width = (int) app.getResources().getDimension(R.dimen.temperature_width);
        height = (int) app.getResources().getDimension(R.dimen.temperature_height);
        round = (int) app.getResources().getDimension(R.dimen.temperature_round);
        textSize = (int) app.getResources().getDimension(R.dimen.temperature_text);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);
        paint.setSubpixelText(true);
        rect = new RectF(0, 0, width, height);
        bounds = new Rect();
        this.app = app;
        this.type = type;
    }

    @Override
    protected List<MeteoItem> loadData() {
        // The meteonews type takes items from the application object; other types are parsed by
        // MeteoDataProvider.
        return type == MeteoDataProvider.TYPE_METEONEWS ? ((InPocasiApplication) app).getMeteoItems(true): MeteoDataProvider.parse(app, type);
    }

    @Override
    protected String getKey() {
        // Every type other than meteonews shares the "temp" key.
        return type == MeteoDataProvider.TYPE_METEONEWS ? "meteo" : "temp";
    }

    protected MarkerOptions createMarkerOptions(MeteoItem data) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(data.getLocation());
        // Only the temperature type draws a bitmap. For other types, an item with no icon keeps
        // the map's default marker.
        if (type == MeteoDataProvider.TYPE_TEMPERATURE) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createBitmap(data.getParam(MeteoItem.TEMPERATURE))));
        } else {
            if (data.getIcon() != null) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(IconsDictionary.getIconResource(data.getIcon())));
            }
        }
        return markerOptions;
    }

    private Bitmap createBitmap(String teplota) {
        // A new bitmap is made for each marker, while paint and bounds are shared fields
        // overwritten on every call.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        final Canvas canvas = new Canvas(bitmap);
        // Shows the value with a decimal comma, e.g. "12.5" becomes "12,5°C". Colour comes from
        // the parsed number, and text that does not parse gets the colour for 15.
        String title = teplota.replace(".", ",") + "°C";
        paint.getTextBounds(title, 0, title.length(), bounds);
        try {
            float temp = Float.parseFloat(teplota);
            paint.setColor(getColor(temp));
        } catch (NumberFormatException e) {
            paint.setColor(getColor(15));
        }
        // Set after setColor, since setColor also sets alpha. The later setColor(WHITE) makes the
        // text fully opaque again.
        paint.setAlpha(128);
        canvas.drawRoundRect(rect, round, round, paint);
        paint.setColor(Color.WHITE);
        // Centres the text across the width and puts its baseline one corner radius above the
        // bottom.
        canvas.drawText(title, (int) (((float) (width - bounds.width())) / 2), (int) (height - round), paint);
        return bitmap;
    }

    /**
     * Each band uses a strict greater-than, so a boundary value falls into the lower band. For
     * example, 20 gives (218,165,5), and -10 gives the last colour.
     */
    private int getColor(float temp) {
        return temp > 30 ? Color.rgb(234, 11, 2) :
                temp > 20 ? Color.rgb(255, 105, 5) :
                        temp > 10 ? Color.rgb(218,165,5) :
                                temp > 0 ? Color.rgb(36,142,78) :
                                        temp > -10 ? Color.rgb(33,86,121) :
                                                Color.rgb(210,5,218);
    }
}
