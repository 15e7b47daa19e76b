/*
 * Stand-in for the Android architecture components' LiveData (android.arch.lifecycle), which no
 * registry here serves: a value holder whose observers are told of each new value on the main
 * thread. A value already set reaches a newly added observer.
 */
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();

    // each observer with the version of the last value it was given
    private final Map<Observer<? super T>, Integer> observers = new LinkedHashMap<>();
    private Object data = NOT_SET;
    int version = -1;

    public void observeForever(Observer<? super T> observer) {
        assertMainThread("observeForever");
        if (observers.containsKey(observer)) {
            return;
        }
        observers.put(observer, -1);
        if (observers.size() == 1) {
            onActive();
        }
        dispatch(observer);
    }

    public void removeObserver(Observer<? super T> observer) {
        assertMainThread("removeObserver");
        if (observers.remove(observer) != null && observers.isEmpty()) {
            onInactive();
        }
    }

    protected void setValue(T value) {
        assertMainThread("setValue");
        version++;
        data = value;
        for (Observer<? super T> observer : new ArrayList<>(observers.keySet())) {
            dispatch(observer);
        }
    }

    protected void postValue(T value) {
        // Each call here posts its own setValue; real LiveData drops all but the latest value
        // posted before the main thread runs.
        new Handler(Looper.getMainLooper()).post(() -> setValue(value));
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }

    boolean hasActiveObservers() {
        return !observers.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Observer<? super T> observer) {
        Integer last = observers.get(observer);
        if (last == null || data == NOT_SET || last >= version) {
            return;
        }
        observers.put(observer, version);
        observer.onChanged((T) data);
    }

    private static void assertMainThread(String method) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot invoke " + method + " on a background thread");
        }
    }
}
