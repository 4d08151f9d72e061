/*
 * Runs the update check as a chain of asynchronous requests. start stores the listener and queries
 * the latest version, a force-update request follows whatever that query yields, and
 * notifyListener then builds an UpdateInfo and hands it to the listener. The force flag is
 * persisted in VersionPreference and is written here only while it is false, so once true it stays
 * true. checkForceUpdate runs the force request on its own and only updates that flag.
 */
package com.dorratec.gimbal.update.service.check;

import android.text.TextUtils;

import com.dorratec.gimbal.net.ErrorCode;
import com.dorratec.gimbal.net.OnRequestAdapter;
import com.dorratec.gimbal.net.api.ForceUpdate;
import com.dorratec.gimbal.net.api.QueryLatestVersionInfo;
import com.dorratec.gimbal.net.api.entity.VersionInfoEntity;
import com.dorratec.gimbal.net.download.DownLoadHelper;
import com.dorratec.gimbal.update.UpdateInfo;
import com.dorratec.gimbal.update.service.pref.VersionPreference;

public class UpdateChecker {

    /**
     * Static and shared by every check, so a later start sends replies still pending from an
     * earlier check to the newest listener.
     */
    private static UpdateListener listener;
    public interface UpdateListener {
        void onUpdateInfo(UpdateInfo updateInfo);
    }
    public static void checkForceUpdate(){
        ForceUpdate forceUpdate = new ForceUpdate();
        forceUpdate.setBaseUrl("http://apps.data.example/");
        forceUpdate.enqueue(new OnRequestAdapter() {
            @Override
            public void onSuccess(Object rspInfo) {
                onForceUpdate((ForceUpdate.Response) rspInfo);
            }

            @Override
            public void onFailed(Throwable cause) {

            }

            public void onForceUpdate(ForceUpdate.Response rspInfo) {
                // Written only while the stored flag is false, so a stored true is never cleared;
                // request failures change nothing.
                if (null != rspInfo && !VersionPreference.isForceUpdate()) {
                    VersionPreference.setForceUpdate(rspInfo.force);
                }
            }
        });
    }

    public static void start(UpdateListener listener) {
        UpdateChecker.listener = listener;
        queryLatestVersion();
    }

    //先取版本，再取是否强制升级
    private static void queryLatestVersion() {
        // A failed request and a non-success errcode both pass null, so the force request still
        // runs and the listener gets empty version and URL.
        new QueryLatestVersionInfo().enqueue(new OnRequestAdapter() {
            @Override
            public void onSuccess(Object rspInfo) {
                onVersionInfo((VersionInfoEntity) rspInfo);
            }

            @Override
            public void onFailed(Throwable cause) {
                requestForceUpdate(null);
            }

            public void onVersionInfo(VersionInfoEntity rspInfo) {
                if (null != rspInfo && rspInfo.errcode == ErrorCode.SUCCESS) {
                    requestForceUpdate(rspInfo.result);
                } else {
                    requestForceUpdate(null);
                }
            }
        });
    }

    private static void requestForceUpdate(final VersionInfoEntity.Result result) {
        ForceUpdate forceUpdate = new ForceUpdate();
        forceUpdate.setBaseUrl("http://apps.data.example/");
        forceUpdate.enqueue(new OnRequestAdapter() {
            @Override
            public void onSuccess(Object rspInfo) {
                onForceUpdate((ForceUpdate.Response) rspInfo);
            }

            @Override
            public void onFailed(Throwable cause) {
                // A failed force request counts as not forced, though the stored flag may still be
                // true.
                notifyListener(result, false);
            }

            public void onForceUpdate(ForceUpdate.Response rspInfo) {
                if (null != rspInfo) {
                    notifyListener(result, rspInfo.force);
                } else {
                    notifyListener(result, false);
                }
            }
        });
    }

    private static void notifyListener(VersionInfoEntity.Result result, boolean force) {
        UpdateInfo updateInfo = new UpdateInfo();
        // Version is copied only together with a non-empty URL; a result with a version but an
        // empty fileURL leaves both fields empty.
        if (null != result && !TextUtils.isEmpty(result.fileURL)) {
            updateInfo.setVersion(result.version);
            updateInfo.setFileUrl(result.fileURL);
        }
        if (!VersionPreference.isForceUpdate()) {
            VersionPreference.setForceUpdate(force);
        }
        // Taken from the stored flag, not the response: stored true with response false still
        // gives forced true.
        updateInfo.setForced(VersionPreference.isForceUpdate());
        // Without a listener the info is dropped, but the flag has already been stored.
        if (null != listener) {
            listener.onUpdateInfo(updateInfo);
        }
    }

    public static void download(String url, String fileName, String filePath, DownLoadHelper.OnDownloadCallback callback) {
        // Arguments are reordered to filePath, url, fileName for startDownLoad.
        DownLoadHelper.getInstance().startDownLoad(filePath, url, fileName, callback);
    }
}
