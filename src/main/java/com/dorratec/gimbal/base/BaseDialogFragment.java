/*
 * Serves as the common base for dialogs. onCreateView inflates the layout a subclass gives through
 * getLayoutId, and when that is 0 it falls back to the platform's default view. onViewCreated then
 * binds views with ButterKnife, sets the window animation from getAnimationStyle, and runs the
 * hooks init, initView and initData in that order, so subclasses override the hooks rather than
 * the lifecycle methods. showDialog shows the dialog under the tag from getDialogTag. Dismiss and
 * resume events go on to optional listeners.
 */
package com.dorratec.gimbal.base;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.dorratec.gimbal.R;

/**
 * 公共对话框父类
 */

public class BaseDialogFragment extends DialogFragment {

    protected int style = 3;

    //对话框消失监听者
    private DismissListener dismissListener;

    //对话框显示监听者
    private ResumeListener resumeListener;

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // getLayoutId is read twice, and 0 means the subclass has no layout resource, so the
        // inherited view creation is used instead of inflating with a null id.
        return getLayoutId() == 0 ? super.onCreateView(inflater, container, savedInstanceState) : inflater.inflate(getLayoutId(), container, false);
    }

    @LayoutRes
    protected int getLayoutId() {
        // The default of 0 makes onCreateView defer to the superclass; subclasses return a real
        // layout resource.
        return 0;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Views are bound before the hooks run, so fields bound by ButterKnife are already set
        // inside init, initView and initData; the animation is set on the dialog's window before
        // those hooks.
        super.onViewCreated(view, savedInstanceState);
        //butterknife绑定视图
        ButterKnife.bind(this, view);
        //动画方式
        getDialog().getWindow().getAttributes().windowAnimations = getAnimationStyle();
        //对话框初始化
        init();
        //初始化视图
        initView(view);
        //初始化数据
        initData(view);
    }

    /**
     * 对话框初始化
     */
    protected void init() {

    }

    /**
     * 初始化视图
     */
    protected void initView(View view) {

    }

    /**
     * 初始化数据
     */
    protected void initData(View view) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Either listener may be unset, so each is called only when non-null.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (resumeListener != null) {
            resumeListener.onResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * 对话框样式(默认是淡入淡出效果)
     */
    @StyleRes
    protected int getAnimationStyle() {
        // Gives a fade animation unless a subclass overrides this; the value is written into the
        // window attributes in onViewCreated.
        return R.style.DialogAnimationsFade;
    }

    /**
     * 对话框展示
     */
    public void showDialog(FragmentManager fragmentManager) {
        // The tag comes from getDialogTag, so subclasses can override it to tell instances apart
        // in the FragmentManager.
        super.show(fragmentManager, getDialogTag());
    }

    /**
     * 对话框Tag
     */
    protected String getDialogTag() {
        // Defaults to the simple class name, so two instances of the same subclass get the same
        // tag.
        return getClass().getSimpleName();
    }


    /**
     * 对话框消失监听者接口
     */
    public interface DismissListener {
        void onDismissed();
    }

    /**
     * 对话框显示监听者接口
     */
    public interface ResumeListener {
        void onResumed();
    }

}
