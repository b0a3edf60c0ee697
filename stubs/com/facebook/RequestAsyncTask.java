/* Stand-in for the Facebook SDK 3.x RequestAsyncTask: runs a RequestBatch off the main thread. */
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

	private final RequestBatch batch;

	RequestAsyncTask(RequestBatch batch) {
		this.batch = batch;
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		List<Response> responses = new ArrayList<Response>();
		// Sends each request separately, in turn; the SDK sends several in one batch call.
		for (Request request : batch.requests)
			responses.add(request.execute());
		return responses;
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		for (int i = 0; i < responses.size(); i++)
			if (batch.requests.get(i).callback != null)
				batch.requests.get(i).callback.onCompleted(responses.get(i));
		for (RequestBatch.Callback callback : batch.callbacks)
			callback.onBatchCompleted(batch);
	}
}
