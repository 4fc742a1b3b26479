package com.mivorio.dev378700.app435370;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks a screen holds while its "getting track info" dialog is up. Each
 * task reports from onPostExecute, on the main thread, so a task cancelled with cancel(true)
 * calls nothing back.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
