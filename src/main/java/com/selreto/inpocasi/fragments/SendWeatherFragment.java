/*
 * Builds a dialog for sending a weather report with location, altitude, temperature, a weather
 * icon picked from a spinner, a message and an optional photo. When a position is known, the
 * altitude is filled in directly and the locality name comes from GeocodeAsync, and location
 * updates keep arriving until one lookup succeeds. Photos from the camera and from the gallery
 * both pass through processBitmap, which writes a scaled JPEG to the cache directory and stores
 * its path in imageUriFull. The send button gathers the fields into SendWeatherAsync, which closes
 * the dialog on success. The instance is retained, so the photo path, camera target and located
 * flag survive when the view is rebuilt.
 */
package com.selreto.inpocasi.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.LocationSource;
import com.selreto.inpocasi.R;
import com.selreto.inpocasi.api.InpocasiApi;
import com.selreto.inpocasi.api.remote.BaseResponse;
import com.selreto.inpocasi.utils.AsyncParallel;
import com.selreto.inpocasi.utils.Geocoder;
import com.selreto.inpocasi.utils.JKLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SendWeatherFragment extends BaseDialogFragment implements View.OnClickListener, LocationSource.OnLocationChangedListener {
	
	/**
	 * Type codes for getOutputMediaFile; this class only ever requests MEDIA_TYPE_IMAGE.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private final static int req_gallery = 100;
	private final static int req_camera = 101;
	
	private EditText edLocation, edAltitude, edMessage, edTemperature;
	private ImageView imageView;
	private View btnRemoveImage, rlImage;
	private Spinner spIcon;
	/**
	 * Path of the scaled JPEG in the cache directory, or null when no photo is attached; it is
	 * sent as the last parameter of the report.
	 */
	private String imageUriFull = null;
	private Geocoder geocoder;
	private ArrayAdapter<String> adapter;
	/**
	 * Icon resources, indexed in step with the titles in R.array.weather.
	 */
	private TypedArray drawables;
	/**
	 * File the camera was asked to write to; onActivityResult reads it back from here.
	 */
	private Uri cameraUri;
	/**
	 * Set once a locality name has been written, and it stays true for the life of the retained
	 * instance.
	 */
	private boolean located;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps imageUriFull, cameraUri and located when the view is
        // rebuilt, for example on rotation.
        setRetainInstance(true);
        getDialog().setTitle(getArguments().getInt("title"));
        geocoder = new Geocoder(app);
        View v = inflater.inflate(R.layout.f_send, container, false);
        edLocation = (EditText) v.findViewById(R.id.ed_location);
        edAltitude = (EditText) v.findViewById(R.id.ed_altitude);
        edMessage = (EditText) v.findViewById(R.id.ed_message);
        edTemperature = (EditText) v.findViewById(R.id.ed_temperature);
        imageView = (ImageView) v.findViewById(R.id.im_photo);
        rlImage = v.findViewById(R.id.rl_photo);
        btnRemoveImage = v.findViewById(R.id.btn_remove_image);
        btnRemoveImage.setOnClickListener(this);
        v.findViewById(R.id.btn_camera).setOnClickListener(this);
        v.findViewById(R.id.btn_gallery).setOnClickListener(this);
        v.findViewById(R.id.btn_send).setOnClickListener(this);
        // Uses the last position the application object holds, so the form can be filled without
        // waiting for a new fix.
        if(app.getLocation() != null){
        	fillLocation(app.getLocation().latitude, app.getLocation().longitude, app.getAltitude());
        }
        spIcon = (Spinner)v.findViewById(R.id.sp_state);
        drawables = getResources().obtainTypedArray(R.array.ic_weather);
        // Each row shows the title at its position and the icon at the same index of ic_weather;
        // when that entry has no resource, R.drawable.jasno is shown instead.
        adapter = new ArrayAdapter<String>(inflater.getContext(), R.layout.it_icon_inv, R.id.tv_title, getResources().getStringArray(R.array.weather)){
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View view = super.getView(position, convertView, parent);
        		((ImageView)view.findViewById(R.id.icon)).setImageResource(drawables.getResourceId(position, R.drawable.jasno));
        		return view;
        	}
        	@Override
        	public View getDropDownView(int position, View convertView, ViewGroup parent) {
        		View view = super.getDropDownView(position, convertView, parent);
        		((ImageView)view.findViewById(R.id.icon)).setImageResource(drawables.getResourceId(position, R.drawable.jasno));
        		return view;
        	}
        };
        adapter.setDropDownViewResource(R.layout.it_icon);
        spIcon.setAdapter(adapter);
        // Later fixes arrive in onLocationChanged until a locality is found; the listener is
        // removed in onDestroyView or by GeocodeAsync.
        app.registerLocationListener(this);
        // A photo kept from before the view was rebuilt is decoded again and passed through
        // processBitmap, which writes a fresh cache file and points imageUriFull at it; a read
        // error leaves the form without a preview.
        if(imageUriFull != null){
        	try {
        		FileInputStream in = new FileInputStream(imageUriFull);
        		Bitmap bitmap = BitmapFactory.decodeStream(in);
        		in.close();
        		processBitmap(bitmap);
        	} catch (IOException e) {
        	}
        }
        return v;
	}
	
	@Override
	public void onDestroyView() {
		// Clearing the dismiss message keeps the retained dialog from sending its dismiss signal
		// when only its view is being torn down.
		if (getDialog() != null && getRetainInstance()){
			getDialog().setDismissMessage(null);
		}
		app.unregisterLocationListener(this);
		super.onDestroyView();
	}
	
	// fill altitude and look up the locality name for the position
	private void fillLocation(double latitude, double longitude, double altitude){
		// A value of zero counts as no altitude and leaves the field untouched; other values are
		// truncated, so 245.7 shows as 245.
		if(altitude != 0){
			edAltitude.setText(String.valueOf((int)altitude));
		}
		new GeocodeAsync().execute(new Double[]{latitude, longitude});
	}
	
	public static SendWeatherFragment newInstance(int title) {
        SendWeatherFragment frag = new SendWeatherFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        frag.setArguments(args);
        return frag;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.ThemeInPocasi_Dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getArguments().getInt("title"));
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			// A missing username falls back to the anonymous string, and a missing registration id
			// falls back to an empty string.
			String username = app.getUsername() == null ? getString(R.string.anonymous):app.getUsername();
			String regId = app.getRegId() == null ? "":app.getRegId();
			String location = edLocation.getText().toString();
			String altitude = edAltitude.getText().toString();
			String temperature = edTemperature.getText().toString();
			// Spinner positions start at 0 but the icon that is sent starts at 1, so the first
			// entry is sent as "1".
			String icon = String.valueOf(spIcon.getSelectedItemPosition() + 1);
			String message = edMessage.getText().toString();
			// The array order must match the parameter order of sendWeather in doInBackground; the
			// last entry is null when no photo is attached.
			new SendWeatherAsync().execute(new String[]{username, regId, location, altitude, temperature, icon, message, imageUriFull});
			break;
		case R.id.btn_remove_image:
			rlImage.setVisibility(View.GONE);
			imageUriFull = null;
			// The drawable's callback is cleared before the bitmap is dropped, so the drawable no
			// longer refers back to the view.
			if(imageView.getDrawable() != null){
				imageView.getDrawable().setCallback(null);
				imageView.setImageBitmap(null);
			}
			break;
		case R.id.btn_camera:
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// Yields a path such as Pictures/Inpocasi/IMG_yyyyMMdd_HHmmss.jpg, which is handed to
			// the camera as EXTRA_OUTPUT.
			cameraUri = getOutputMediaFileUri(SendWeatherFragment.MEDIA_TYPE_IMAGE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);  // set the image file name
			// With no file for the photo to go to, the camera is not started.
			if (cameraUri != null)
		        startActivityForResult(cameraIntent, SendWeatherFragment.req_camera);
			break;
		case R.id.btn_gallery:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, req_gallery);
			break;

		default:
			break;
		}
	}
	
	class SendWeatherAsync extends AsyncParallel<String, Void, BaseResponse>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress shown here is hidden in onPostExecute whatever the outcome.
			showProgress(R.string.sending);
		}
		
		@Override
		protected BaseResponse doInBackground(String... params) {
			return InpocasiApi.getInstance().sendWeather(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7]);
		}
		
		@Override
		protected void onPostExecute(BaseResponse response) {
			super.onPostExecute(response);
			hideProgress();
			// Only a successful response closes the dialog; otherwise the form stays as it was and
			// either the server's error or the network message is shown.
			if(response != null && response.isSuccess()){
				Toast.makeText(app, R.string.sent_success, Toast.LENGTH_LONG).show();
				dismiss();
			} else {
				if(response != null)
					Toast.makeText(app, response.getError(), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(app, R.string.err_network, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	class GeocodeAsync extends AsyncParallel<Double, Void, String>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Double... params) {
			try {
				// Asks for at most one address and takes its locality, which can itself be null;
				// any exception is logged and the method returns null.
				List<Address> result = geocoder.getFromLocation(params[0], params[1], 1);
				if(result != null && result.size() > 0){
					return result.get(0).getLocality();
				}
			} catch (Exception e) {
				JKLog.e("Geocode: " + e.getMessage());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			// Only the first name is filled in; lookups still running then, or started again
			// after the view is recreated, leave the field and the user's edits alone.
			if(response != null && !located){
				located = true;
				edLocation.setText(response);
				app.unregisterLocationListener(SendWeatherFragment.this);
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Fixes that arrive before the view exists are ignored; each later fix starts another
		// lookup until located is set.
		if(edLocation != null){
			fillLocation(location.getLatitude(), location.getLongitude(), location.getAltitude());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so any photo already attached stays.
		if (resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case req_gallery:
				// A null bitmap returned from loadPicasaImageFromGallery makes processBitmap log
				// the failure and attach nothing.
				if (null != data && data.getData() != null ) {
					Uri _uri = data.getData();
					try {
						Bitmap bitmap = loadPicasaImageFromGallery(_uri);
						processBitmap(bitmap);
					} catch (Exception e) {
						JKLog.e("Exception: " + e.getMessage());
					} 
				}
				break;
			case req_camera:
				try {
					// If the camera wrote no file, decodeFile returns null and processBitmap logs
					// the failure.
					Bitmap bitmap = BitmapFactory.decodeFile(cameraUri.getPath());
					processBitmap(bitmap);
				} catch (Exception e) {
					JKLog.e("Camera did not save the bitmap: " + e.getMessage());
				}
				break;
			default:
				break;
			}
			
		}
	}
	
	/**
	 * Scales the bitmap to a width of 1200 pixels, keeping its aspect ratio, and writes it as a
	 * quality-90 JPEG to a new file in the cache directory named after the current time. It then
	 * shows the result and records its path. A null bitmap or a failure leaves the preview and
	 * imageUriFull unchanged.
	 */
	private void processBitmap(Bitmap bitmap){
		Bitmap smaller = null;
		String imageUri = getActivity().getCacheDir() + "/" + System.currentTimeMillis() + ".jpg";
		OutputStream fOut = null;
		try {
			fOut = new FileOutputStream(imageUri);
			int width = 1200;
			// The height keeps the aspect ratio: a 3000 x 2000 photo gives 1200 / 3000 * 2000 =
			// 800. Photos narrower than 1200 pixels are scaled up.
			int height = (int) ((float)width / (float)bitmap.getWidth() * (float)bitmap.getHeight());
			smaller = Bitmap.createScaledBitmap(bitmap, width, height, true);
			smaller.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			try {
				fOut.flush();
				fOut.close();
			} catch (Exception e) {
				// do nothing
			}
			// createScaledBitmap may return the same object when the size already matches, so the
			// source is recycled only when a new bitmap was made.
			if(smaller != bitmap)
				bitmap.recycle();
			if(smaller != null){
				imageView.setImageBitmap(smaller);
				rlImage.setVisibility(View.VISIBLE);
				// The path is set only after the file is written and shown, so a failure at an
				// earlier step keeps the previous photo.
				imageUriFull = imageUri;
			}
		} catch (Exception e) {
			JKLog.e("Error creating bitmap.");
			// The stream is closed on this path too.
			try {
				if (fOut != null)
					fOut.close();
			} catch (Exception closing) {
			}
		} 
	}
	
	/**
	 * Returns the bitmap behind a content URI, or null when the query gives no cursor, the
	 * DISPLAY_NAME column is absent or loading fails. Any cursor that was returned is closed
	 * before the method returns.
	 */
	private Bitmap loadPicasaImageFromGallery(Uri URI){
		Bitmap bitm = null;
		String[] projection = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
		Cursor cursor = getActivity().getContentResolver().query(URI, projection, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
			if (columnIndex != -1) {
				try {
					//Create object from url
					bitm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), URI);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return bitm;
	}
	
	// Null when getOutputMediaFile has no file to give.
	private static Uri getOutputMediaFileUri(int type){
	      File file = getOutputMediaFile(type);
	      return file == null ? null : Uri.fromFile(file);
	 }

	/**
	 * Builds a timestamped path in the public Pictures/Inpocasi directory, creating the directory
	 * if needed; returns null when the directory cannot be made or the type is unknown. The file
	 * itself is not created here.
	 */
	private static File getOutputMediaFile(int type){
	    // To be safe, you should check that the SDCard is mounted
	    // using Environment.getExternalStorageState() before doing this.

	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), "Inpocasi");
	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            JKLog.d("failed to create directory");
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile = null;
	    if (type == SendWeatherFragment.MEDIA_TYPE_IMAGE){
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "IMG_"+ timeStamp + ".jpg");
	    } else if(type == SendWeatherFragment.MEDIA_TYPE_VIDEO) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "VID_"+ timeStamp + ".mp4");
	    } else {
	        return null;
	    }

	    return mediaFile;
	}
}
