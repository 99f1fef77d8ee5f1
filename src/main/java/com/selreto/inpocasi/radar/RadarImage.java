/*
 * Holds one radar frame: its source address, its minute timestamp, the downloaded cache file, the
 * decoded bitmap, the map overlay and a kind constant. Equality and hashing depend only on
 * timestamp and kind, and ordering only on timestamp. That makes lists of frames sort by time and
 * lets a finished download be found again in a queue.
 */
package com.selreto.inpocasi.radar;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.GroundOverlay;

import java.net.URI;

public class RadarImage implements Comparable<RadarImage> {

    public static final int RADAR = 0;
    public static final int RADAR_PRED = 1;
    public static final int RADAR_FLASH = 2;
    public static final int RADAR_GERMANY = 3;

    public URI uri;
    public long timeM;
    public String file;
    public GroundOverlay groundOverlay;
    public Bitmap bitmap;
    public int type = RADAR;

    @Override
    public boolean equals(Object o) {
        boolean ret = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass())
                ret = false;
            else {
                RadarImage that = (RadarImage) o;
                if (timeM != that.timeM)
                    ret = false;
                else if (type != that.type)
                    ret = false;
            }
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // The hash combines the kind with the folded 64-bit minute count, which are the two fields
        // equals compares.
        int result = type;
        result = 31 * result + (int) (timeM ^ (timeM >>> 32));
        return result;
    }

    public int compareTo(RadarImage o) {
        return (int) (this.timeM - o.timeM);
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
