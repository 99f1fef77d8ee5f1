/*
 * Shared constants: a map marker zoom level and radar frame counts.
 */
package com.selreto.inpocasi;

public class Const {

    public static final float MARKER_ZOOM = 15f;

    public static class Radar {
        public static final int RAIN_COUNT = 9;
        public static final int PRED_COUNT = 6;
    }
}
