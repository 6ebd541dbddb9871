/*
 * Base loader that runs a fresh background load on every start and cancels it on stop; subclasses
 * write loadInBackground.
 */
package cn.zenrevik.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/** Loads its list in the background when started, and delivers it. */
public abstract class BaseLoader<T> extends AsyncTaskLoader<List<T>> {

	public BaseLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
}
