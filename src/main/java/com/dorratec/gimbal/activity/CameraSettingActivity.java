/*
 * Lets the user edit camera options for one camera: photo and video size, ISO, white balance and
 * exposure, plus four switches shared by both cameras. onCreate reads the size and ISO lists from
 * the launching Intent and the current choices from PrefsUtil, then fills the views. Tapping a row
 * opens ListActivity, and onActivityResult stores the returned position and refreshes that row's
 * label. The switches write straight into boolean fields through onCheckedChanged. Nothing is
 * stored until the user leaves by the back row or the back key, when saveSettings writes every
 * field under keys for the current camera side.
 */
package com.dorratec.gimbal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.util.PrefsUtil;
import com.dorratec.gimbal.view.MySwitchButton;
import com.dorratec.gimbal.view.RippleView;

import java.util.Locale;

import ui.statusbar.StatusBarHelper;

public class CameraSettingActivity extends AppCompatActivity {
    @BindView(R.id.switch_stab) MySwitchButton mSwitchStab;
    @BindView(R.id.switch_gps) MySwitchButton mSwitchGPS;
    @BindView(R.id.switch_audio) MySwitchButton mSwitchMute;
    @BindView(R.id.switch_light) MySwitchButton mSwitchLight;
    @BindView(R.id.photo_resolution) TextView mTextPhotoSize;
    @BindView(R.id.video_resolution) TextView mTextVideoSize;
    @BindView(R.id.photo_iso) TextView mTextIso;
    @BindView(R.id.photo_white_balance) TextView mTextWb;
    @BindView(R.id.photo_exposure) TextView mTextExp;

    /**
     * Option labels supplied by the caller; photoIndex and videoIndex are positions in them, so a
     * stored index must be smaller than the array length.
     */
    private String[] photoSizes;
    private String[] videoSizes;
    /**
     * Filled only when isoSupported is true; otherwise it stays null and every ISO step below is
     * skipped.
     */
    private String[] isoValues;

    private int photoIndex;
    private int videoIndex;
    private int isoIndex;
    /**
     * Holds the signed exposure step from -3 to 3, not a list position; conversion to and from the
     * picker position happens around ListActivity.
     */
    private int exposureIndex;
    /**
     * Position 0 to 4 in the white-balance list built in ListPickerListener and read by
     * updateWbText, so both must keep the same order.
     */
    private int wbIndex;
    /**
     * 0 selects the back_ preference keys; any other value selects the front_ ones.
     */
    private int cameraIndex = 0;

    private boolean gpsEnabled;
    private boolean muteEnabled;
    private boolean stabEnabled;
    private boolean lightEnabled;

    private boolean isoSupported;

    /**
     * The back row saves and returns RESULT_OK to the caller; reset changes only the screen and
     * fields, and preferences change only when the user later leaves.
     */
    @OnClick({R.id.linear_back, R.id.reset})
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.linear_back:
                saveSettings();
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                break;
            case R.id.reset:
                if(cameraIndex == 0)
                {
                    // The reset keys hold per-camera default size positions; when a key is absent
                    // the current index is passed as the default, so that size stays as it is.
                    photoIndex = PrefsUtil.getInt(getApplicationContext(),"back_photo_reset", photoIndex);
                    videoIndex = PrefsUtil.getInt(getApplicationContext(),"back_video_reset", videoIndex);
                } else
                {
                    photoIndex = PrefsUtil.getInt(getApplicationContext(),"front_photo_reset", photoIndex);
                    videoIndex = PrefsUtil.getInt(getApplicationContext(),"front_video_reset", videoIndex);
                }
                mTextPhotoSize.setText(photoSizes[photoIndex]);
                mTextVideoSize.setText(videoSizes[videoIndex]);

                // ISO, white balance and exposure always return to position 0, which shows the
                // auto label for ISO and white balance and step 0 for exposure.
                isoIndex = 0;
                if(isoSupported) {
                    mTextIso.setText(isoValues[isoIndex]);
                }

                wbIndex = 0;
                updateWbText();

                exposureIndex = 0;
                mTextExp.setText(String.format(Locale.getDefault(), "%d", exposureIndex));

                // setChecked fires the bound onCheckedChanged when the state changes, which is how
                // gpsEnabled, stabEnabled and muteEnabled follow the reset; the light switch is
                // left unchanged.
                mSwitchGPS.setChecked(false);
                mSwitchStab.setChecked(true);
                mSwitchMute.setChecked(false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_camera);
        ButterKnife.bind(this);
        StatusBarHelper.setColor(this, getResources().getColor(R.color.gray_bg));

        // The caller must supply both arrays, because their entries are shown as soon as the
        // indices are loaded below.
        photoSizes = getIntent().getStringArrayExtra("photo_sizes");
        videoSizes = getIntent().getStringArrayExtra("video_sizes");

        cameraIndex = getIntent().getIntExtra("camera_index", 0);
        isoSupported = getIntent().getBooleanExtra("iso_support", false);
        if(isoSupported) {
            isoValues = getIntent().getStringArrayExtra("iso_values");
            // The first ISO entry is always shown with the white-balance auto label, whatever
            // string the caller sent in that slot.
            isoValues[0] = getString(R.string.menu_photo_wb_auto);
        }

        // Per-camera values are read from back_ or front_ keys; a missing key gives position 0, or
        // step 0 for exposure.
        if(cameraIndex == 0)
        {
            photoIndex = PrefsUtil.getInt(this,"back_photo_index", 0);
            videoIndex = PrefsUtil.getInt(this,"back_video_index", 0);
            if(isoSupported) {
                isoIndex = PrefsUtil.getInt(this, "back_iso_index", 0);
            }

            exposureIndex = PrefsUtil.getInt(this,"back_exposure",0);
            wbIndex = PrefsUtil.getInt(this,"back_wb",0);
        } else
        {
            photoIndex = PrefsUtil.getInt(this,"front_photo_index", 0);
            videoIndex = PrefsUtil.getInt(this,"front_video_index", 0);
            if(isoSupported) {
                isoIndex = PrefsUtil.getInt(this, "front_iso_index", 0);
            }
            exposureIndex = PrefsUtil.getInt(this,"front_exposure",0);
            wbIndex = PrefsUtil.getInt(this,"front_wb",0);
        }

        // The stabilisation and light switches default to on, as the camera reads them.
        gpsEnabled = PrefsUtil.getBoolean(this,"gps",false);
        muteEnabled = PrefsUtil.getBoolean(this,"mute",false);
        stabEnabled = PrefsUtil.getBoolean(this,"stable",true);
        lightEnabled = PrefsUtil.getBoolean(this,"light",true);

        // ButterKnife.bind above has already attached the switch listeners, so these setChecked
        // calls echo the same values back into the boolean fields.
        mTextPhotoSize.setText(photoSizes[photoIndex]);
        mTextVideoSize.setText(videoSizes[videoIndex]);
        mSwitchGPS.setChecked(gpsEnabled);
        mSwitchStab.setChecked(stabEnabled);
        mSwitchMute.setChecked(muteEnabled);
        mSwitchLight.setChecked(lightEnabled);
        if(isoSupported) {
            mTextIso.setText(isoValues[isoIndex]);
        }
        mTextExp.setText(String.format(Locale.getDefault(), "%d", exposureIndex));

        updateWbText();

        // Each row gets its own ListPickerListener, which chooses what to show from the row's id
        // once the ripple animation completes.
        RippleView re_photo_ratio = findViewById(R.id.re_photo_ratio);
        RippleView re_video_ratio = findViewById(R.id.re_video_ratio);
        RippleView re_photo_iso = findViewById(R.id.re_photo_iso);
        RippleView re_photo_wb = findViewById(R.id.re_photo_wb);
        RippleView re_photo_exp = findViewById(R.id.re_photo_exp);

        re_photo_ratio.setOnRippleCompleteListener(new ListPickerListener());
        re_video_ratio.setOnRippleCompleteListener(new ListPickerListener());
        re_photo_iso.setOnRippleCompleteListener(new ListPickerListener());
        re_photo_wb.setOnRippleCompleteListener(new ListPickerListener());
        re_photo_exp.setOnRippleCompleteListener(new ListPickerListener());
    }

    /**
     * Builds the ListActivity request for the tapped row; the request code from 0 to 4 tells
     * onActivityResult which field the returned position belongs to.
     */
    class ListPickerListener implements RippleView.OnRippleCompleteListener {
        /**
         * Created once per listener and reused, so each tap overwrites the same extras before the
         * activity is started again.
         */
        Intent listIntent = new Intent(CameraSettingActivity.this, ListActivity.class);
        String[] options;
        @Override
        public void onRippleComplete(RippleView rippleView) {
            switch (rippleView.getId())
            {
                case R.id.re_photo_ratio:
                    listIntent.putExtra("title", getString(R.string.menu_photo_ratio));
                    listIntent.putExtra("list", photoSizes);
                    listIntent.putExtra("index", photoIndex);
                    startActivityForResult(listIntent, 0);
                    break;
                case R.id.re_video_ratio:
                    listIntent.putExtra("title", getString(R.string.menu_video_ratio));
                    listIntent.putExtra("list", videoSizes);
                    listIntent.putExtra("index", videoIndex);
                    startActivityForResult(listIntent, 1);
                    break;
                case R.id.re_photo_iso:
                    // Without ISO support the ISO row opens nothing.
                    if(isoSupported) {
                        listIntent.putExtra("title", getString(R.string.menu_photo_iso));
                        listIntent.putExtra("list", isoValues);
                        listIntent.putExtra("index", isoIndex);
                        startActivityForResult(listIntent, 2);
                    }
                    break;
                case R.id.re_photo_wb:
                    listIntent.putExtra("title", getString(R.string.menu_photo_wb));
                    // Order here must match the cases in updateWbText, because the picked position
                    // is stored directly as wbIndex.
                    options = new String[]{getString(R.string.menu_photo_wb_auto),
                            getString(R.string.menu_photo_wb_incandescent),
                            getString(R.string.menu_photo_wb_daylight),
                            getString(R.string.menu_photo_wb_fluorescent),
                            getString(R.string.menu_photo_wb_cloudy_daylight)};
                    listIntent.putExtra("list", options);
                    listIntent.putExtra("index", wbIndex);
                    startActivityForResult(listIntent, 3);
                    break;
                case R.id.re_photo_exp:
                    listIntent.putExtra("title", getString(R.string.menu_photo_exp));
                    // Seven entries for steps -3 to 3; step i sits at position i + 3, so
                    // options[0] is -3 and options[6] is 3.
                    options = new String[7];
                    for(int i = -3; i <= 3; i++)
                    {
                        options[3+i] = String.format(Locale.getDefault(), "%d", i);
                    }
                    listIntent.putExtra("list", options);
                    // Converts the stored step to a list position; for example, step -1 opens with
                    // position 2 selected.
                    listIntent.putExtra("index", exposureIndex + 3);
                    startActivityForResult(listIntent, 4);
                    break;
            }
        }
    }

    /**
     * Only updates the fields; the values reach preferences when saveSettings runs.
     */
    @OnCheckedChanged({R.id.switch_stab, R.id.switch_gps, R.id.switch_light, R.id.switch_audio})
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId())
        {
            case R.id.switch_stab:
                stabEnabled = isChecked;
                break;
            case R.id.switch_gps:
                gpsEnabled = isChecked;
                break;
            case R.id.switch_audio:
                muteEnabled = isChecked;
                break;
            case R.id.switch_light:
                lightEnabled = isChecked;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code selects the field; the returned extra is a list position, and the
        // current value is kept if the extra is absent.
        switch (requestCode)
        {
            case 0:
                // photo size
                photoIndex = data.getIntExtra("index", photoIndex);
                mTextPhotoSize.setText(photoSizes[photoIndex]);
                break;
            case 1:
                // video size
                videoIndex = data.getIntExtra("index", videoIndex);
                mTextVideoSize.setText(videoSizes[videoIndex]);
                break;
            case 2:
                //iso
                isoIndex = data.getIntExtra("index", isoIndex);
                mTextIso.setText(isoValues[isoIndex]);
                break;
            case 3:
                // wb
                wbIndex = data.getIntExtra("index", wbIndex);
                updateWbText();
                break;
            case 4:
                // exp
                exposureIndex = data.getIntExtra("index", exposureIndex);
                // Turns the list position back into a step: position 5 becomes 2, and position 0
                // becomes -3.
                exposureIndex -= 3;
                mTextExp.setText(String.format(Locale.getDefault(), "%d", exposureIndex));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key saves and sets RESULT_OK the same way the back row does, then passes the
        // event on to the default key handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                saveSettings();
                setResult(Activity.RESULT_OK, new Intent());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A wbIndex outside 0 to 4 leaves the label unchanged.
     */
    private void updateWbText()
    {
        switch (wbIndex)
        {
            case 0:
                mTextWb.setText(getString(R.string.menu_photo_wb_auto));
                break;
            case 1:
                mTextWb.setText(getString(R.string.menu_photo_wb_incandescent));
                break;
            case 2:
                mTextWb.setText(getString(R.string.menu_photo_wb_daylight));
                break;
            case 3:
                mTextWb.setText(getString(R.string.menu_photo_wb_fluorescent));
                break;
            case 4:
                mTextWb.setText(getString(R.string.menu_photo_wb_cloudy_daylight));
                break;
        }
    }

    /**
     * Per-camera values go under back_ or front_ keys according to cameraIndex, and the ISO index
     * is written only with ISO support; the four switch flags use shared keys for both cameras.
     */
    private void saveSettings()
    {
        if(cameraIndex == 0) {
            PrefsUtil.putInt(getApplicationContext(),"back_photo_index", photoIndex);
            PrefsUtil.putInt(getApplicationContext(),"back_video_index", videoIndex);
            if(isoSupported) {
                PrefsUtil.putInt(getApplicationContext(), "back_iso_index", isoIndex);
            }
            PrefsUtil.putInt(getApplicationContext(),"back_wb", wbIndex);
            PrefsUtil.putInt(getApplicationContext(),"back_exposure", exposureIndex);
        }else
        {
            PrefsUtil.putInt(getApplicationContext(),"front_photo_index", photoIndex);
            PrefsUtil.putInt(getApplicationContext(),"front_video_index", videoIndex);
            if(isoSupported) {
                PrefsUtil.putInt(getApplicationContext(), "front_iso_index", isoIndex);
            }
            PrefsUtil.putInt(getApplicationContext(),"front_wb", wbIndex);
            PrefsUtil.putInt(getApplicationContext(),"front_exposure", exposureIndex);
        }

        PrefsUtil.putBoolean(getApplicationContext(),"gps", gpsEnabled);
        PrefsUtil.putBoolean(getApplicationContext(),"mute", muteEnabled);
        PrefsUtil.putBoolean(getApplicationContext(),"stable", stabEnabled);
        PrefsUtil.putBoolean(getApplicationContext(),"light", lightEnabled);
    }
}
