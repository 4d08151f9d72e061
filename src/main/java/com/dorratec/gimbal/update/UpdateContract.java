/*
 * Pairs an update view, which receives its presenter, starts a download from a URL and toggles
 * forced mode, with a presenter that begins the update.
 */
package com.dorratec.gimbal.update;

import com.dorratec.gimbal.base.Callback2;
import com.dorratec.gimbal.base.ValueCallback;

public class UpdateContract {

    interface UpdateView extends ValueCallback<UpdatePresenter> {

        void showUpdateInfo(String url);

        void setForceUpdate(boolean force);
    }

    interface UpdatePresenter extends Callback2 {

        void startUpdate();
    }
}
