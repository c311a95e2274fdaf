// Stand-in for the Google Play services OnCompleteListener interface (one method, so Kotlin lambdas fit it).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
