/* Stand-in for the Facebook SDK 3.x RequestBatch: its requests one after another (see Request). */
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RequestBatch {

	public interface Callback {
		void onBatchCompleted(RequestBatch batch);
	}

	final List<Request> requests;
	final List<Callback> callbacks = new ArrayList<Callback>();

	public RequestBatch(Collection<Request> requests) {
		this.requests = new ArrayList<Request>(requests);
	}

	public void addCallback(Callback callback) {
		callbacks.add(callback);
	}

	/** Each request's callback, then the batch's, run later on the main thread. */
	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}
}
