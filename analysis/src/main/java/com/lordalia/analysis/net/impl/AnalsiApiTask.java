/*
 * Sends one HTTP POST on its own thread and reports the outcome through an AnalysiTaskCallback.
 * The constructor copies the shared headers from AnalysiApiContext and creates a fresh
 * AnalsiMyHttpClient. run calls doInBackground, which turns the response or failure into a
 * one-entry map of status code to body. It then calls onPost, which turns that entry into
 * onSuccess or onError. Both callbacks run on this worker thread, not on the caller's thread.
 */
package com.lordalia.analysis.net.impl;

import static com.lordalia.analysis.net.impl.AnalsiNetConstants.STATUS_CODE_OK;
import static com.lordalia.analysis.net.impl.AnalsiNetConstants.STATUS_CONNECT_ERROR;
import static com.lordalia.analysis.net.impl.AnalsiNetConstants.STATUS_CONNECT_TIMEOUT;
import static com.lordalia.analysis.net.impl.AnalsiNetConstants.STATUS_ERROR;
import static com.lordalia.analysis.net.impl.AnalsiNetConstants.STATUS_HTTP_DATA_ERROR;

import android.content.Context;

import com.lordalia.analysis.net.AnalysiApiContext;
import com.lordalia.analysis.net.AnalysiTaskCallback;
import com.lordalia.analysis.utils.ALOG;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AnalsiApiTask extends Thread{
    private AnalysiTaskCallback<String> mCallback;
    private String mUrl;
    private AnalsiMyHttpClient myHttpClient;
    private static final String TAG = "AnalsiAnalsiApiTask";
    private Map<String, String> headers;
    private List<NameValuePair> mParams;
    private byte[] mData;
    private String mContent;


    /**
     * When buf is non-empty it becomes the request body in place of the form parameters (see
     * doInBackground).
     */
    public AnalsiApiTask(Context context, String url, AnalysiTaskCallback<String> callback, List<NameValuePair> mParams, byte[] buf){
        headers = AnalysiApiContext.getInstance(context).getHeaders();
        mUrl = url;
        mCallback = callback;
        this.mParams = mParams;
        this.mData = buf;
        myHttpClient = AnalsiMyHttpClient.newInstance(context);
        if (ALOG.DEBUG)
            ALOG.CC("AnalsiApiTask url:" + mUrl);
    }

    public AnalsiApiTask(Context context, String url, AnalysiTaskCallback<String> callback, List<NameValuePair> mParams){
        headers = AnalysiApiContext.getInstance(context).getHeaders();
        mUrl = url;
        mCallback = callback;
        this.mParams = mParams;
        myHttpClient = AnalsiMyHttpClient.newInstance(context);
        if (ALOG.DEBUG)
            ALOG.CC("AnalsiApiTask url:" + mUrl);
    }

    @Override
    public void run() {
        // The super.run call afterwards does nothing, since a Thread subclass built without a
        // Runnable target has nothing to run.
        Map<Integer, String> stringStringMap = doInBackground();
        onPost(stringStringMap);
        super.run();
    }

    protected Map<Integer, String> doInBackground() {
        // Keyed by status code so the code and the body travel together. Every path below puts
        // exactly one entry.
        Map<Integer, String> map = new HashMap<>(1);
        try {
            HttpPost httpPost = new HttpPost(mUrl);
            for (final String key : headers.keySet()) {
                httpPost.setHeader(key, headers.get(key));
            }
            if (mParams != null && mParams.size() > 0) {
                HttpEntity entity = new UrlEncodedFormEntity(mParams, HTTP.UTF_8);
                httpPost.setEntity(entity);
            }

            // setEntity replaces any form entity set above, so raw bytes win when both are given.
            if (mData != null && mData.length>0) {
                ByteArrayEntity byteArrayEntity = new ByteArrayEntity(mData);
                httpPost.setEntity(byteArrayEntity);
            }

            HttpResponse response = myHttpClient.execute(httpPost);
            int code = response.getStatusLine().getStatusCode();
            if (code == STATUS_CODE_OK) {
                mContent = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                response.getEntity().consumeContent();
                // A malformed escape, such as a lone %, makes URLDecoder throw
                // IllegalArgumentException, which ends up as STATUS_HTTP_DATA_ERROR.
                mContent = URLDecoder.decode(mContent, HTTP.UTF_8);
                if (ALOG.DEBUG)
                    ALOG.CC("AnalsiApiTask.doInBackground mContent : " + mContent);

                map.put(STATUS_CODE_OK, mContent);
                return map;
            } else {
                if (ALOG.DEBUG)
                    ALOG.e(TAG, "AnalsiApiTask.doInBackground HttpResponse.code:" + code);
                if (response.getEntity() != null)
                    response.getEntity().consumeContent();

                // Any status other than 200 becomes STATUS_CONNECT_ERROR. For example, a 500
                // reaches onError(1003). Because the client does not follow redirects, a 3xx
                // response lands here too.
                map.put(STATUS_CONNECT_ERROR, null);
                return map;
            }
        } catch (ClientProtocolException e) {
            if (ALOG.DEBUG)
                e.printStackTrace();

            map.put(STATUS_CONNECT_ERROR, null);

        } catch (IOException e) {
            if (ALOG.DEBUG)
                e.printStackTrace();

            map.put(STATUS_CONNECT_TIMEOUT, null);
        } catch (Exception e) {
            if (ALOG.DEBUG)
                e.printStackTrace();

            map.put(STATUS_HTTP_DATA_ERROR, null);
        }

        return map;
    }


    /**
     * With no callback it throws NullPointerException, after the request has already been sent. A
     * map that is null or has any size other than one becomes onError(STATUS_ERROR).
     */
    protected void onPost(Map<Integer, String> result) {

        if (ALOG.DEBUG)
            ALOG.CC("AnalsiApiTask.onPost result:" + result);

        if (mCallback != null) {
            if (result != null && result.size() == 1) {
                int code = result.keySet().iterator().next();
                if (ALOG.DEBUG)
                    ALOG.CC("AnalsiApiTask.onPost code:" + code);
                switch (code) {
                    case STATUS_CODE_OK:
                        String res = result.values().iterator().next();
                        mCallback.onSuccess(res);
                        break;
                    default:
                        mCallback.onError(code);
                        break;
                }
            } else {
                if (ALOG.DEBUG)
                    ALOG.e(TAG, "AnalsiApiTask.onPost map error");

                mCallback.onError(STATUS_ERROR);
            }
        } else {
            throw new NullPointerException("TaskCallback is null");
        }
    }


}
