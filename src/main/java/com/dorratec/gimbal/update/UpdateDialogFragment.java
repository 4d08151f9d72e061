/*
 * Shows the update prompt dialog and passes its two buttons to an update presenter. init creates
 * an UpdatePresenterImpl, which hands itself back through onValue. onAction then calls
 * setForceUpdate with the model's forced flag, so the exit button, header picture and cancel rules
 * follow it. Pressing the update button asks the presenter to start; once it has a download URL it
 * calls showUpdateInfo, which disables the button and starts DownloadService. onResume resizes the
 * window and re-enables the button each time the dialog comes back.
 */
package com.dorratec.gimbal.update;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.base.BaseDialogFragment;
import com.dorratec.gimbal.update.download.DownloadService;

public class UpdateDialogFragment extends BaseDialogFragment implements UpdateContract.UpdateView{

    @BindView(R.id.update_head_img)
    TextView mUpdateHeadImg;
    @BindView(R.id.update_exit_btn)
    Button mUpdateExitBtn;
    @BindView(R.id.update_now_btn)
    Button mUpdateNowBtn;

    private UpdateContract.UpdatePresenter presenter;

    public static UpdateDialogFragment newInstance() {
        final UpdateDialogFragment fragment = new UpdateDialogFragment();
        // Dark alert style without a title bar; the window size is applied later, in onResume.
        fragment.setStyle(STYLE_NO_TITLE, R.style.AlertDialog_Dark);
        return fragment;
    }

    @Override
    public void showDialog(FragmentManager fm) {
        // Any dialog already added under the same tag is dismissed and removed in the same
        // transaction, so repeated calls here leave one update dialog attached. Allowing state
        // loss lets the commit run even after the host has saved its state.
        final FragmentTransaction ft = fm.beginTransaction();
        Fragment old = fm.findFragmentByTag("UpdateDialogFragment");
        if (old != null && old instanceof UpdateDialogFragment) {
            ((UpdateDialogFragment) old).dismissAllowingStateLoss();
            ft.remove(old);
        }
        ft.add(this, "UpdateDialogFragment");
        ft.commitAllowingStateLoss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_me_update_info;
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogSize();
        // Re-enables the button that showUpdateInfo disabled, so coming back to the dialog allows
        // another attempt.
        mUpdateNowBtn.setClickable(true);
        mUpdateNowBtn.setEnabled(true);
    }

    @Override
    protected void init() {
        // The presenter's constructor already assigns itself through onValue. onAction then
        // touches the buttons, header and dialog, so the views must be bound by this point.
        presenter = new UpdatePresenterImpl(this);
        presenter.onAction();
    }

    /**
     * The key listener consumes only the back key, and only when blocked. Returning false lets
     * every other key, and back when not blocked, reach the dialog's default handling.
     */
    private void setBackKeyBlocked(boolean blocked) {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return blocked && event.getKeyCode() == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @OnClick({R.id.update_exit_btn, R.id.update_now_btn})
    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.update_exit_btn:
                dismissAllowingStateLoss();
                break;
            // The presenter only registers a listener here; the download begins when its update
            // info callback reaches showUpdateInfo.
            case R.id.update_now_btn:
                // 开始下载
                presenter.startUpdate();
                break;
        }
    }

    private void setDialogSize() {
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_width_update);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_height_update);
        // Width and height come from dimension resources; a missing window skips the resize.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onValue(@NonNull UpdateContract.UpdatePresenter value) {
        // Called from the presenter's constructor, so this field is set before init's own
        // assignment, and both refer to the same object.
        this.presenter = value;
    }

    @Override
    public void setForceUpdate(boolean forceUpdate) {
        if (forceUpdate) {
            // INVISIBLE rather than GONE keeps the exit button's space, so the layout does not
            // shift between modes.
            mUpdateExitBtn.setVisibility(View.INVISIBLE);
            mUpdateHeadImg.setBackgroundResource(R.drawable.ic_system_upgrade_pic_two);
        } else {
            mUpdateExitBtn.setVisibility(View.VISIBLE);
            mUpdateHeadImg.setBackgroundResource(R.drawable.ic_system_upgrade_pic_one);
        }
        // In forced mode the dialog cannot be cancelled. Outside touches never cancel it in either
        // mode, and the key listener additionally swallows back.
        getDialog().setCancelable(!forceUpdate);
        getDialog().setCanceledOnTouchOutside(false);
        setBackKeyBlocked(forceUpdate);
    }

    @Override
    public void showUpdateInfo(String url) {
        // Disabled until onResume re-enables it, so the tap that led here cannot be repeated at
        // once.
        mUpdateNowBtn.setClickable(false);
        mUpdateNowBtn.setEnabled(false);
        // Hands the URL to DownloadService, which downloads it, reports progress in a notification
        // and installs the file.
        DownloadService.start(getActivity(), url);
    }
}
