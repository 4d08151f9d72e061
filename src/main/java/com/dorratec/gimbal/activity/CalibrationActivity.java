/*
 * Runs gimbal calibration as three screens shown one at a time in the R.id.content container:
 * intro (step 0), calibration (step 1) and finish (step 2). onCreate starts at step 0, or keeps
 * the step restored with a recreated screen, and the public methods showCalibrationStep and
 * showFinishStep move to the later steps. showStep removes whichever step fragment is present and
 * adds a new one in one transaction, so at most one of the three fields is non-null. The back view
 * closes the activity.
 */
package com.dorratec.gimbal.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import ui.statusbar.StatusBarHelper;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.fragment.CalibrationFinishFragment;
import com.dorratec.gimbal.fragment.CalibrationFragment;
import com.dorratec.gimbal.fragment.CalibrationIntroFragment;

/**
 * 云台校准界面
 */

public class CalibrationActivity extends AppCompatActivity {

    private CalibrationIntroFragment introFragment = null;

    private CalibrationFragment calibrationFragment = null;

    private CalibrationFinishFragment finishFragment = null;

    private FragmentManager fragmentManager = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        ButterKnife.bind(this);
        StatusBarHelper.setColor(this, getResources().getColor(R.color.gray_bg));
        // The fragment manager must be stored before showStep runs, because showStep starts its
        // transaction from it.
        fragmentManager = getFragmentManager();
        if (savedInstanceState == null) {
            showStep(0);
        } else {
            // Recreated, e.g. after a rotation: the step shown before is restored by the fragment
            // manager, and its field is set again so the next step removes it.
            Fragment shown = fragmentManager.findFragmentById(R.id.content);
            if (shown instanceof CalibrationIntroFragment) {
                introFragment = (CalibrationIntroFragment) shown;
            } else if (shown instanceof CalibrationFragment) {
                calibrationFragment = (CalibrationFragment) shown;
            } else if (shown instanceof CalibrationFinishFragment) {
                finishFragment = (CalibrationFinishFragment) shown;
            }
        }
    }


    @OnClick(R.id.linear_back)
    public void onClickBack() {
        finish();
    }

    /**
     * For example, showStep(1) while the intro is shown removes the intro, nulls its field, adds a
     * fresh CalibrationFragment and commits, all in one transaction. Any step other than 0, 1 or 2
     * only removes the current fragment and leaves the container empty.
     */
    private void showStep(int step) {
        FragmentTransaction tran = fragmentManager.beginTransaction();

        if (introFragment != null) {
            tran.remove(introFragment);
            introFragment = null;
        }

        if (calibrationFragment != null) {
            tran.remove(calibrationFragment);
            calibrationFragment = null;
        }

        if (finishFragment != null) {
            tran.remove(finishFragment);
            finishFragment = null;
        }

        switch (step) {
            case 0:
                introFragment = new CalibrationIntroFragment();
                tran.add(R.id.content, introFragment);
                break;
            case 1:
                calibrationFragment = new CalibrationFragment();
                tran.add(R.id.content, calibrationFragment);
                break;
            case 2:
                finishFragment = new CalibrationFinishFragment();
                tran.add(R.id.content, finishFragment);
                break;

        }

        // commit schedules the transaction to run later, but the fields above are already updated,
        // so a second call right away still removes the newly added fragment.
        tran.commit();
    }

    public void showCalibrationStep() {
        showStep(1);
    }

    public void showFinishStep() {
        showStep(2);
    }
}
