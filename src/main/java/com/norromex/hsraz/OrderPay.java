/*
 * Starts a payment through IWXAPI. pay asks the server for an order on a new thread, and the
 * handler turns the JSON reply into a PayReq. init must run first, because pay and the handler use
 * the static activity and API fields it sets.
 */
package com.norromex.hsraz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPay {
    private static final OrderPay INSTANCE = new OrderPay();
    private OrderPay() {}
    public static OrderPay getInstance() { return INSTANCE; }

    /**
     * Returns null until init has run.
     */
    public IWXAPI getWxApi() {
        return wxApi;
    }

    private static IWXAPI wxApi;
    private static Activity theActivity;
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Registers APP_ID with IWXAPI, and registers it again whenever the ACTION_REFRESH_WXAPP
     * broadcast arrives. The receiver stays registered on the given activity.
     */
    public void init(Activity activity) {
        theActivity = activity;
        wxApi = WXAPIFactory.createWXAPI(theActivity, APP_ID, true);
        wxApi.registerApp(APP_ID);
        theActivity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp(APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Built when the singleton is created, on the looper of the thread that first loads this
     * class. The reply must contain a "result" object with appid, partnerid, prepayid, nonceStr,
     * timestamp and sign. The failure payload "{}" has none of these, so it lands in the catch and
     * shows the failure toast.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                String response = (String) msg.obj;
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject result = jsonObj.getJSONObject("result");
                    PayReq request = new PayReq();
                    request.appId = result.getString("appid");
                    request.partnerId = result.getString("partnerid");
                    request.prepayId= result.getString("prepayid");
                    request.packageValue = "Sign=WXPay";
                    request.nonceStr= result.getString("nonceStr");
                    request.timeStamp= result.getString("timestamp");
                    request.sign= result.getString("sign");
                    wxApi.sendReq(request);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(theActivity, "支付失败,请联系客服", Toast.LENGTH_LONG).show();
                }
            }
            return false;
        }
    });

    /**
     * Each call starts a new thread. For example, pay(302, 0) by user "u1" requests URL_ROOT +
     * "01pay_app?userID=u1&orderType=302&saleType=0". The reply, or "{}" on any exception, goes to
     * the handler as message 1.
     */
    void pay(int orderType, int saleType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = theActivity.getSharedPreferences("setting", Context.MODE_PRIVATE);
                String userId = preferences.getString("user_id", "");
                String urlString = Util.URL_ROOT + "01pay_app?userID=" + userId +
                        "&orderType=" + orderType + "&saleType=" + saleType;
                try {
                    String response = UrlHttps.get(urlString);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = response;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 1;
                    message.obj = "{}";
                    handler.sendMessage(message);
                }
            }
        }).start();
    }
}
