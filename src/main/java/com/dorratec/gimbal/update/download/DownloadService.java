/*
 * A started service that downloads an update file, shows progress in a custom notification and
 * installs the result. start passes the URL in the intent. onStartCommand creates a
 * DownloadPresenterImpl, which calls onDownloadStart, then updateProgress, then onDownloadSuccess
 * or onDownloadFailed. The state field links these steps: after a failure, a new start command or
 * a tap on the notification's retry button restarts the download, and other states ignore both.
 * Success removes the notification, launches installation and stops the service, whose onDestroy
 * unregisters the receiver.
 */
package com.dorratec.gimbal.update.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.util.ApkHelper;
import com.dorratec.gimbal.util.AppContextHolder;
import com.dorratec.gimbal.util.AppLog;

public class DownloadService extends Service implements DownloadContract.DownloadView {

    private String downloadUrl;
    private DownloadContract.DownloadPresenter presenter;

    private NotificationManager notificationManager;
    private RemoteViews notificationView;
    private Notification notification;
    private DownloadReceiver receiver;

    /**
     * Action of the broadcast sent by the notification's retry button and matched by
     * DownloadReceiver's filter.
     */
    private final String actionClick = "download_click";
    /**
     * Every notify and cancel uses this one id, so each update replaces the same notification.
     */
    private final int notificationId = 100;

    /**
     * Starts as DOWNLOADING, so onStartCommand begins a download only when no presenter exists yet
     * or after a failure.
     */
    private DownloadState state = DownloadState.DOWNLOADING;
    /**
     * Time of the last progress redraw; 0 lets the first report through.
     */
    private long lastUpdateTime = 0;

    public static void start(Activity activity, String downloadUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("download_url", downloadUrl);
        // The Activity serves only as the Context for the explicit intent; the URL travels as the
        // download_url extra.
        activity.startService(new Intent().setClass(activity, DownloadService.class).putExtras(bundle));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it is used only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a start while a download runs, does nothing beyond this log.
        AppLog.d("DownloadService", "onStartCommand");
        // 下载中再次启动时不重复下载，失败后可重新下载
        if (intent != null && (presenter == null || state == DownloadState.FAIL)) {
            // The receiver is registered once and kept across retries.
            if (receiver == null) {
                registerClickReceiver();
            }
            // Each accepted start, including one after a failure, takes the URL from the new
            // intent and builds a fresh presenter, which also sets the field through onValue.
            downloadUrl = intent.getStringExtra("download_url");
            presenter = new DownloadPresenterImpl(this);
            presenter.startDownload(downloadUrl);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void registerClickReceiver() {
        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionClick);
        // Registered at runtime with the service as Context, so it receives broadcasts only until
        // onDestroy unregisters it.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        this.notificationManager = null;
        this.notification = null;
        // receiver stays null when no start command was ever accepted.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
        AppLog.d("DownloadService", "onDestroy");
    }

    @Override
    public void onValue(@NonNull DownloadContract.DownloadPresenter value) {
        this.presenter = value;
    }

    @Override
    public void onDownloadStart() {
        showNotification(AppContextHolder.getInstance().getContext());
    }

    @Override
    public void updateProgress(int progress) {
        // Going back to DOWNLOADING after a retry makes the receiver ignore taps again until the
        // next failure.
        state = DownloadState.DOWNLOADING;
        long currentTime = System.currentTimeMillis();
        // 限制通知刷新频率
        if (currentTime - lastUpdateTime > 200) {
            // Redraws at most once every 200 ms. For example, after a redraw at 1000 ms, reports
            // at 1150 and 1250 ms redraw only at 1250. The label is the progress string filled
            // with the number, followed by a percent sign.
            notificationView.setTextViewText(R.id.notify_progress_tv, getString(R.string.update_download_progress, progress + "") + "%");
            // Bar maximum 100, so progress is treated as a percentage.
            notificationView.setProgressBar(R.id.notify_progress, 100, progress, false);
            getNotificationManager().notify(notificationId, notification);
            lastUpdateTime = currentTime;
        }
    }

    @Override
    public void onDownloadSuccess(String filePath) {
        state = DownloadState.SUCCESS;
        notificationView.setTextViewText(R.id.notify_progress_tv, getString(R.string.update_download_success));
        getNotificationManager().notify(notificationId, notification);
        // The success text is pushed and then cancelled straight away, so the notification does
        // not stay.
        getNotificationManager().cancel(notificationId);
        // 下载完成,安装apk
        ApkHelper.installApk(AppContextHolder.getInstance().getContext(), filePath);
        // Stopping leads to onDestroy, which unregisters the retry receiver.
        stopSelf();
    }

    @Override
    public void onDownloadFailed() {
        this.state = DownloadState.FAIL;
        // Shows the retry button that showNotification hid. A tap broadcasts actionClick, and
        // while state is FAIL the receiver restarts with the same URL.
        notificationView.setViewVisibility(R.id.notify_download_btn, View.VISIBLE);
        notificationView.setTextViewText(R.id.notify_download_btn, getString(R.string.update_download));
        notificationView.setTextViewText(R.id.notify_progress_tv, getString(R.string.update_download_failed));
        getNotificationManager().notify(notificationId, notification);
    }

    public void showNotification(Context context) {
        // A fresh RemoteViews is built on every start, retries included, which resets the bar to 0
        // and hides the retry button again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setOngoing(true);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        notificationView = new RemoteViews(context.getPackageName(),R.layout.notification_download);
        notificationView.setProgressBar(R.id.notify_progress, 100,0, false);
        notificationView.setTextViewText(R.id.notify_progress_tv, getString(R.string.update_downloading));
        notificationView.setViewVisibility(R.id.notify_download_btn, View.GONE);
        notificationView.setImageViewResource(R.id.notify_icon, R.mipmap.ic_launcher);
        // The broadcast carries only the action, which the receiver's filter matches.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(actionClick), 0);
        notificationView.setOnClickPendingIntent(R.id.notify_download_btn, pendingIntent);
        builder.setCustomBigContentView(notificationView);
        builder.setCustomContentView(notificationView);
        builder.setTicker(getString(R.string.update_downloading));
        notification = builder.build();
        // Ongoing plus no-clear keeps the user from dismissing the notification; in this class it
        // is removed only by the cancel in onDownloadSuccess.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        getNotificationManager().notify(notificationId, notification);
    }

    private NotificationManager getNotificationManager() {
        // Created lazily from the application context and cached until onDestroy clears it.
        if (notificationManager == null) {
            notificationManager = ((NotificationManager) AppContextHolder.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE));
        }
        return notificationManager;
    }

    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(actionClick)) {
                // Only taps in the FAIL state act; DOWNLOADING and SUCCESS fall through the
                // switch.
                switch (state) {
                    case FAIL:
                        AppLog.d("DownloadService", "download retry");
                        // Reuses the current presenter and the stored URL, so the same file is
                        // requested again.
                        presenter.startDownload(downloadUrl);
                        break;
                }
            }
        }
    }

    private enum DownloadState {
        DOWNLOADING, FAIL, SUCCESS;
    }
}
