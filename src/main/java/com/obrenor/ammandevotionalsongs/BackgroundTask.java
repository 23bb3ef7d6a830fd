package com.obrenor.ammandevotionalsongs;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: work on a worker thread, results on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
