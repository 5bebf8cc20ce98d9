// Stand-in for Play services' Task (Google's library can't be had here): a task that is already
// complete, so each listener is called at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
