/*
 * Stand-in for the HTTP client library's Retrofit: create() gives an implementation of an API
 * interface whose methods send the HTTP requests that their annotations describe, relative to the
 * base URL (java.net). JSON bodies, in snake_case, become the declared type; a DownloadBody result
 * streams the body; a LiveData<ApiResponse<T>> result posts the ApiResponse when the call ends.
 */
package com.bytedance.retrofit2;

import android.arch.lifecycle.MediatorLiveData;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.retrofit2.http.FieldMap;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.Query;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.ttgame.framework.module.network.ApiResponse;
import com.bytedance.ttnet.http.RequestContext;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import sdk.main.ApiCallback;
import sdk.main.DownloadBody;
import sdk.main.RetrofitResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Retrofit {
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static final ExecutorService CALLS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "http-call");
        thread.setDaemon(true);
        return thread;
    });

    private final String baseUrl;

    public Retrofit(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    Type returned = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
                    if (method.getReturnType() == Call.class) {
                        return new HttpCall<>(method, args, returned);
                    }
                    // LiveData<ApiResponse<T>>
                    HttpCall<Object> call = new HttpCall<>(method, args,
                            ((ParameterizedType) returned).getActualTypeArguments()[0]);
                    MediatorLiveData<ApiResponse<Object>> result = new MediatorLiveData<>();
                    CALLS.execute(() -> {
                        try {
                            result.postValue(new ApiResponse<>(call.execute()));
                        } catch (IOException | RuntimeException e) {
                            result.postValue(new ApiResponse<>(e));
                        }
                    });
                    return result;
                });
    }

    private class HttpCall<T> implements Call<T> {
        private final Method method;
        private final Object[] args;
        private final Type bodyType;

        HttpCall(Method method, Object[] args, Type bodyType) {
            this.method = method;
            this.args = args == null ? new Object[0] : args;
            this.bodyType = bodyType;
        }

        @Override
        public void enqueue(ApiCallback<T> callback) {
            Handler main = new Handler(Looper.getMainLooper());
            CALLS.execute(() -> {
                try {
                    RetrofitResponse<T> response = execute();
                    main.post(() -> callback.onResponse(this, response));
                } catch (IOException | RuntimeException e) {
                    main.post(() -> callback.onFailure(this, e));
                }
            });
        }

        @SuppressWarnings("unchecked")
        RetrofitResponse<T> execute() throws IOException {
            // The method annotations @FormUrlEncoded and @Streaming are never read here. A
            // @FieldMap parameter alone makes a form body, and a DownloadBody body type alone
            // makes the response stream. Retrofit, by contrast, rejects @FieldMap on a method that
            // lacks @FormUrlEncoded.
            GET get = method.getAnnotation(GET.class);
            String path = get != null ? get.value() : method.getAnnotation(POST.class).value();
            StringBuilder query = new StringBuilder();
            StringBuilder form = null;
            RequestContext context = null;
            Annotation[][] annotations = method.getParameterAnnotations();
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof RequestContext) {
                    context = (RequestContext) args[i];
                }
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof Url) {
                        path = (String) args[i];
                    } else if (annotation instanceof Query && args[i] != null) {
                        append(query, ((Query) annotation).value(), String.valueOf(args[i]));
                    } else if (annotation instanceof FieldMap) {
                        form = new StringBuilder();
                        for (Map.Entry<String, String> field : ((Map<String, String>) args[i]).entrySet()) {
                            append(form, field.getKey(), field.getValue());
                        }
                    }
                }
            }
            URL url = new URL(new URL(baseUrl), query.length() == 0 ? path : path + "?" + query);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(get != null ? "GET" : "POST");
            if (context != null) {
                connection.setConnectTimeout((int) context.timeout_connect);
                connection.setReadTimeout((int) context.timeout_read);
            }
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // For a response outside 2xx, Retrofit keeps the body as the error body, but this stub
            // passes on only the status code and the reason phrase.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                String reason = connection.getResponseMessage();
                connection.disconnect();
                return new RetrofitResponse<>(code, null, reason);
            }
            if (bodyType == DownloadBody.class) {
                return new RetrofitResponse<>(code, (T) new DownloadBody(connection.getInputStream()), null);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                return new RetrofitResponse<>(code,
                        (T) GSON.fromJson(text.toString("UTF-8"), bodyType), null);
            }
        }

        private void append(StringBuilder to, String name, String value) throws IOException {
            if (to.length() > 0) {
                to.append('&');
            }
            to.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
    }
}
