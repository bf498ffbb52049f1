/*
 * Hosts the app's web page in a WebView and exposes a JavaScript bridge named "android" to it, so
 * the page can drive native speech recording, login, policy consent and payment. Bridge calls do
 * not touch the WebView directly. They post numbered messages to the handler, which does the work
 * on its looper and sends speech results back through the page's setAssessResult function. For
 * speech, Recorder captures samples, the samples are Base64-encoded into a JSON request, and the
 * request is posted on a single worker thread. Account fields shared with OrderPay and loadWebView
 * live in the "setting" preferences file.
 */
package com.norromex.hsraz;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FmWeb extends Fragment {
    /**
     * Single worker thread, so assessment uploads run one at a time in the order they were
     * submitted and never on the UI thread.
     */
    private ExecutorService httpThread = Executors.newSingleThreadExecutor();
    private WebView webView;
    /**
     * Stays null until microphone permission is known to be granted, either at view creation or in
     * onRequestPermissionsResult. wavAssess treats null as "cannot record".
     */
    private Recorder recorder = null;
    private View noNetWorkView;
    /**
     * Built in onCreateView and shown by message 4 when the page asks to record without
     * permission.
     */
    private AlertDialog audioRecordTips = null;
    private View view;
    private static boolean isAppUrl(String url) {
        Uri root = Uri.parse(Util.URL_ROOT);
        Uri target = Uri.parse(url);
        return root.getScheme() != null && root.getScheme().equalsIgnoreCase(target.getScheme())
                && root.getHost() != null && root.getHost().equalsIgnoreCase(target.getHost())
                && root.getPort() == target.getPort();
    }
    /**
     * Reads the device's Settings.Secure.ANDROID_ID. loadWebView calls this only after the user
     * has agreed to the policy (stored "1").
     */
    @SuppressLint("HardwareIds")
    public String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    @Override
    public void onDestroy() {
        // Releases the WebView's native resources. The view may never have been created if the
        // fragment was destroyed before onCreateView.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Created with the looper of the thread that constructs the fragment. Bridge methods and the
     * upload thread route all UI and WebView work through it, because WebView calls must run on
     * that thread. Codes: 1 sends an assessment result to the page, 2 reports a login, 3 applies a
     * policy choice, 4 shows the permission dialog, 5 triggers page autoplay.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                String jsonString = (String)msg.obj;
                // The result is pasted inside a single-quoted JavaScript literal, so ASCII
                // apostrophes are swapped for U+2018. For example, {"w":"it's"} becomes
                // {"w":"it‘s"} and no longer ends the string early.
                jsonString = jsonString.replaceAll("'","\u2018");
                webView.loadUrl("javascript:setAssessResult('" + jsonString + "')");
            }
            if (msg.what == 2) {
                InfoSync.getInstance().userStatusChange();
            }
            if (msg.what == 3) {
                // "1" means the policy was accepted and observers refresh. Any other value closes
                // the activity and ends the process.
                if (((String) msg.obj).equals("1")) {
                    InfoSync.getInstance().userStatusChange();
                }
                else {
                    getActivity().finish();
                    System.exit(0);
                }
            }
            if (msg.what == 4) {
                audioRecordTips.show();
            }
            if (msg.what == 5) {
                webView.loadUrl("javascript:autoPlay()");
            }
            // Returning false also lets Handler.handleMessage run, which does nothing here.
            return false;
        }
    });
    /**
     * Handles one bridge request: "start" true begins capture, and false stops it and submits the
     * audio. Every path except a successful start sends a code-1 message, so the page always gets
     * a setAssessResult call; the fallback payload is "{}". A missing "start" key throws
     * JSONException, which speechAssess catches.
     */
    void wavAssess(final JSONObject params) throws JSONException {
        boolean start = params.getBoolean("start");
        // Even a stop request with no recorder answers "{}", so the page is not left waiting. The
        // toast appears only on start.
        if (null == recorder) {
            Log.d("aaaa", "wavAssess audioRecoder null");
            if (start) {
                Toast.makeText(getActivity(), "录音启动失败", Toast.LENGTH_SHORT).show();
            }
            Message message = new Message();
            message.what = 1;
            message.obj = "{}";
            handler.sendMessage(message);
        }
        else {
            if (start) {
                Log.d("aaaa", "start record");
                recorder.startRecord();
            } else {
                Log.d("aaaa", "end record");
                recorder.stopRecord();
                short [] wavShort = recorder.getAllData();
                // The threshold is in samples. At Recorder's 16000 samples per second, 8000
                // samples is half a second, so shorter clips are answered with "{}" and are not
                // uploaded.
                if (wavShort.length > 8000) {
                    callAssessServer(wavShort, params);
                }
                else {
                    Log.d("aaaa", "speech too short");
                    Message message = new Message();
                    message.what = 1;
                    message.obj = "{}";
                    handler.sendMessage(message);
                }
            }
        }
    }
    /**
     * Builds the "speech_assess" request from the recorded samples and the page's parameters, then
     * posts it to URL_ROOT + "hsraz" on httpThread. The server's reply, or "{}" on any exception,
     * goes back to the page as message 1.
     */
    private void callAssessServer(final short [] wavShort, final JSONObject params) {
        final SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        String userId = preferences.getString("user_id","");
        // Session id built from the user and the current time. For user "u1" at 1234567890 ms it
        // is "u1__1234567890".
        String sid = userId + "__" + System.currentTimeMillis();
        byte[] wavBytes = Util.shortToByte(wavShort);
        // Each sample becomes bytes via Util.shortToByte, and the bytes become one Base64 line;
        // NO_WRAP keeps line breaks out of the JSON value.
        String audioBase64 = Base64.encodeToString(wavBytes, Base64.NO_WRAP);
        final JSONObject paramsObj = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("user_id", userId);
            // The page must supply storyID, ques_data_key, no and assess_ref. A missing one
            // throws, and the throw is caught below.
            data.put("story_id", params.getString("storyID"));
            data.put("ques_data_key", params.getString("ques_data_key"));
            data.put("no", params.getInt("no"));
            data.put("sid",sid);
            data.put("action_type", "15");
            data.put("idx", "-1");
            data.put("assess_ref", params.getString("assess_ref"));
            data.put("compress","0");
            audioBase64 = audioBase64 + "--PP**ASR**LIB_c";
            data.put("audio_base64", audioBase64);
            // learn_second is optional and defaults to 0.
            if (params.has("learn_second")) {
                data.put("learn_time", params.getDouble("learn_second"));
            }
            else {
                data.put("learn_time",0);
            }
            paramsObj.put("type","speech_assess");
            paramsObj.put("data",data);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Runs the network post off the UI thread. The reply is handed back through the handler
        // instead of touching the WebView here.
        httpThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = UrlHttps.post(Util.URL_ROOT + "hsraz", paramsObj);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = result;
                    handler.sendMessage(message);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 1;
                    message.obj = "{}";
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Request code 1 matches the requestPermissions call in the permission dialog. Only the first
     * result is checked because only RECORD_AUDIO is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Log.d("aaaa", "record permission is granted");
                // Only the recorder is created. The speech request that triggered the dialog is
                // not replayed, so the page must call speechAssess again.
                recorder = new Recorder();
            } else {
                // On denial the page still gets "{}" through message 1.
                Toast.makeText(getActivity(), "请先开启录音权限", Toast.LENGTH_LONG).show();
                Message message = new Message();
                message.what = 1;
                message.obj = "{}";
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Methods exposed to page scripts as window.android (see loadWebView). They run on a WebView
     * bridge thread, which is why each one reports back through the handler, and each swallows its
     * own exceptions.
     */
    public class WebAppInterface {
        /**
         * Expects a JSON string whose "params" value is read as a string and parsed again. An
         * embedded JSON string or a nested object both work, since getString returns an object's
         * text. Without microphone permission it asks for the dialog (message 4) and does not
         * record.
         */
        @JavascriptInterface
        public void speechAssess(String json) {
            try {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
                    Message message = new Message();
                    message.what = 4;
                    message.obj = "{}";
                    handler.sendMessage(message);
                }
                else {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject jsonObjectParams = new JSONObject(jsonObject.getString("params"));
                    wavAssess(jsonObjectParams);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Stores phone_num and user_id, which callAssessServer, loadWebView and OrderPay.pay read
         * back. commit writes synchronously before message 2 tells observers to refresh.
         */
        @JavascriptInterface
        public void doLogin(String json) {
            try {
                final SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
                JSONObject jsonObject = new JSONObject(json);
                String phoneNum = jsonObject.getString("phone_num");
                String userId = jsonObject.getString("user_id");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("phone_number",phoneNum);
                editor.putString("user_id", userId);
                editor.commit();
                Message message = new Message();
                message.what = 2;
                message.obj = "{}";
                handler.sendMessage(message);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Saves the consent value that loadWebView sends as policy_agreed, then passes it to
         * message 3, which refreshes on "1" and exits otherwise.
         */
        @JavascriptInterface
        public void agreePolicy(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String type = jsonObject.getString("type");
                SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("policy_agreed", type);
                editor.commit();
                Message message = new Message();
                message.what = 3;
                message.obj = type;
                handler.sendMessage(message);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * vip_selected_id "0" requests order type 302 and "1" requests 303, both with sale type 0.
         * Any other value does nothing.
         */
        @JavascriptInterface
        public void pay(String jsonString) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String payType = jsonObject.getString("vip_selected_id");
                if (payType.equals("0")) {
                    OrderPay.getInstance().pay(302, 0);
                }
                else if (payType.equals("1")) {
                    OrderPay.getInstance().pay(303, 0);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * The argument is ignored; the only effect is the page's autoPlay() being called on the
         * handler's thread.
         */
        @JavascriptInterface
        public void autoPlay(String type) {
            Message message = new Message();
            message.what = 5;
            message.obj = "";
            handler.sendMessage(message);
        }
    }
    /**
     * Shows the spinner, builds the homepage URL, configures the WebView and starts loading. It is
     * called from onCreateView and again on each retry tap, and it always returns true.
     */
    boolean loadWebView() {
        final ImageView animationImage = view.findViewById(R.id.no_netWork_iv);
        animationImage.setImageResource(R.drawable.ic_loading);
        animationImage.startAnimation(Util.rotateIng());
        TextView netWrongTv = view.findViewById(R.id.no_netWork_tv);
        netWrongTv.setText("");
        SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        String userId = preferences.getString("user_id","");
        // Consent defaults to "0", and the device id is added only once consent is "1".
        String policyStatus = preferences.getString("policy_agreed", "0");
        String uuid = "";
        if (policyStatus.equals("1")) {
            uuid = getAndroidId(getContext());
        }
        // With user "u1" and consent "1" this is URL_ROOT +
        // "hsraz_homepage?os_type=android&userID=u1&phone_name=…&policy_agreed=1&uuid=<android
        // id>". The values are appended without URL encoding.
        String urlString = Util.URL_ROOT + "hsraz_homepage?os_type=android&userID=" + userId + "&phone_name=huawei&policy_agreed=" + policyStatus + "&uuid=" + uuid;
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database and app-cache settings share one directory under the app's private files.
        this.webView.getSettings().setAppCacheEnabled(true);
        String cacheDirPath = getContext().getFilesDir().getAbsolutePath() + "/webcache";
        this.webView.getSettings().setDatabasePath(cacheDirPath);
        this.webView.getSettings().setAppCachePath(cacheDirPath);
        // Registered before loadUrl so the first page can already reach window.android.
        this.webView.addJavascriptInterface(new WebAppInterface(), "android");

        this.webView.loadUrl(urlString);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (isAppUrl(url)) {
                    webView.loadUrl(url);
                } else {
                    try {
                        webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.d("aaaa", "no activity for " + url);
                    }
                }
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                animationImage.clearAnimation();
                webView.setVisibility(View.VISIBLE);
                noNetWorkView.setVisibility(View.GONE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("aaaa", "onPageFinished ");
                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
                Log.d("aaaa", "onReceivedError " + description);
                super.onReceivedError(view, errorCode, description, failingUrl);
                animationImage.clearAnimation();
                webView.setVisibility(View.GONE);
                noNetWorkView.setVisibility(View.VISIBLE);
                animationImage.setImageResource(R.drawable.no_network);
                netWrongTv.setText("出错啦,请检查网络后,点击重新加载");
            }
        });
        return true;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fm_web, container, false);
        this.webView = this.view.findViewById(R.id.fm_web_view);
        noNetWorkView = view.findViewById(R.id.no_netWork_view);
        // Without a connection the page is not loaded here, and only the retry tap on
        // noNetWorkView loads it later.
        if (Util.isNetConnection(getContext())) {
            loadWebView();
        }
        // The recorder is created up front only if permission was already granted. Otherwise it
        // waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            recorder = new Recorder();
        }
        View tipsView = LayoutInflater.from(getActivity())
                .inflate(R.layout.popup_request_permissions, null);
        audioRecordTips = new AlertDialog.Builder(getActivity()).setView(tipsView).create();
        // "Continue" in the tips dialog closes it and requests the microphone with code 1, which
        // onRequestPermissionsResult checks.
        tipsView.findViewById(R.id.request_permissions_continue).setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View view) {
                audioRecordTips.dismiss();
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        });
        // Retry loads the page only if a connection is now present; otherwise the tap does
        // nothing.
        noNetWorkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Util.isNetConnection(view.getContext())) {
                    loadWebView();
                }
            }
        });

        // 允许WebView在ScrollView中滑动
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops a scrolling parent from taking over the gesture. Returning false still
                // lets the WebView handle the touch itself.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        Log.d("aaaa", "create FmWeb:");
        return this.view;
    }
}
