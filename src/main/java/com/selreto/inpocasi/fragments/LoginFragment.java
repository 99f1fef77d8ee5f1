/*
 * Login dialog with username and password fields. Login runs InpocasiApi.login through an
 * AsyncParallel task behind a progress dialog. On success the response is saved through the
 * application and the follow-up action chosen by the action argument runs. Continue runs that
 * action without logging in, while Forgot and Registration hand over to the host activity, which
 * must be a WeatherMapActivity for those casts.
 */
package com.selreto.inpocasi.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.selreto.inpocasi.R;
import com.selreto.inpocasi.WeatherMapActivity;
import com.selreto.inpocasi.api.InpocasiApi;
import com.selreto.inpocasi.api.remote.LoginResponse;
import com.selreto.inpocasi.utils.AsyncParallel;

public class LoginFragment extends BaseDialogFragment implements
		View.OnClickListener {

	/**
	 * Same key as the literal "action" that newInstance stores, so the two must stay equal.
	 */
	public static final String KEY_ACTION = "action";
	public static final int ACTION_ADD_WEATHER = 0;
	public static final int ACTION_NO = -1;
	
	private EditText edUsername;
	private EditText edPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(getArguments().getInt("title"));

		View v = inflater.inflate(R.layout.f_login, container, false);
		
		edUsername = (EditText) v.findViewById(R.id.ed_username);
		edPassword = (EditText) v.findViewById(R.id.ed_password);
		
		v.findViewById(R.id.btn_login).setOnClickListener(this);
		v.findViewById(R.id.btn_continue).setOnClickListener(this);
		v.findViewById(R.id.btn_forgot).setOnClickListener(this);
		v.findViewById(R.id.btn_registration).setOnClickListener(this);

		return v;
	}

	/**
	 * action is ACTION_ADD_WEATHER to add weather after closing the dialog, or ACTION_NO to only
	 * close it.
	 */
	public static LoginFragment newInstance(int title, int action) {
		LoginFragment frag = new LoginFragment();

		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("action", action);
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
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getArguments().getInt("title"));
		return dialog;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// Username and password go in that order, matching the login(params[0], params[1])
			// call.
			new LoginAsync().execute(edUsername.getText().toString(), edPassword.getText().toString());
			break;
		case R.id.btn_forgot:
			((WeatherMapActivity) getActivity()).resetUserPassword();
			break;
		case R.id.btn_continue:
			continueByAction();
			break;
		case R.id.btn_registration:
			((WeatherMapActivity) getActivity()).registerUser();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Dismisses first, then runs the action. An absent action key counts as ACTION_NO, and any
	 * value other than ACTION_ADD_WEATHER only closes the dialog.
	 */
	private void continueByAction() {
		dismiss();
		
		switch (getArguments().getInt(KEY_ACTION, ACTION_NO)) {
		case ACTION_ADD_WEATHER:
			((WeatherMapActivity) getActivity()).actionAddWeather(false);
			break;
		default:
			break;
		}
	}
	
	class LoginAsync extends AsyncParallel<String, Void, LoginResponse> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showProgress(R.string.logging_in);
		}
		@Override
		protected LoginResponse doInBackground(String... params) {
			// A null result is later reported as a network error.
			return InpocasiApi.getInstance().login(params[0], params[1]);
		}
		@Override
		protected void onPostExecute(LoginResponse result) {
			super.onPostExecute(result);
			
			hideProgress();
			
			// A username in the response marks success. It is shown, saved through the
			// application, and then the follow-up action runs unless the dialog was closed in the
			// meantime. Failures keep the dialog open.
			if (result != null && result.getUsername() != null) {
				Toast.makeText(app, result.getUsername(), Toast.LENGTH_LONG).show();
				app.saveLogin(result);
				if (getActivity() != null)
					continueByAction();
			} else if (result != null) {
				Toast.makeText(app, result.getError(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(app, R.string.err_network, Toast.LENGTH_LONG).show();
			}
		}
	}
}
