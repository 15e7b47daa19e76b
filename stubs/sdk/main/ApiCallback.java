/*
 * Stand-in for the host SDK's HTTP callback: the answer of a call, or why there was none.
 */
package sdk.main;

import com.bytedance.retrofit2.Call;

public interface ApiCallback<T> {
    void onResponse(Call<T> call, RetrofitResponse<T> response);

    void onFailure(Call<T> call, Throwable throwable);
}
