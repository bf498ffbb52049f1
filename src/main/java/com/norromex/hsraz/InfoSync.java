/*
 * Process-wide Observable that tells observers when the user's status changes.
 */
package com.norromex.hsraz;

import java.util.Observable;

public class InfoSync extends Observable {
    private static final InfoSync INSTANCE = new InfoSync();
    private InfoSync() {}
    public static InfoSync getInstance() {
        return INSTANCE;
    }
    // 用户状态变化时通知观察者进行刷新
    public void userStatusChange() {
        // The changed flag must be set, or notifyObservers does nothing.
        setChanged();
        notifyObservers();
    }
}
