package com.norromex.hsraz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
        webView = activity.findViewById(R.id.fm_web_view);
    }

    private FmWeb.WebAppInterface bridge() {
        return (FmWeb.WebAppInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    private String lastUrl() {
        shadowOf(getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    private String homepage(String userId, String policy, String uuid) {
        return Util.URL_ROOT + "hsraz_homepage?os_type=android&userID=" + userId
                + "&phone_name=huawei&policy_agreed=" + policy + "&uuid=" + uuid;
    }

    private SharedPreferences setting() {
        return activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startLoadsHomepageWithBridge() {
        launch();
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
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", homepage("", "0", ""));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        TextView text = activity.findViewById(R.id.no_netWork_tv);
        assertEquals("出错啦,请检查网络后,点击重新加载", text.getText().toString());
        ImageView image = activity.findViewById(R.id.no_netWork_iv);
        assertEquals(R.drawable.no_network, shadowOf(image.getDrawable()).getCreatedFromResId());

        client.onPageStarted(webView, homepage("", "0", ""), null);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, noNetwork.getVisibility());
    }

    @Test
    public void appLinksLoadInPlaceOthersOpenOutside() {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, Util.URL_ROOT + "story?id=1"));
        assertEquals(Util.URL_ROOT + "story?id=1", lastUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/x"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://other.example/x"), intent.getData());
        assertEquals(Util.URL_ROOT + "story?id=1", lastUrl());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginSavesUserAndReloadsPage() {
        launch();
        bridge().doLogin("{\"phone_num\":\"13800000000\",\"user_id\":\"u42\"}");
        assertEquals(homepage("u42", "0", ""), lastUrl());
        assertEquals("u42", setting().getString("user_id", null));
        assertEquals("13800000000", setting().getString("phone_number", null));
    }

    @Test
    public void agreeingPolicyReloadsWithAndroidId() {
        launch();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        bridge().agreePolicy("{\"type\":\"1\"}");
        assertEquals(homepage("", "1", "a1b2c3"), lastUrl());
        assertEquals("1", setting().getString("policy_agreed", null));
    }

    @Test
    public void autoPlayCallsPage() {
        launch();
        bridge().autoPlay("{}");
        assertEquals("javascript:autoPlay()", lastUrl());
    }
}
