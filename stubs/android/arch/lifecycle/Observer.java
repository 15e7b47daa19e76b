/*
 * Stand-in for the Android architecture components' Observer (android.arch.lifecycle), which no
 * registry here serves: receives each value of a LiveData that it observes.
 */
package android.arch.lifecycle;

import android.support.annotation.Nullable;

public interface Observer<T> {
    void onChanged(@Nullable T t);
}
