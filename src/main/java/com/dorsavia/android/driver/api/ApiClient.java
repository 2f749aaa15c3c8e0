/*
 * Sends multipart uploads as POST requests through one shared client; the handler gets the result
 * asynchronously.
 */
package com.dorsavia.android.driver.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Multipart uploads through android-async-http.
 */
public class ApiClient {

    /**
     * Created once when the class loads and reused by every upload.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void upload(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url, params, handler);
    }
}
