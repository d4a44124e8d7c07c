// Stand-in for the Google Play services class of this name, written for this app with only the
// members the app calls: a task that is already complete, with a result or an exception.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception == null) return result;
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
        // Failures of another type throw IllegalStateException here; Play services throws
        // RuntimeExecutionException.
        throw new IllegalStateException(exception);
    }
}
