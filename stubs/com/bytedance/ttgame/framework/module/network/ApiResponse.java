/*
 * Stand-in for the host SDK framework's ApiResponse: the outcome of one HTTP call, its body on
 * success, else an error message.
 */
package com.bytedance.ttgame.framework.module.network;

import sdk.main.RetrofitResponse;

public class ApiResponse<T> {
    public final int code;
    public final T body;
    public final String errorMessage;

    public ApiResponse(Throwable error) {
        code = 500;
        body = null;
        errorMessage = error.getMessage();
    }

    public ApiResponse(RetrofitResponse<T> response) {
        code = response.code();
        body = response.isSuccessful() ? response.body() : null;
        errorMessage = response.isSuccessful() ? null : response.errorBody().getReason();
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
