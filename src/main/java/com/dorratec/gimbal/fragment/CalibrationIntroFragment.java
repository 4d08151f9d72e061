package com.dorratec.gimbal.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.activity.CalibrationActivity;

/**
 * First calibration step: the instructions and a start button that moves the activity on to the
 * calibration itself.
 */
public class CalibrationIntroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calibration_intro, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.button_start)
    public void onClickStart() {
        ((CalibrationActivity) getActivity()).showCalibrationStep();
    }
}
