// Stand-in for Play services' OnCompleteListener (Google's library can't be had here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
