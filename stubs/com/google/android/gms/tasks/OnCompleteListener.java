// Stand-in for Play services' tasks API (not served): the listener a Task calls when it completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
