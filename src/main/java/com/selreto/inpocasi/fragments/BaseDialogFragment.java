/*
 * Base dialog fragment that keeps the application object from attach time and owns at most one
 * progress dialog for its subclasses.
 */
package com.selreto.inpocasi.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.DialogFragment;

import com.selreto.inpocasi.InPocasiApplication;

public class BaseDialogFragment extends DialogFragment {
	
	protected InPocasiApplication app;
	
	private ProgressDialog pd;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		app = (InPocasiApplication) activity.getApplication();
	}
	
	/**
	 * Any earlier progress dialog is closed first. While the fragment is detached, no new one is
	 * shown.
	 */
	public void showProgress(int text) {
		if (pd != null) {
			pd.dismiss();
		}
		if (getActivity() != null) {
			pd = ProgressDialog.show(getActivity(), null, getString(text));
		}
	}
	
	/**
	 * With no dialog showing, the NullPointerException is caught, so this may be called without a
	 * prior show.
	 */
	public void hideProgress() {
		try {
			pd.dismiss();
			pd = null;
		} catch (NullPointerException e) {
			
		}
	}

}
