/*
 * Hosts one FmWeb fragment in main_view and reloads its web view each time InfoSync notifies
 * observers; OrderPay is initialised with this activity on every create.
 */
package com.norromex.hsraz;

import android.app.Activity;
import android.os.Bundle;

import java.util.Observable;
import java.util.Observer;

public class MainActivity extends Activity implements Observer {
    private FmWeb fmWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        OrderPay.getInstance().init(this);
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up here; adding a new one would stack a second fragment.
        if (savedInstanceState == null) {
            fmWeb = new FmWeb();
            getFragmentManager().beginTransaction().add(R.id.main_view, fmWeb).commit();
        } else {
            fmWeb = (FmWeb) getFragmentManager().findFragmentById(R.id.main_view);
        }
        // Registered only after fmWeb is assigned, so update never runs against a null fragment.
        InfoSync.getInstance().addObserver(this);
    }

    // 用户状态变化时刷新页面
    @Override
    public void update(Observable observable, Object arg) {
        fmWeb.loadWebView();
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so the InfoSync singleton stops holding and notifying a destroyed
        // activity.
        InfoSync.getInstance().deleteObserver(this);
        super.onDestroy();
    }
}
