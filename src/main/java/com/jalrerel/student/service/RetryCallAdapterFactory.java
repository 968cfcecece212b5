package com.jalrerel.student.service;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Re-sends a call whose service method carries @Retry(max) up to max more times when it fails
 * (no response). Other methods get the next adapter unchanged. The next adapter (the platform's)
 * delivers the callbacks, so they stay on the main thread.
 */
public class RetryCallAdapterFactory extends CallAdapter.Factory {

	public static CallAdapter.Factory create() {
		return new RetryCallAdapterFactory();
	}

	@Override
	@SuppressWarnings("unchecked")
	public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
		Retry retry = null;
		for (Annotation annotation : annotations) {
			if (annotation instanceof Retry)
				retry = (Retry) annotation;
		}
		if (retry == null)
			return null;

		int max = retry.max();
		CallAdapter<Object, Object> next = (CallAdapter<Object, Object>) retrofit.nextCallAdapter(this, returnType, annotations);
		return new CallAdapter<Object, Object>() {
			@Override
			public Type responseType() {
				return next.responseType();
			}

			@Override
			public Object adapt(Call<Object> call) {
				return next.adapt(new RetryingCall<>(call, max));
			}
		};
	}

	/**
	 * Wraps the raw call; a failed enqueue is cloned and sent again until the retries run out.
	 */
	static final class RetryingCall<T> implements Call<T> {
		private final int _max;
		// Swapped for a clone on each retry, from OkHttp's thread.
		private volatile Call<T> _call;

		RetryingCall(Call<T> call, int max) {
			_call = call;
			_max = max;
		}

		@Override
		public void enqueue(Callback<T> callback) {
			_call.enqueue(new Callback<T>() {
				private int _retries;

				@Override
				public void onResponse(Call<T> call, Response<T> response) {
					callback.onResponse(RetryingCall.this, response);
				}

				@Override
				public void onFailure(Call<T> call, Throwable t) {
					if (_retries < _max && !call.isCanceled()) {
						_retries++;
						_call = call.clone();
						_call.enqueue(this);
					} else {
						callback.onFailure(RetryingCall.this, t);
					}
				}
			});
		}

		@Override
		public Response<T> execute() throws IOException {
			return _call.execute();
		}

		@Override
		public boolean isExecuted() {
			return _call.isExecuted();
		}

		@Override
		public void cancel() {
			_call.cancel();
		}

		@Override
		public boolean isCanceled() {
			return _call.isCanceled();
		}

		@Override
		public Call<T> clone() {
			return new RetryingCall<>(_call.clone(), _max);
		}

		@Override
		public Request request() {
			return _call.request();
		}

		@Override
		public Timeout timeout() {
			return _call.timeout();
		}
	}
}
