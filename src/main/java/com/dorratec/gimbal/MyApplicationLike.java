package com.dorratec.gimbal;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dorratec.gimbal.sonycamera.CameraDevice;
import com.dorratec.gimbal.util.AppContextHolder;
import com.dorratec.gimbal.values.Constants;
import com.dorratec.gimbal.values.Defaults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * The application: binds the Bluetooth and network services and tells SplashActivity over
 * EventBus when each is up (Constants for BluetoothLeService, Defaults for NetworkService).
 */
public class MyApplicationLike extends Application {

    /** The Wi-Fi camera that DeviceDiscoveryActivity found, for SampleCameraActivity. */
    public static CameraDevice mTargetDevice;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (BluetoothLeService.class.getName().equals(name.getClassName())) {
                EventBus.getDefault().post(new Constants());
            } else {
                EventBus.getDefault().post(new Defaults());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.getInstance().init(this);
        try {
            EventBus.builder().addIndex(new GimbalSubscriberIndex()).installDefaultEventBus();
        } catch (EventBusException e) {
            // the default bus is already installed in this process
        }
        bindService(new Intent(this, BluetoothLeService.class), connection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, NetworkService.class), connection, Context.BIND_AUTO_CREATE);
    }
}
