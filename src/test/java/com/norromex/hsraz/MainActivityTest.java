/*
 * Robolectric tests that drive MainActivity end to end. Each test starts a local AppServer, points
 * Util.URL_ROOT at it and launches the activity. It then acts on the fragment's WebView through
 * its WebViewClient and the JavaScript bridge named "android". The tests check loaded URLs, saved
 * settings, started intents, dialogs and toasts. Asynchronous results are awaited with waitFor,
 * which sleeps and idles the main looper so posted work can run.
 */
package com.norromex.hsraz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import appserver.AppServer;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private AppServer server;
    /**
     * Incremented by whichever thread reads the fake microphone and polled by the test thread,
     * hence volatile.
     */
    private volatile int reads;

    @Before
    public void startServer() throws Exception {
        // AppServer binds a free loopback port, so the root differs per test. It must be set
        // before launch so every URL the activity builds targets this server.
        server = new AppServer();
        Util.URL_ROOT = server.urlRoot();
    }

    private void launch() {
        // setup() runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The fragment transaction commits asynchronously, so the looper is idled before looking
        // up the WebView; otherwise findViewById could return null.
        shadowOf(getMainLooper()).idle();
        webView = activity.findViewById(R.id.fm_web_view);
    }

    private FmWeb.WebAppInterface bridge() {
        return (FmWeb.WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    private String lastUrl() {
        // Idles first so loads posted to the main thread are counted before the last URL is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * For example, homepage("u42", "0", "") gives URL_ROOT +
     * "hsraz_homepage?os_type=android&userID=u42&phone_name=huawei&policy_agreed=0&uuid=".
     */
    private String homepage(String userId, String policy, String uuid) {
        return Util.URL_ROOT + "hsraz_homepage?os_type=android&userID=" + userId
                + "&phone_name=huawei&policy_agreed=" + policy + "&uuid=" + uuid;
    }

    private SharedPreferences setting() {
        return activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s, then returns without failing; the caller's
        // assertions report a timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        // Every test calls launch, which this relies on; destroying the activity also removes it
        // from the InfoSync singleton.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void startLoadsHomepageWithBridge() {
        launch();
        // A fresh start has no user, an unagreed policy ("0") and an empty uuid.
        assertEquals(homepage("", "0", ""), lastUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getDatabaseEnabled());
        ImageView loading = activity.findViewById(R.id.no_netWork_iv);
        assertEquals(R.drawable.ic_loading, shadowOf(loading.getDrawable()).getCreatedFromResId());
        assertTrue(loading.getAnimation() instanceof RotateAnimation);
        assertTrue(bridge() != null);
    }

    @Test
    public void offlineStartLoadsOnTapOnceOnline() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, Util.isNetConnection is false, so the first tap must load
        // nothing and keep the error view shown.
        shadowOf(manager).setActiveNetworkInfo(null);
        launch();
        View noNetwork = activity.findViewById(R.id.no_netWork_view);
        noNetwork.performClick();
        assertNull(lastUrl());
        assertEquals(View.VISIBLE, noNetwork.getVisibility());

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        noNetwork.performClick();
        assertEquals(homepage("", "0", ""), lastUrl());
    }

    @Test
    public void loadErrorShowsNoNetworkUntilPageStarts() {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View noNetwork = activity.findViewById(R.id.no_netWork_view);
        // A host lookup failure stands for a page that could not load. The web view should be
        // hidden and the no-network view shown with the reload hint and image.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", homepage("", "0", ""));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        TextView text = activity.findViewById(R.id.no_netWork_tv);
        assertEquals("出错啦,请检查网络后,点击重新加载", text.getText().toString());
        ImageView image = activity.findViewById(R.id.no_netWork_iv);
        assertEquals(R.drawable.no_network, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Any page start must swap back: web view visible, error view gone.
        client.onPageStarted(webView, homepage("", "0", ""), null);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, noNetwork.getVisibility());
    }

    @Test
    public void appLinksLoadInPlaceOthersOpenOutside() {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Links under URL_ROOT are expected to load in place; the next check expects other links
        // to open through an ACTION_VIEW intent while the web view keeps its URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, Util.URL_ROOT + "story?id=1"));
        assertEquals(Util.URL_ROOT + "story?id=1", lastUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/x"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://other.example/x"), intent.getData());
        assertEquals(Util.URL_ROOT + "story?id=1", lastUrl());

        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. The market: link must still be consumed without starting anything
        // or crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginSavesUserAndReloadsPage() {
        launch();
        // Recreation passes saved state, so onCreate takes the lookup branch. The single-fragment
        // check proves no second FmWeb was added, and the view must be fetched again from the new
        // activity.
        controller.recreate();
        activity = controller.get();
        webView = activity.findViewById(R.id.fm_web_view);
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        // Login is expected to store user_id and phone_number in the "setting" preferences and
        // reload the homepage with userID=u42.
        bridge().doLogin("{\"phone_num\":\"13800000000\",\"user_id\":\"u42\"}");
        assertEquals(homepage("u42", "0", ""), lastUrl());
        assertEquals("u42", setting().getString("user_id", null));
        assertEquals("13800000000", setting().getString("phone_number", null));
    }

    @Test
    public void agreeingPolicyReloadsWithAndroidId() {
        launch();
        // Sets a known ANDROID_ID so the reload after agreeing can be checked for uuid=a1b2c3 with
        // policy_agreed=1.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        bridge().agreePolicy("{\"type\":\"1\"}");
        assertEquals(homepage("", "1", "a1b2c3"), lastUrl());
        assertEquals("1", setting().getString("policy_agreed", null));
    }

    @Test
    public void autoPlayCallsPage() {
        launch();
        bridge().autoPlay("{}");
        // The bridge answers the page by loading a javascript: URL.
        assertEquals("javascript:autoPlay()", lastUrl());
    }

    private String speechParams(JSONObject params) throws JSONException {
        // Bridge arguments carry the real parameters as a JSON string nested under "params", for
        // example {"params":"{\"start\":true}"}.
        return new JSONObject().put("params", params.toString()).toString();
    }

    /**
     * Records `buffers` full buffers of a 440 Hz sine at 16 kHz with amplitude 8000, then stops
     * with story metadata. It returns the first URL the web view loads after that.
     */
    private String assess(int buffers) throws Exception {
        reads = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                // Calls 0 to buffers-1 return data. The next call returns an error, which ends the
                // recording and leaves reads at buffers+1, the value the first wait looks for.
                if (reads++ >= buffers) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
                }
                return size;
            }
        });
        // Captured before starting so the second wait detects a new load instead of accepting an
        // earlier one.
        String before = shadowOf(webView).getLastLoadedUrl();
        bridge().speechAssess(speechParams(new JSONObject().put("start", true)));
        waitFor(() -> reads > buffers);
        // The apostrophe in "s'1" is expected back as U+2018, which keeps it from closing the
        // quoted argument of setAssessResult.
        bridge().speechAssess(speechParams(new JSONObject().put("start", false).put("storyID", "s'1")
                .put("ques_data_key", "q").put("no", 3).put("assess_ref", "hello")));
        waitFor(() -> !before.equals(shadowOf(webView).getLastLoadedUrl()));
        return lastUrl();
    }

    @Test
    public void speechAssessmentPostsLongRecordingsToServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        // Samples per buffer equal the minimum buffer bytes halved, since each 16-bit sample is
        // two bytes.
        int bufferSamples = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;
        // One buffer more than fits in 8000 samples. For example, a 1280-byte minimum gives 640
        // samples and 12 + 1 = 13 buffers, 8320 samples in all.
        int buffers = 8000 / bufferSamples + 1;
        String url = assess(buffers);
        String prefix = "javascript:setAssessResult('";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("')"));
        JSONObject result = new JSONObject(url.substring(prefix.length(), url.length() - 2));
        // The server counts decoded bytes / 2, so this proves every recorded sample reached it.
        assertEquals(buffers * bufferSamples, result.getInt("samples"));
        assertEquals("s\u20181", result.getString("story_id"));
        assertEquals(3, result.getInt("no"));
        assertTrue(result.getString("sid").startsWith("__"));

        // At most 8000 samples (12 × 640 = 7680 in the example above) must get an empty result. By
        // the test's name, only longer recordings are posted.
        assertEquals("javascript:setAssessResult('{}')", assess(8000 / bufferSamples));

        // With the server stopped the post fails, and an empty result is expected again.
        server.stop();
        // The previous result was already the '{}' URL. Loading a blank page makes the next
        // identical result count as a change for assess's wait.
        webView.loadUrl("about:blank");
        assertEquals("javascript:setAssessResult('{}')", assess(buffers));
    }

    /**
     * Makes getMinBufferSize report ERROR_BAD_VALUE, as the platform does for unsupported
     * settings.
     */
    @Implements(AudioRecord.class)
    public static class ShadowBrokenMicrophone {
        @Implementation
        protected static int getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    @Config(shadows = ShadowBrokenMicrophone.class)
    public void speechAssessmentWithBrokenMicrophoneAnswersEmpty() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Uncaught exceptions from the app's background threads are collected instead of lost. The
        // old handler is restored in the finally block so later tests keep it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            bridge().speechAssess(speechParams(new JSONObject().put("start", true)));
            // Gives any recording thread time to start and fail before stopping.
            Thread.sleep(200);
            bridge().speechAssess(speechParams(new JSONObject().put("start", false)));
            assertEquals("javascript:setAssessResult('{}')", lastUrl());
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void speechAssessmentWithoutMicrophoneAsksThenAnswersEmptyWhenRefused() throws Exception {
        // RECORD_AUDIO is not granted here, so starting is expected to show an explanation dialog
        // first.
        launch();
        bridge().speechAssess(speechParams(new JSONObject().put("start", true)));
        shadowOf(getMainLooper()).idle();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        tip.findViewById(R.id.request_permissions_continue).performClick();
        assertFalse(tip.isShowing());
        // The platform permission request is recorded as an activity started for result, carrying
        // the asked permission names.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);

        // Answering DENIED is expected to show the permission toast and send an empty result to
        // the page.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals("请先开启录音权限", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:setAssessResult('{}')", lastUrl());
    }

    @Test
    public void purchaseHandsServersOrderToWeChat() throws Exception {
        launch();
        // Replaces the static wxApi with a proxy that records each sendReq and forwards every call
        // to the original SDK object.
        Field wxApi = OrderPay.class.getDeclaredField("wxApi");
        wxApi.setAccessible(true);
        IWXAPI sdk = (IWXAPI) wxApi.get(null);
        List<BaseReq> sent = new CopyOnWriteArrayList<>();
        wxApi.set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    return method.invoke(sdk, args);
                }));

        // Login is needed first so the order request carries userID=u42.
        bridge().doLogin("{\"phone_num\":\"13800000000\",\"user_id\":\"u42\"}");
        bridge().pay("{\"vip_selected_id\":\"1\"}");
        waitFor(() -> !sent.isEmpty());
        PayReq request = (PayReq) sent.get(0);
        // The server builds prepayid as userID_orderType_time, so vip_selected_id "1" is expected
        // to become orderType 303.
        assertTrue(request.prepayId, request.prepayId.startsWith("u42_303_"));
        assertNull(ShadowToast.getLatestToast());

        // Without a user the server answers {"error":"no user"}. The app must toast the failure
        // and send nothing more to WeChat.
        setting().edit().remove("user_id").commit();
        bridge().pay("{\"vip_selected_id\":\"0\"}");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("支付失败,请联系客服", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sent.size());

        // Cleared so the next wait sees only the toast caused by the stopped server.
        ShadowToast.reset();
        server.stop();
        bridge().pay("{\"vip_selected_id\":\"1\"}");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("支付失败,请联系客服", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sent.size());
    }
}
