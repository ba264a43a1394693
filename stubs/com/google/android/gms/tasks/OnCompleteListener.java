// Stand-in for the Play services task listener (not served as a plain jar).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
