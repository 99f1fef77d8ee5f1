/*
 * Callback that hands an update's response over as an untyped Object.
 */
package com.selreto.inpocasi.api;

public interface OnUpdateListener {
	
	void onUpdate(Object response);

}
