/*
 * Registration dialog with username, email and password fields, plus a checkbox that reveals the
 * password. Register sends all three to InpocasiApi.register through an AsyncParallel task behind
 * a progress dialog, and the outcome is shown as a toast. The title argument set by newInstance is
 * read by both onCreateView and onCreateDialog.
 */
package com.selreto.inpocasi.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.selreto.inpocasi.R;
import com.selreto.inpocasi.api.InpocasiApi;
import com.selreto.inpocasi.api.remote.BaseResponse;
import com.selreto.inpocasi.utils.AsyncParallel;

public class RegisterFragment extends BaseDialogFragment implements
		View.OnClickListener {
	
	private EditText edUsername;
	private EditText edEmail;
	private EditText edPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title comes from the arguments, so a fragment made without newInstance throws here.
		getDialog().setTitle(getArguments().getInt("title"));

		View v = inflater.inflate(R.layout.f_register, container, false);
		
		edUsername = (EditText) v.findViewById(R.id.ed_username);
		edEmail = (EditText) v.findViewById(R.id.ed_email);
		edPassword = (EditText) v.findViewById(R.id.ed_password);
		((CheckBox) v.findViewById(R.id.ch_show_pass)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecked restores the masked password input type. Checked switches to plain
				// text so the password is readable.
				if (!isChecked) {
					edPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					edPassword.setInputType(InputType.TYPE_CLASS_TEXT);
				}
			}
		});
		
		v.findViewById(R.id.btn_register).setOnClickListener(this);

		return v;
	}

	/**
	 * Use this factory: without its arguments bundle the title lookups throw.
	 */
	public static RegisterFragment newInstance(int title) {
		RegisterFragment frag = new RegisterFragment();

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
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getArguments().getInt("title"));
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			// The three strings go in the order username, email, password, which doInBackground
			// passes on by index.
			new RegisterAsync().execute(edUsername.getText().toString(), edEmail.getText().toString(), edPassword.getText().toString());
			break;
		default:
			break;
		}
	}
	
	class RegisterAsync extends AsyncParallel<String, Void, BaseResponse> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Replaces any progress dialog still showing from an earlier attempt.
			showProgress(R.string.registering);
		}
		@Override
		protected BaseResponse doInBackground(String... params) {
			// Index order must match the execute call in onClick.
			return InpocasiApi.getInstance().register(params[0], params[1], params[2]);
		}
		@Override
		protected void onPostExecute(BaseResponse result) {
			super.onPostExecute(result);
			
			hideProgress();
			
			// Only success closes the dialog, if it is still attached. A server error is shown as a
			// toast and the fields are kept for another try. A null result means a network error.
			if (result != null && result.isSuccess()) {
				Toast.makeText(app, R.string.registration_success, Toast.LENGTH_LONG).show();
				if (getActivity() != null)
					dismiss();
			} else if (result != null) {
				Toast.makeText(app, result.getError(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(app, R.string.err_network, Toast.LENGTH_LONG).show();
			}
		}
	}
}
