/*
 * Dialog that takes an email address and, on Send, passes it to InpocasiApi.forgot through an
 * AsyncParallel task while a progress dialog is shown. The outcome is a success toast with
 * dismissal, the server's error text, or a network error message. The title resource id comes from
 * the title argument set by newInstance, which both onCreateView and onCreateDialog read.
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
import com.selreto.inpocasi.api.InpocasiApi;
import com.selreto.inpocasi.api.remote.BaseResponse;
import com.selreto.inpocasi.utils.AsyncParallel;

public class ForgotFragment extends BaseDialogFragment implements
		View.OnClickListener {
	
	private EditText edEmail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(getArguments().getInt("title"));

		View v = inflater.inflate(R.layout.f_forgot, container, false);
		
		edEmail = (EditText) v.findViewById(R.id.ed_email);
		
		v.findViewById(R.id.btn_send).setOnClickListener(this);

		return v;
	}

	/**
	 * Use this factory: without its arguments bundle the title lookups throw.
	 */
	public static ForgotFragment newInstance(int title) {
		ForgotFragment frag = new ForgotFragment();

		Bundle args = new Bundle();
		args.putInt("title", title);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the app's dialog theme before the dialog is created.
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
		case R.id.btn_send:
			// The email text is sent exactly as typed, and nothing here checks it.
			new ForgotAsync().execute(edEmail.getText().toString());
			break;

		default:
			break;
		}
	}
	
	class ForgotAsync extends AsyncParallel<String, Void, BaseResponse> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showProgress(R.string.sending);
		}
		@Override
		protected BaseResponse doInBackground(String... params) {
			// A null result from the API is reported below as a network error.
			return InpocasiApi.getInstance().forgot(params[0]);
		}
		@Override
		protected void onPostExecute(BaseResponse result) {
			super.onPostExecute(result);
			
			hideProgress();
			
			if (result != null && result.isSuccess()) {
				// The toast uses the application context, so it stays visible after the dialog
				// closes, and shows too when the dialog was closed or recreated in the meantime.
				if (getActivity() != null)
					dismiss();
				Toast.makeText(app, R.string.check_email, Toast.LENGTH_LONG).show();
			} else if (result != null) {
				Toast.makeText(app, result.getError(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(app, R.string.err_network, Toast.LENGTH_LONG).show();
			}
		}
	}
}
