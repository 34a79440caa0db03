/*
 * Runs theme-related HTTP requests on the IntentService worker thread and reports each result as a
 * local broadcast. onHandleIntent chooses a handler by the intent action. The version check
 * forwards every extra as a request parameter, while the detail lookup sends a single object id.
 * Both handlers broadcast a callback intent that carries the HTTP status and the server code, each
 * 0 when no response arrives. Payload fields are added only when the status is 2xx and the server
 * code is 100. A null or unrecognised action sends nothing.
 */
package com.zenlanor.cma.clauncher.theme;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlanor.cma.clauncher.common.Const;
import com.zenlanor.cma.clauncher.net.CHttpClient;
import com.zenlanor.cma.clauncher.net.Request;
import com.zenlanor.cma.clauncher.net.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主题相关的Service，目前有2个接口
 * 1. 检查主题最新版本
 * 2. 获取主题详细信息
 */
public class ThemeApiService extends IntentService {

    /**
     * The no-argument constructor is the one the platform uses when it starts the service from an
     * intent; the name labels the worker thread.
     */
    public ThemeApiService() {
        super("ThemeApiService");
    }
    
    public ThemeApiService(String name) {
        super(name);
    }

    /**
     * Intents are handled one at a time in arrival order on the worker thread, so the blocking
     * HTTP calls below are allowed here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Const.ACTION_CHECK_VERSION)) {
                Bundle data = intent.getExtras();
                checkVersion(data);
            } else if (action.equals(Const.ACTION_GET_DETAIL)) {
                String objectId = intent.getStringExtra("objectId");
                getThemeDetail(objectId);
            }
        }
    }

    /**
     * Expects the intent to carry extras; a null Bundle would fail at keySet().
     */
    private void checkVersion(Bundle data) {
        String url = "https://api.launcher.example/client/apk/getLastestApk.do";
        Request request = new Request(Request.Method.GET, url);
        // Every extra key and its raw value are passed to request.param unchanged, so callers
        // decide the query parameters.
        for (String key: data.keySet()) {
            request.param(key, data.get(key));
        }

        CHttpClient httpClient = new CHttpClient();
        Response response = httpClient.get(request);
        Intent resultIntent = new Intent();
        // 所有结果都封装了在Bundle中
        resultIntent.setAction(Const.ACTION_CHECK_VERSION_CALLBACK);
        // These stay 0 when the response is null, which lets receivers tell "no response" apart
        // from a real HTTP status.
        int statusCode = 0;
        int code = 0;
        if (response != null) {
            statusCode = response.status;
            // 响应成功
            if (statusCode / 100 == 2) {
                try {
                    String json = new String(response.body, "UTF-8");
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject resultObject = jsonObject.getJSONObject("data");
                    // optInt yields 0 if "code" is missing; 100 is the only value that adds md5,
                    // size and url to the broadcast.
                    code = resultObject.optInt("code");
                    if (code == 100) {
                        resultIntent.putExtra("md5", resultObject.optString("md5"));
                        resultIntent.putExtra("size", resultObject.optInt("size"));
                        resultIntent.putExtra("url", resultObject.optString("url"));
                    }
                } catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                }
            }
        }
        // Added on every path, including parse errors, so receivers can always read both codes.
        resultIntent.putExtra("http_status_code", statusCode);
        resultIntent.putExtra("server_code", code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Sends the id as the "_id" parameter and answers with a ThemeModel extra named "model" when
     * the lookup succeeds.
     */
    private void getThemeDetail(String objectId) {
        String url = "http://api.launcher.example/client/theme/detail.do";
        Request request = new Request(Request.Method.GET, url);
        request.param("_id", objectId);

        CHttpClient httpClient = new CHttpClient();
        Response response = httpClient.get(request);
        Intent resultIntent = new Intent();
        // 所有结果都封装了在Bundle中
        resultIntent.setPackage(getPackageName());
        resultIntent.setAction(Const.ACTION_THEME_DETAIL_CALLBACK);
        int statusCode = 0;
        int code = 0;
        if (response != null) {
            statusCode = response.status;
            // 响应成功
            if (statusCode / 100 == 2) {
                try {
                    String json = new String(response.body, "UTF-8");
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject resultObject = jsonObject.getJSONObject("data");
                    code = resultObject.optInt("code");
                    if (code == 100) {
                        // getJSONObject and getString throw if any field is missing, so a partial
                        // detail never produces a model.
                        JSONObject detailObject = resultObject.getJSONObject("detail");
                        ThemeModel model = new ThemeModel();
                        model.setTitle(detailObject.getString("title"));
                        model.setAuthor(detailObject.getString("author"));
                        model.setCategory(detailObject.getString("category"));
                        model.setDescription(detailObject.getString("description"));
                        model.setDate(detailObject.getString("updateTime"));
                        model.setDownloads(detailObject.getInt("downloads"));
                        resultIntent.putExtra("model", model);
                    }
                } catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                    // Resetting to 0 means a malformed detail is reported like a failure, even
                    // when the server code was 100; for example, a missing "downloads" gives
                    // server_code 0 and no model.
                    code = 0;
                }
            }
        }
        // Receivers should test server_code == 100 before reading "model", because the model is
        // absent otherwise.
        resultIntent.putExtra("http_status_code", statusCode);
        resultIntent.putExtra("server_code", code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
