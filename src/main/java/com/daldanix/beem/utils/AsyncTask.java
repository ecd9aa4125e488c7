package com.daldanix.beem.utils;

/**
 * The platform AsyncTask under the app's own name: doInBackground runs on a background thread,
 * onPreExecute and onPostExecute on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
