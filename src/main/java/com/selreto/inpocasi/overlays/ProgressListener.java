/*
 * Callbacks around an overlay's regroup, keyed by that overlay's getKey.
 */
package com.selreto.inpocasi.overlays;

public interface ProgressListener {

    void endProgress(String key);

    void startProgress(String key);
}
