/*
 * Stand-in for the host SDK framework's NetworkOnlyBoundResource: runs the call that createCall()
 * gives and reports it as LOADING, then SUCCESS with the body or ERROR with the message.
 */
package com.bytedance.ttgame.framework.module.network.livedata;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.bytedance.ttgame.framework.module.network.ApiResponse;
import com.bytedance.ttgame.framework.module.network.Resource;

public abstract class NetworkOnlyBoundResource<T> {
    private MediatorLiveData<Resource<T>> result;

    @NonNull
    protected abstract LiveData<ApiResponse<T>> createCall();

    @MainThread
    public LiveData<Resource<T>> asLiveData() {
        if (result == null) {
            result = new MediatorLiveData<>();
            result.setValue(Resource.loading(null));
            LiveData<ApiResponse<T>> call = createCall();
            result.addSource(call, response -> {
                result.removeSource(call);
                result.setValue(response.isSuccessful()
                        ? Resource.success(response.body)
                        : Resource.error(response.errorMessage, null));
            });
        }
        return result;
    }
}
