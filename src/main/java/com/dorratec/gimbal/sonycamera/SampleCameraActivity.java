package com.dorratec.gimbal.sonycamera;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dorratec.gimbal.MyApplicationLike;
import com.dorratec.gimbal.R;

/**
 * Shows the camera that DeviceDiscoveryActivity found, which it hands over in
 * MyApplicationLike.mTargetDevice. Without one there is nothing to show, so the screen closes.
 */
public class SampleCameraActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraDevice device = MyApplicationLike.mTargetDevice;
        if (device == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_sample_camera);
        ((TextView) findViewById(R.id.text_camera_name)).setText(device.getFriendlyName());
        ((TextView) findViewById(R.id.text_camera_model)).setText(device.getModelName());
    }
}
