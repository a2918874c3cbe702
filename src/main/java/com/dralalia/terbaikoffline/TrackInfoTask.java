package com.dralalia.terbaikoffline;

import android.os.AsyncTask;

/**
 * A track-info lookup running off the main thread; the screens keep it to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
