// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), written from this app's
// callers: RemoteContentProvider builds GET, POST (form or JSON body) and multipart requests, optionally with
// a tag and an upload progress listener, and reads every answer as a JSON object. The calls go through OkHttp.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ANRequest {

    /** Requests whose result has not been delivered yet; AndroidNetworking.cancel looks here. */
    private static final Set<ANRequest> RUNNING = new HashSet<>();

    private final String method;
    private final String url;
    private final List<String[]> queryParameters;
    private final RequestBody body;
    private final OkHttpClient okHttpClient;
    private final Object tag;
    private UploadProgressListener uploadProgressListener;
    private Call call;
    private volatile boolean cancelled;

    private ANRequest(String method, String url, List<String[]> queryParameters, RequestBody body,
                      OkHttpClient okHttpClient, Object tag) {
        this.method = method;
        this.url = url;
        this.queryParameters = queryParameters;
        this.body = body;
        // A request built without a client gets a new OkHttpClient of its own here, while the
        // library falls back to its single shared internal client.
        this.okHttpClient = okHttpClient != null ? okHttpClient : new OkHttpClient();
        this.tag = tag;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener uploadProgressListener) {
        this.uploadProgressListener = uploadProgressListener;
        return this;
    }

    /**
     * Starts the request in the background. The listener is always called on the main thread.
     */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            deliver(listener, null, new ANError("connectionError", 0, null, new IOException("Invalid URL: " + url)));
            return;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        for (String[] parameter : queryParameters) {
            urlBuilder.addQueryParameter(parameter[0], parameter[1]);
        }
        RequestBody requestBody = body;
        if (requestBody != null && uploadProgressListener != null) {
            requestBody = new CountingRequestBody(requestBody, uploadProgressListener);
        }
        Request request = new Request.Builder().url(urlBuilder.build()).method(method, requestBody).build();

        synchronized (RUNNING) {
            call = okHttpClient.newCall(request);
            RUNNING.add(this);
        }
        // The call goes straight to OkHttp's enqueue, with none of the library's request queue,
        // priorities or executors.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(listener, null, new ANError("connectionError", 0, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    text = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    deliver(listener, null, new ANError("connectionError", 0, null, e));
                    return;
                } finally {
                    response.close();
                }
                if (!response.isSuccessful()) {
                    deliver(listener, null, new ANError("responseFromServerError", response.code(), text, null));
                    return;
                }
                try {
                    deliver(listener, new JSONObject(text), null);
                } catch (JSONException e) {
                    deliver(listener, null, new ANError("parseError", 0, text, e));
                }
            }
        });
    }

    /**
     * Used by AndroidNetworking.cancel: cancels every request with this tag whose result has not been
     * delivered yet.
     */
    public static void cancelByTag(Object tag) {
        synchronized (RUNNING) {
            for (ANRequest request : RUNNING) {
                if (request.tag != null && request.tag.equals(tag)) {
                    request.cancelled = true;
                    request.call.cancel();
                }
            }
        }
    }

    private void deliver(final JSONObjectRequestListener listener, final JSONObject response, final ANError error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (RUNNING) {
                RUNNING.remove(this);
            }
            if (cancelled) {
                listener.onError(new ANError("requestCancelledError", 0, null, null));
            } else if (error != null) {
                listener.onError(error);
            } else {
                listener.onResponse(response);
            }
        });
    }

    /** Passes the body through and reports the bytes written so far on the main thread. */
    private static class CountingRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final UploadProgressListener listener;

        CountingRequestBody(RequestBody delegate, UploadProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long totalBytes = contentLength();
            final Handler handler = new Handler(Looper.getMainLooper());
            BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
                private long bytesWritten;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    bytesWritten += byteCount;
                    final long written = bytesWritten;
                    handler.post(() -> listener.onProgress(written, totalBytes));
                }
            });
            delegate.writeTo(countingSink);
            countingSink.flush();
        }
    }

    public static class GetRequestBuilder {
        private final String url;
        private final List<String[]> queryParameters = new ArrayList<>();
        private OkHttpClient okHttpClient;
        private Object tag;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        /** Repeated keys are all sent. */
        public GetRequestBuilder addQueryParameter(String key, String value) {
            queryParameters.add(new String[] {key, value});
            return this;
        }

        public GetRequestBuilder addQueryParameter(Map<String, String> queryParameterMap) {
            for (Map.Entry<String, String> entry : queryParameterMap.entrySet()) {
                addQueryParameter(entry.getKey(), entry.getValue());
            }
            return this;
        }

        public GetRequestBuilder setOkHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        public GetRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ANRequest build() {
            return new ANRequest("GET", url, queryParameters, null, okHttpClient, tag);
        }
    }

    public static class PostRequestBuilder {
        private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        private final String url;
        private final List<String[]> queryParameters = new ArrayList<>();
        private final FormBody.Builder formBody = new FormBody.Builder();
        private JSONObject jsonBody;
        private OkHttpClient okHttpClient;
        private Object tag;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addQueryParameter(Map<String, String> queryParameterMap) {
            for (Map.Entry<String, String> entry : queryParameterMap.entrySet()) {
                queryParameters.add(new String[] {entry.getKey(), entry.getValue()});
            }
            return this;
        }

        /** Sent as a form body field. */
        public PostRequestBuilder addBodyParameter(String key, String value) {
            formBody.add(key, value);
            return this;
        }

        public PostRequestBuilder addBodyParameter(Map<String, String> bodyParameterMap) {
            for (Map.Entry<String, String> entry : bodyParameterMap.entrySet()) {
                formBody.add(entry.getKey(), entry.getValue());
            }
            return this;
        }

        /** Sent as the whole body, as application/json; it takes the place of any form fields. */
        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            this.jsonBody = jsonObject;
            return this;
        }

        public PostRequestBuilder setOkHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ANRequest build() {
            RequestBody body = jsonBody != null ? RequestBody.create(JSON, jsonBody.toString()) : formBody.build();
            return new ANRequest("POST", url, queryParameters, body, okHttpClient, tag);
        }
    }

    public static class MultiPartBuilder {
        private final String url;
        private final MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        private OkHttpClient okHttpClient;
        private Object tag;

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        /** Each file becomes a part named by its key, with the file's name and a type guessed from it. */
        public MultiPartBuilder addMultipartFile(Map<String, File> multipartFileMap) {
            for (Map.Entry<String, File> entry : multipartFileMap.entrySet()) {
                File file = entry.getValue();
                String contentType = URLConnection.guessContentTypeFromName(file.getName());
                if (contentType == null) {
                    contentType = "application/octet-stream";
                }
                multipartBody.addFormDataPart(entry.getKey(), file.getName(),
                        RequestBody.create(MediaType.parse(contentType), file));
            }
            return this;
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            multipartBody.addFormDataPart(key, value);
            return this;
        }

        public MultiPartBuilder setOkHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        public MultiPartBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ANRequest build() {
            return new ANRequest("POST", url, new ArrayList<>(), multipartBody.build(), okHttpClient, tag);
        }
    }
}
