/*
 * Static helpers: the server root from which request URLs are built, a connectivity check, an
 * endless spinner animation, and conversion of 16-bit samples to bytes.
 */
package com.norromex.hsraz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class Util {
    // 应用服务器地址
    public static String URL_ROOT = "https://app-host.example/";

    public static boolean isNetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no active network, so offline yields false
        // instead of throwing.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // 加载图片的无限旋转
    public static Animation rotateIng() {
        // Pivots at half the view's width and height, so the view turns about its own centre. It
        // makes one turn every 1000 ms at constant speed and repeats forever.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        return rotate;
    }

    // 16位小端PCM
    public static byte[] shortToByte(short[] data) {
        // The output is always twice the input length; an empty array gives an empty array.
        byte[] bytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the low byte, and the shift then gives the high byte. For example,
            // 0x1234 becomes 0x34 then 0x12, and -2 (0xFFFE) becomes 0xFE then 0xFF.
            bytes[2 * i] = (byte) data[i];
            bytes[2 * i + 1] = (byte) (data[i] >> 8);
        }
        return bytes;
    }
}
