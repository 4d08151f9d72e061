/*
 * Inflates the last page of the calibration flow and binds its finish button, whose click closes
 * the hosting activity and with it the whole calibration screen.
 */
package com.dorratec.gimbal.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorratec.gimbal.R;

/**
 * Last calibration step: the finish button closes the calibration screen.
 */
public class CalibrationFinishFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calibration_finish, container, false);
        // Binding after inflating is what wires onClickFinish to the button; without it a click
        // does nothing.
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.button_finish)
    public void onClickFinish() {
        getActivity().finish();
    }
}
