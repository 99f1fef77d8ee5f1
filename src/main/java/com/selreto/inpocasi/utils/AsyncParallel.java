/*
 * Runs an AsyncTask on the shared thread pool so several tasks can run at once.
 */
package com.selreto.inpocasi.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public abstract class AsyncParallel<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	@SuppressLint("NewApi")
	public void executeParallel(Params... params){
	  // Older platforms lack executeOnExecutor, so they use plain execute instead.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	  else
		execute(params);
	}

}
