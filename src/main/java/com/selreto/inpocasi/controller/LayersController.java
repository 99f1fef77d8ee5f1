/*
 * Holds on/off flags for four map layers, all starting off. Clicking one of the four layer buttons
 * flips the matching flag and then notifies the listener. The toggle methods, when called
 * directly, do not notify it.
 */
package com.selreto.inpocasi.controller;

import android.view.View;

import com.selreto.inpocasi.R;

public class LayersController implements View.OnClickListener {
	private boolean webcams = false;
	private boolean temperature = false;
	private boolean flashRadar = false;
	private boolean meteoNews = false;
	
	private final LayerListener listener;
	
	public LayersController(LayerListener listener) {
		this.listener = listener;
	}

	public void toggleFlashRadar() {
		flashRadar = !flashRadar;
	}
	
	public void toggleMeteoNews() {
		meteoNews = !meteoNews;
	}
	
	public void toggleTemperature() {
		temperature = !temperature;
	}
	
	public void toggleWebcams() {
		webcams = !webcams;
	}
	
	public boolean isFlashRadar() {
		return flashRadar;
	}
	
	public boolean isWebcams() {
		return webcams;
	}
	
	public boolean isTemperature() {
		return temperature;
	}
	
	public boolean isMeteoNews() {
		return meteoNews;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_layer_temp:
			toggleTemperature();
			break;
		case R.id.ib_layer_flash:
			toggleFlashRadar();
			break;
		case R.id.ib_layer_meteonews:
			toggleMeteoNews();
			break;
		case R.id.ib_layer_cam:
			toggleWebcams();
			break;
		default:
			break;
		}
		// Runs after every click, including a view whose id matches no layer and so changed
		// nothing.
		listener.onChange();
	}
	
	public interface LayerListener {
		void onChange();
	}

}
