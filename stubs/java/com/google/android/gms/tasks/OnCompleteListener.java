// Stand-in for Play services' OnCompleteListener: told when a Task has its result.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
