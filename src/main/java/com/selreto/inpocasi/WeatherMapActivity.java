/*
 * Runs the radar map screen: a drawer menu with a login header, a custom action bar panel showing
 * the frame time, and a seek bar that steps three radar overlays through their frames together.
 * The overlays and layers controller come from the map fragment only when initLayers runs, and the
 * seek bar and layer icon updates skip their work until then. The play button starts a runnable on
 * a static handler that advances the seek bar each frame, and onPause stops it. Login state is
 * mirrored in the drawer header through the application's login listener, and a keyed map of busy
 * flags decides whether the progress view shows.
 */
package com.selreto.inpocasi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.selreto.inpocasi.api.InpocasiApi;
import com.selreto.inpocasi.components.BreakPointsSeekBar;
import com.selreto.inpocasi.controller.LayersController;
import com.selreto.inpocasi.fragments.ForgotFragment;
import com.selreto.inpocasi.fragments.LoginFragment;
import com.selreto.inpocasi.fragments.RegisterFragment;
import com.selreto.inpocasi.fragments.SendWeatherFragment;
import com.selreto.inpocasi.fragments.WeatherMapFragment;
import com.selreto.inpocasi.overlays.WebcamDetailActivity;
import com.selreto.inpocasi.overlays.WebcamItem;
import com.selreto.inpocasi.radar.RadarOverlay;
import com.selreto.inpocasi.radar.TimeUtils;
import com.selreto.inpocasi.utils.JKLog;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;

@SuppressLint("NewApi")
public class WeatherMapActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		RadarOverlay.RadarListener, LayersController.LayerListener, InPocasiApplication.LoginListener {
	/**
	 * The one handler for the playback loop; every post and removal of playTask goes through it,
	 * so removeCallbacks on it stops the loop.
	 */
	private static Handler handler = new Handler();
	private RadarOverlay radarOverlay;
	private RadarOverlay radarOverlayFlashes;
	private RadarOverlay radarOverlayGermany;

	/**
	 * Static, so the flag is shared by all instances of this activity; onPause resets it to false.
	 */
	private static boolean isPlaying = false;
	/**
	 * Frame delay in milliseconds; the last frame is held four times as long, 1000 ms.
	 */
	private static final long ANIMATION_FRAME = 250;
	private TextView timeText;
	private ImageButton ibTemp;
	private ImageButton ibMeteoNews;
	private ImageButton ibFlash;
	private ImageButton ibWebcam;
	private Bitmap blurBitmap;
	private Canvas blurCanvas;
	private View panel;
	private Rect buttonsRect;
	private Rect canvasRect;
	private View buttons;
	private Runnable playTask = new Runnable() {

		@Override
		public void run() {
			long delay = ANIMATION_FRAME;
			if (seek != null) {
				// Trace with max 9: progress 8 gives pos 9, which equals max, so the next step
				// waits 1000 ms; progress 9 gives pos 10, above max, so it wraps to 0. setProgress
				// fires onProgressChanged, which moves the overlays.
				int pos = seek.getProgress() + 1;
				if (pos > seek.getMax()) {
					pos = 0;
				} else if (pos == seek.getMax()) {
					delay = ANIMATION_FRAME * 4;
				}
				seek.setProgress(pos);
			}
			// Reposts itself, so the loop continues until removeCallbacks; if seek is null it
			// still reposts every 250 ms.
			handler.postDelayed(this, delay);
		}
	};

	private BreakPointsSeekBar seek;
	private WeatherMapFragment mapFragment;
	private LayersController layersController;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	protected int menuState;
	private ListView lvMenu;
	private View progress;
	private int progressCount = 0;
	private InPocasiApplication app;
	private View btnLogin;
	private TextView tvStatus;
	private View pnlLogged;

	/**
	 * The profile header added in onCreate also sits in the list, and its item is not a
	 * DrawerMenuItem, so the instanceof check ignores taps on it.
	 */
	AdapterView.OnItemClickListener menuListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			Object object = parent.getItemAtPosition(pos);
			if (object instanceof MenuAdapter.DrawerMenuItem) {
				MenuAdapter.DrawerMenuItem item = (MenuAdapter.DrawerMenuItem) object;
				if ("web".equals(item.tag)) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.weather-portal.example/"));
					// The browser is opened through a PendingIntent, and a failure to send is
					// swallowed, so the tap then does nothing.
					PendingIntent pi = PendingIntent.getActivity(WeatherMapActivity.this, 0, intent, 0);
					try {
						pi.send();
					} catch (Exception e) {
					}
				} else if ("forecast".equals(item.tag)) {

					// Opens the forecast tab of a separate widget app by explicit class name; if
					// sending fails, it falls back to that app's store page, and a failure there
					// is also ignored.
					try {
						Intent intent = new Intent();
						intent.setClassName("com.selreto.inpocasi.widget", "com.selreto.inpocasi.widget.activity.TabsActivity");

						intent.putExtra("tab", "forecast");
						PendingIntent pi = PendingIntent.getActivity(WeatherMapActivity.this, 0, intent, 0);
						pi.send();
					} catch (Exception e) {
						// widget not installed.
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.selreto.inpocasi.widget"));
						PendingIntent pi = PendingIntent.getActivity(WeatherMapActivity.this, 0, intent, 0);
						try {
							pi.send();
						} catch (Exception ee) {
						}
					}

					
				} else if ("latest".equals(item.tag)) {
					startActivity(new Intent(WeatherMapActivity.this, LatestWeatherActivity.class));
				} else if ("settings".equals(item.tag)) {
					startActivity(new Intent(WeatherMapActivity.this, PreferenceActivity.class));
				} else if ("about".equals(item.tag)) {
					startActivity(new Intent(WeatherMapActivity.this, AboutActivity.class));
				}
			}

		}
	};

	/**
	 * Wires views and click listeners only; the overlays are bound later by initLayers.
	 * Registering as login listener here is matched by unregistering in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (InPocasiApplication) getApplication();
		setContentView(R.layout.a_main);
		progress = findViewById(R.id.progress);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		panel = getLayoutInflater().inflate(R.layout.pnl_map, null);
		aBar.setCustomView(panel);
		aBar.setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		timeText = (TextView) panel.findViewById(R.id.timetext);
		panel.findViewById(R.id.positionbutton).setOnClickListener(this);
		mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_navigation_drawer, 0, 0) {
			public void onDrawerClosed(View view) {
			}

			public void onDrawerOpened(View drawerView) {
			}
		};
		drawerLayout.setDrawerListener(mDrawerToggle);
		MenuAdapter menuAdapter = new MenuAdapter(getApplicationContext());
		lvMenu = (ListView) findViewById(R.id.lv_menu);
		// The header is added before setAdapter, since older ListView versions reject
		// addHeaderView after an adapter is set.
		lvMenu.addHeaderView(createProfileView());
		lvMenu.setAdapter(menuAdapter);
		lvMenu.setOnItemClickListener(menuListener);

		seek = (BreakPointsSeekBar) findViewById(R.id.time);
		seek.setOnSeekBarChangeListener(this);
		findViewById(R.id.playbutton).setOnClickListener(this);
		findViewById(R.id.refreshbutton).setOnClickListener(this);
		findViewById(R.id.ib_menu).setOnClickListener(this);
		findViewById(R.id.btn_add_weather).setOnClickListener(this);

		ibTemp = (ImageButton) findViewById(R.id.ib_layer_temp);
		ibFlash = (ImageButton) findViewById(R.id.ib_layer_flash);
		ibMeteoNews = (ImageButton) findViewById(R.id.ib_layer_meteonews);
		ibWebcam = (ImageButton) findViewById(R.id.ib_layer_cam);

		app.registerLoginListener(this);

	}

	/**
	 * Keeps the login button, status text and logged-in panel as fields so checkLogin can switch
	 * between the two states.
	 */
	private View createProfileView() {
		View v = getLayoutInflater().inflate(R.layout.vg_profile, null);
		btnLogin = v.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		v.findViewById(R.id.btn_logout).setOnClickListener(this);
		v.findViewById(R.id.btn_profile).setOnClickListener(this);
		tvStatus = (TextView) v.findViewById(R.id.tv_status);
		pnlLogged = v.findViewById(R.id.pnl_logged);
		return v;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Needs the map fragment to be attached; it binds the overlays that onProgressChanged and
	 * checkLayerButtons depend on, routes all four layer buttons to the controller, and then syncs
	 * the icons and seek position.
	 */
	public void initLayers() {

		mapFragment = (WeatherMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
		layersController = mapFragment.getLayersController();
		radarOverlay = mapFragment.getRadarOverlay();
		radarOverlayFlashes = mapFragment.getRadarOverlayFlashes();
		radarOverlayGermany = mapFragment.getRadarOverlayGermany();

		ibTemp.setOnClickListener(layersController);
		ibFlash.setOnClickListener(layersController);
		ibMeteoNews.setOnClickListener(layersController);
		ibWebcam.setOnClickListener(layersController);

		checkLayerButtons();

	}

	/**
	 * Each layer shows its "_a" icon when enabled. Copying the overlay's progress into the seek
	 * bar fires onProgressChanged, which realigns all three overlays and the time label.
	 */
	private void checkLayerButtons() {
		if (layersController != null) {
			ibFlash.setImageResource(layersController.isFlashRadar() ? R.drawable.ic_flash_a : R.drawable.ic_flash);
			ibMeteoNews.setImageResource(layersController.isMeteoNews() ? R.drawable.ic_radar_a : R.drawable.ic_radar);
			ibTemp.setImageResource(layersController.isTemperature() ? R.drawable.ic_temp_a : R.drawable.ic_temp);
			ibWebcam.setImageResource(layersController.isWebcams() ? R.drawable.ic_cam_a : R.drawable.ic_cam);
			if (radarOverlay != null) {
				seek.setProgress(radarOverlay.getProgress());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With a recoverable error, a dialog shows and dismissing it finishes the activity;
		// otherwise a toast shows and the return skips the rest of onResume.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (errorCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 100);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();

					}
				});
				dialog.show();
			} else {
				Toast.makeText(getApplication(), R.string.device_unsupported, Toast.LENGTH_LONG).show();
				finish();
				return;

			}
		}

		((ImageView) findViewById(R.id.playbutton)).setImageResource(R.drawable.play);
		checkLogin();

		// mapFragment is set only by initLayers; while it is null, no radar listener is attached
		// here.
		if (mapFragment != null) {
			mapFragment.setRadarListener(this);
		}
	}

	/**
	 * The logged-in state is read from app.getRegId() being non-null, and exactly one of the
	 * logged-in panel and the login button is visible.
	 */
	private void checkLogin() {
		if (app.getRegId() != null) {
			tvStatus.setText(getString(R.string.logged_as, app.getUsername()));
			pnlLogged.setVisibility(View.VISIBLE);
			btnLogin.setVisibility(View.GONE);
		} else {
			tvStatus.setText(R.string.not_logged);
			pnlLogged.setVisibility(View.GONE);
			btnLogin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		// Stops the loop before pausing; onResume puts the play icon back, which matches isPlaying
		// being false.
		handler.removeCallbacks(playTask);
		isPlaying = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		app.unregisterLoginListener(this);
		// The cache is wiped only when the activity is really finishing, not when it is destroyed
		// and recreated.
		if (isFinishing()) {
			wipeCache(getCacheDir());
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (drawerLayout.isDrawerOpen(lvMenu)) {
				drawerLayout.closeDrawer(lvMenu);
			} else {
				drawerLayout.openDrawer(lvMenu);
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_weather:
			actionAddWeather(true);
			break;
		case R.id.btn_login:
			showLoginDialog(LoginFragment.ACTION_NO);
			break;
		// The menu button opens the drawer, or closes it when it is already open, as the home button does.
		case R.id.ib_menu:
			if (drawerLayout.isDrawerOpen(lvMenu)) {
				drawerLayout.closeDrawer(lvMenu);
			} else {
				drawerLayout.openDrawer(lvMenu);
			}
			break;
		case R.id.btn_logout:
			new LogoutAsync().execute();
			break;
		case R.id.positionbutton:
			mapFragment.goToUserLocation();
			break;
		case R.id.refreshbutton:
			radarOverlay.reload();
			Toast.makeText(this, getString(R.string.refreshing), Toast.LENGTH_SHORT).show();
			break;
		case R.id.playbutton:
			// Callbacks are removed before posting so a second tap cannot start two loops; the
			// icon shows the action the next tap will take.
			if (!isPlaying) {
				((ImageView) v).setImageResource(R.drawable.pause);
				handler.removeCallbacks(playTask);
				handler.postDelayed(playTask, ANIMATION_FRAME);
				isPlaying = true;
			} else {
				((ImageView) v).setImageResource(R.drawable.play);
				handler.removeCallbacks(playTask);
				isPlaying = false;
			}

			break;
		case R.id.btn_profile:
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://www.weather-portal.example/uzivatele/sprava-uctu.php"));
			startActivity(i);
			break;
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// All three overlays get the same frame index, but only the main overlay's returned time
		// drives the label; 0 leaves the label unchanged.
		if (radarOverlay != null) {
			long timeM = radarOverlay.setProgress(progress);
			radarOverlayFlashes.setProgress(progress);
			radarOverlayGermany.setProgress(progress);
			if (timeM != 0) {
				timeText.setText(TimeUtils.formatTime(TimeUtils.getTime(timeM)));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Walks the tree recursively and deletes only files, never directories. Cutoff: with now at T
	 * ms, age is T minus 10,800,000 (three hours), so a file changed four hours ago is deleted and
	 * one changed two hours ago is kept.
	 */
	private void wipeCache(File file) {

		if (file == null) {
			file = getCacheDir();
		}
		if (file.isDirectory()) {
			// files older than three hours are deleted
			final long age = (new Date()).getTime() - 10800000L;
			for (File f : file.listFiles()) {
				JKLog.i("Main", f.getName());
				if (f.isFile() && f.lastModified() < age) {
					f.delete();
				}
				if (f.isDirectory()) {
					wipeCache(f);
				}
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Removes the playback loop before the search UI opens.
		handler.removeCallbacks(playTask);
		return super.onSearchRequested();
	}

	public void showItem(WebcamItem it) {
		Intent intent = new Intent(this, WebcamDetailActivity.class);
		// The webcam goes through the application's postObject, and the extra carries whatever
		// that returns.
		intent.putExtra("webcam", app.postObject(it));
		startActivity(intent);
	}

	@Override
	public void radarImagesCountChanged(int pos, int brPos, int max) {

		if (seek != null) {
			JKLog.d("Max: " + max + " pos: " + pos);

			seek.setMax(max - 1);
			seek.setProgress(pos);
			seek.setBrPos(brPos);
			onProgressChanged(seek, pos, true);
		}

	}

	public LayersController getLayersController() {
		return layersController;
	}

	@Override
	public void onChange() {
		checkLayerButtons();
	}

	/**
	 * Runs the network logout off the main thread, then clears the saved login on the main thread
	 * in onPostExecute.
	 */
	class LogoutAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			InpocasiApi.getInstance().logout();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			app.saveLogin(null);
		}

	}

	/**
	 * Passing false skips the login check. Passing true while logged out opens the login dialog
	 * with ACTION_ADD_WEATHER as its request code instead of the send form.
	 */
	public void actionAddWeather(boolean checkLogin) {
		if (!app.isLoggedIn() && checkLogin) {
			showLoginDialog(LoginFragment.ACTION_ADD_WEATHER);
		} else {
			DialogFragment newFragment = SendWeatherFragment.newInstance(R.string.add_weather);
			newFragment.show(getSupportFragmentManager(), "dialog");
		}
	}

	/**
	 * Like the other dialog helpers, it shows the fragment under the tag "dialog".
	 */
	public void registerUser() {
		DialogFragment newFragment = RegisterFragment.newInstance(R.string.registration);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	public void resetUserPassword() {
		DialogFragment newFragment = ForgotFragment.newInstance(R.string.forgot);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	public void showLoginDialog(int requestCode) {
		DialogFragment newFragment = LoginFragment.newInstance(R.string.login_dialog, requestCode);
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onLoggedIn() {
		checkLogin();
	}

	@Override
	public void onLoggedOut() {
		checkLogin();
	}

	/**
	 * Marks this key busy; the progress view stays visible until every key has been hidden.
	 */
	public void showProgress(String key) {
		progressMap.put(key, true);

		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Entries are never removed; each key just switches between true and false, and insertion
	 * order is kept.
	 */
	LinkedHashMap<String, Boolean> progressMap = new LinkedHashMap<String, Boolean>();

	/**
	 * Hides only when no key is still true. For example, after showing a and b, hiding a keeps the
	 * view visible, and hiding b then hides it. Hiding an unknown key adds it as false.
	 */
	public void hideProgress(String key) {
		progressMap.put(key, false);
		boolean hide = true;
		for (Boolean b : progressMap.values()) {
			if (b) {
				hide = false;
				break;
			}
		}

		if (hide && progress != null) {
			progress.setVisibility(View.GONE);
		}
	}
}
