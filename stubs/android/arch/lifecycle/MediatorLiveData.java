/*
 * Stand-in for the Android architecture components' MediatorLiveData (android.arch.lifecycle),
 * which no registry here serves: a LiveData that listens to other LiveData sources while it has
 * observers of its own.
 */
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class MediatorLiveData<T> extends LiveData<T> {
    private final Map<LiveData<?>, Source<?>> sources = new HashMap<>();

    public <S> void addSource(LiveData<S> source, Observer<? super S> onChanged) {
        Source<S> added = new Source<>(source, onChanged);
        // A source added again with another observer silently keeps the first here; real
        // MediatorLiveData throws IllegalArgumentException.
        if (sources.putIfAbsent(source, added) == null && hasActiveObservers()) {
            added.plug();
        }
    }

    public <S> void removeSource(LiveData<S> source) {
        Source<?> removed = sources.remove(source);
        if (removed != null) {
            removed.unplug();
        }
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    protected void onActive() {
        for (Source<?> source : sources.values()) {
            source.plug();
        }
    }

    @Override
    protected void onInactive() {
        for (Source<?> source : sources.values()) {
            source.unplug();
        }
    }

    private static class Source<V> implements Observer<V> {
        private final LiveData<V> liveData;
        private final Observer<? super V> observer;
        private int seenVersion = -1;

        Source(LiveData<V> liveData, Observer<? super V> observer) {
            this.liveData = liveData;
            this.observer = observer;
        }

        void plug() {
            liveData.observeForever(this);
        }

        void unplug() {
            liveData.removeObserver(this);
        }

        @Override
        public void onChanged(V v) {
            // a source plugged again does not hand on a value it has handed on before
            if (seenVersion != liveData.version) {
                seenVersion = liveData.version;
                observer.onChanged(v);
            }
        }
    }
}
