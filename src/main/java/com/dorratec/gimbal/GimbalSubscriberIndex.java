/*
 * Builds an EventBus subscriber index: a static table, filled once when the class loads, that maps
 * each subscriber class to its subscriber methods, their event types and their thread modes.
 * EventBus calls getSubscriberInfo with a class and gets the entry back, or null if the class has
 * none. Two activity classes are registered, and every listed method is delivered on the main
 * thread.
 */
package com.dorratec.gimbal;

import com.dorratec.gimbal.values.Constants;
import com.dorratec.gimbal.values.Defaults;
import com.dorratec.gimbal.values.IntArrayHolder;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class GimbalSubscriberIndex implements SubscriberInfoIndex {
    /**
     * Keyed by subscriber class; only the static block writes it, so lookups after class loading
     * only read.
     */
    private static final Map<Class<?>, SubscriberInfo> subscriberInfoMap = new HashMap<>();

    static {
        // The true argument tells EventBus to check superclasses of the activity for subscriber
        // methods too.
        registerSubscriberInfo(new SimpleSubscriberInfo(com.dorratec.gimbal.activity.SplashActivity.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("bleConnectEvent", Constants.class, ThreadMode.MAIN), new SubscriberMethodInfo("netWorkConnectEvent", Defaults.class, ThreadMode.MAIN),
        }));

        registerSubscriberInfo(new SimpleSubscriberInfo(com.dorratec.gimbal.activity.CameraActivity.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onTrackShow", IntArrayHolder.class, ThreadMode.MAIN)
        }));

    }

    private static void registerSubscriberInfo(SubscriberInfo info) {
        // A second registration for the same class replaces the first entry.
        subscriberInfoMap.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> key) {
        // An unregistered class returns null from the map, and both branches pass that value
        // through unchanged.
        SubscriberInfo info = subscriberInfoMap.get(key);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
