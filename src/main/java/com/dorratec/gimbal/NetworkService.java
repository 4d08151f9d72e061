/*
 * Runs a bound Android service that fetches app-update, BLE-firmware, main-firmware, banner and
 * splash data over HTTP and reports results through listener callbacks. Most checks are a chain:
 * request a version JSON, store the matching version, request a changelog, then notify a listener,
 * while getters and download methods read the stored fields later. Every request carries a tag so
 * cancelAllRequests or cancelBannerRequest can stop it. The instance is published statically for
 * getInstance, and the firmware methods read the connected model name from
 * BluetoothLeService.getInstance().
 */
package com.dorratec.gimbal;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorratec.gimbal.util.ApkDownloader;
import com.dorratec.gimbal.util.AppLog;
import com.dorratec.gimbal.util.PrefsUtil;
import com.dorratec.gimbal.listener.ConnectionListener;
import com.dorratec.gimbal.listener.EmptyCallback;
import com.dorratec.gimbal.listener.FileListener;
import com.dorratec.gimbal.listener.ScanListener;
import com.dorratec.gimbal.listener.StartStopListener;
import com.dorratec.gimbal.model.SplashJson;
import com.dorratec.gimbal.model.UpdateJson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NetworkService extends Service {

    private static final String TAG = NetworkService.class.getSimpleName();

    // 此类的实例
    private static NetworkService instance = null;

    // 绑定器，绑定时记录服务实例
    private final IBinder binder = new NetworkBinder(this);

    // APP更新监听器
    private ConnectionListener updateListener = null;

    // 版本监听器
    private EmptyCallback versionListener = null;

    // 文件下载监听器
    private FileListener downloadListener = null;

    // 横幅数据监听器
    private ScanListener bannerListener = null;

    // 固件信息监听器
    private StartStopListener firmwareListener = null;

    // 最新APP版本号
    private int apkVersion = 0;

    // APP更新日志
    private String apkChangelog = "";

    // 已发现新版本，尚未交给监听器
    private boolean updatePending = false;

    // BLE固件信息
    private int bleVersion = 0;
    /**
     * Filled from the BLE changelog response body; the getter turns a null into an empty string.
     */
    private String otaChangelog = "";
    private String otaDate = "";

    // 主固件信息
    private int fwVersion = 0;
    private String fwChangelog = "";
    private String fwDate = "";
    /**
     * File name relative to the server's splash folder; it is also the cache file name and the
     * value stored in preferences. It stays null until a splash JSON entry for the current
     * language is read.
     */
    private String splashUrl;

    /**
     * initClient must run before the first request so every OkHttpUtils call shares this client
     * with 10-second connect and read timeouts; the app-update and splash checks then start at
     * once, without waiting for a bind.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // 配置OKHTTP的超时时间
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .build();
        OkHttpUtils.initClient(okHttpClient);
        // 检查APP更新和闪屏
        checkAppUpdate();
        checkSplash();
    }

    /**
     * Cancelling by tag stops any request still in flight, so no callback from it writes fields or
     * calls listeners after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止所有未完成的请求
        cancelAllRequests();
    }

    /**
     * Returns the same binder on every bind; the static instance was already set when that binder
     * was built.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The binder is created in a field initializer, so its constructor records the service in the
     * static instance as soon as the service object is constructed, not at bind time.
     */
    public class NetworkBinder extends Binder {
        NetworkBinder(NetworkService service) {
            instance = service;
        }
    }

    /**
     * Null until a NetworkService has been constructed; nothing in this class clears it
     * afterwards.
     */
    public static NetworkService getInstance() {
        return instance;
    }

    /**
     * If a new version was found while no update listener was set, the result is replayed to this
     * listener immediately. Passing null leaves updatePending as it is.
     */
    public void setUpdateListener(ConnectionListener listener) {
        this.updateListener = listener;
        // 监听器设置之前已发现的新版本，交给此监听器
        if (updatePending) {
            notifyAppUpdate();
        }
    }

    public void setVersionListener(EmptyCallback versionListener) {
        this.versionListener = versionListener;
    }

    public void setDownloadListener(FileListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setFirmwareListener(StartStopListener firmwareListener) {
        this.firmwareListener = firmwareListener;
    }

    public void setBannerListener(ScanListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    /**
     * Starts two independent requests, so the firmware listener receives onOtaInfo and
     * onFirmwareInfo separately and in either order.
     */
    public void checkFirmwareUpdates() {
        // 查询BLE固件版本号
        checkOtaUpdate();
        // 查询主控固件版本号
        checkFirmwareUpdate();
    }

    /**
     * Each tag here must match the tag() given to a request, or that request cannot be cancelled
     * through this method.
     */
    public void cancelAllRequests() {
        // 停止APP更新检查
        OkHttpUtils.getInstance().cancelTag("apk_version");
        OkHttpUtils.getInstance().cancelTag("apk_log");
        // 停止BLE固件检查
        OkHttpUtils.getInstance().cancelTag("ota_version");
        OkHttpUtils.getInstance().cancelTag("ota_log");
        OkHttpUtils.getInstance().cancelTag("ota_bin");
        // 停止主控固件检查
        OkHttpUtils.getInstance().cancelTag("fw_version");
        OkHttpUtils.getInstance().cancelTag("fw_log");
        OkHttpUtils.getInstance().cancelTag("fw_ptz");
        // 停止横幅信息检查
        OkHttpUtils.getInstance().cancelTag("banner");
        // 停止闪屏采集
        OkHttpUtils.getInstance().cancelTag("splash_json");
        OkHttpUtils.getInstance().cancelTag("splash_image");
    }

    public void cancelBannerRequest() {
        // 停止横幅信息检查
        OkHttpUtils.getInstance().cancelTag("banner");
    }

    /**
     * 返回主控和蓝牙固件是否有更新
     * @return true为有，false为无
     */
    public boolean isFirmwareUpdateAvailable() {
        // 已连接且有新固件
        return BluetoothLeService.getInstance().isConnected() && (bleVersion != 0 || fwVersion != 0);
    }

    /**
     * Zeroing both versions makes isFirmwareUpdateAvailable return false until the next firmware
     * check fills them again.
     */
    public void resetVersions() {
        // 重置固件版本
        fwVersion = 0;
        bleVersion = 0;
    }

    /**
     * For example, bleVersion 123 gives "V1.2.3", prefixed with the model name when the device
     * reports the special-cased model and with a fixed label otherwise.
     */
    public String getBleVersionLabel() {
        // 根据蓝牙设备返回固件版本说明
        return "ZW-B0".equals(BluetoothLeService.getInstance().getModelName()) ? BluetoothLeService.getInstance().getModelName() + " BLE " + formatBleVersion(bleVersion) : "Acme BLE " + formatBleVersion(bleVersion);
    }

    /**
     * For example, fwVersion 215 on a connected device gives the model name followed by " Firmware
     * V2.15".
     */
    public String getFirmwareVersionLabel() {
        // 如果当前未连接蓝牙，返回空
        return !BluetoothLeService.getInstance().isConnected() ? "" : BluetoothLeService.getInstance().getModelName() + " Firmware " + formatFirmwareVersion(fwVersion);
    }

    /**
     * The changelog fields come straight from response bodies, so null is mapped to an empty
     * string.
     */
    public String getOtaChangelog() {
        return otaChangelog == null ? "" : otaChangelog;
    }

    public String getFirmwareChangelog() {
        return fwChangelog == null ? "" : fwChangelog;
    }

    /**
     * Starts the app-update chain: version JSON, then changelog, then notifyAppUpdate. A failed
     * version request reports onCheckFailed.
     */
    public void checkAppUpdate() {
        // 获取APP更新文件
        OkHttpUtils.get().url("http://www.acme-gimbal.example/App/AppUpdate.json").addHeader("Cache-Control", "no-cache").tag("apk_version").build()
            .execute(new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    onAppVersionLoaded(response, id);
                }

                // 请求失败
                @Override
                public void onError(Call call, Exception e, int id) {
                    if (updateListener != null) {
                        updateListener.onCheckFailed();
                    }
                }

                // 获取到APP数据
                public void onAppVersionLoaded(String response, int id) {
                    // A body that lacks the app's device name is ignored, and no listener callback
                    // happens at all.
                    if (response.contains("Assistant-Gimbal")) {
                        // 根据服务器返回的数据，解析APK升级数据
                        List<UpdateJson> updateJsonList = new Gson().fromJson(response, new com.google.gson.reflect.TypeToken<List<UpdateJson>>() {}.getType());
                        for (UpdateJson json : updateJsonList) {
                            // The first entry for this app with a version above the installed code
                            // wins. For example, installed 214 and server 215 stores 215 and moves
                            // on to the changelog.
                            if ((json.getDevice().equals("Assistant-Gimbal")) && (getCurrentVersionCode() < json.getVersion())) {
                                apkVersion = json.getVersion();
                                // 发现最新版本，进入下一步
                                fetchAppChangelog();
                                // Returning skips the onLatestVersion report below, because the
                                // chain continues in fetchAppChangelog.
                                return;
                            }
                        }

                        // 未发现新版本
                        if (updateListener != null) {
                            updateListener.onLatestVersion();
                        }
                    }
                }
            });
    }

    /**
     * Picks the Chinese changelog when the locale language ends with "zh", otherwise the English
     * one. A failed request reports onCheckFailed, the same as a failed version check.
     */
    private void fetchAppChangelog() {
        String url;

        if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
            // 使用中文日志
            url = "http://www.acme-gimbal.example/App/Assistant-Gimbal/changelog-zh.txt";
        } else {
            // 使用英文日志
            url = "http://www.acme-gimbal.example/App/Assistant-Gimbal/changelog-en.txt";
        }
        // 获取更新日志文件
        OkHttpUtils.get().url(url).addHeader("Cache-Control", "no-cache").tag("apk_log").build()
            .execute(new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    onAppChangelogLoaded(response, id);
                }

                // 请求失败
                @Override
                public void onError(Call call, Exception e, int id) {
                    if (updateListener != null) {
                        updateListener.onCheckFailed();
                    }
                }

                // 获取到数据
                public void onAppChangelogLoaded(String response, int id) {
                    apkChangelog = response;
                    notifyAppUpdate();
                }
            });
    }

    /**
     * updatePending is true only when no listener is set, and setUpdateListener then replays the
     * result. For example, a version found before the activity sets its listener is held until
     * setUpdateListener calls this again with a listener present, which clears the flag.
     */
    private void notifyAppUpdate() {
        // 提示有新版本，无监听器时留待设置监听器
        updatePending = updateListener == null;
        if (updateListener != null) {
            updateListener.onNewVersion(getString(R.string.app_name) + " " + formatAppVersion(apkVersion), apkChangelog);
        }
    }

    /**
     * The file name comes from the stored apkVersion. For example, 215 requests the file named
     * with "V2.15", and an unset 0 gives "V0.00".
     */
    public void downloadAppUpdate() {
        String version = formatAppVersion(apkVersion);
        ApkDownloader.download(this, "http://www.acme-gimbal.example/App/Assistant-Gimbal/Assistant-Gimbal_" + version + ".apk",
                getString(R.string.app_name), getString(R.string.update_software));
    }

    /**
     * The left operand is already a String, so the last two digits are appended rather than added.
     * For example, 215 gives "V" + 2 + "." + 1 + 5 = "V2.15".
     */
    private String formatAppVersion(int version) {
        return "V" + version / 100 + "." + version % 100 / 10 + version % 10;
    }

    public String getCurrentAppVersion() {
        return formatAppVersion(getCurrentVersionCode());
    }

    /**
     * Returns 0 when the package lookup fails, and then every positive server version compares as
     * newer.
     */
    private int getCurrentVersionCode() {
        // 获取应用的版本号
        int versionCode = 0;
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Failures of the BLE version request are ignored, so the firmware listener hears nothing in
     * that case.
     */
    private void checkOtaUpdate() {
        // 获取蓝牙固件更新信息
        OkHttpUtils.get().url("http://www.acme-gimbal.example/App/OtaUpdate.json").addHeader("Cache-Control", "no-cache").tag("ota_version").build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        onOtaVersionLoaded(response, id);
                    }

                    // 请求失败
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    // 获取到数据
                    public void onOtaVersionLoaded(String response, int id) {
                        if (response.contains("Dorratec_BLE")) {
                            List<UpdateJson> updateJsonList = new Gson().fromJson(response, new com.google.gson.reflect.TypeToken<List<UpdateJson>>() {}.getType());
                            // 读取固件版本
                            String tag = "ZW-B0".equals(BluetoothLeService.getInstance().getModelName()) ? "ZW-B0" : "Dorratec_BLE";
                            // The loop does not break, so the last matching entry wins. With no
                            // match, bleVersion keeps its previous value, and the changelog is
                            // still fetched.
                            for (UpdateJson json : updateJsonList) {
                                if (json.getDevice().equals(tag)) {
                                    // 读取最新版本
                                    bleVersion = json.getVersion();
                                    otaDate = json.getDate();
                                }
                            }
                            // 获取日志
                            fetchOtaChangelog();
                        }
                    }
                });
    }

    /**
     * Unlike the app and firmware formats, each digit is separated by a dot. For example, 123
     * gives "V1.2.3".
     */
    private String formatBleVersion(int version) {
        return "V" + version / 100 + "." + version % 100 / 10 + "." + version % 10;
    }

    /**
     * The special-cased model reads its changelog from a folder named after the model, and every
     * other model reads from the shared BLE folder; within either, the Chinese or English file
     * follows the locale.
     */
    @Deprecated
    private String getOtaChangelogUrl() {
        String url = "";
        if ("ZW-B0".equals(BluetoothLeService.getInstance().getModelName())) {
            if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
                // 使用中文日志
                url = "http://www.acme-gimbal.example/App/" + BluetoothLeService.getInstance().getModelName() + "/changelog-zh.txt";
            } else {
                // 使用英文日志
                url = "http://www.acme-gimbal.example/App/" + BluetoothLeService.getInstance().getModelName() + "/changelog-en.txt";
            }
        } else {
            if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
                // 使用中文日志
                url = "http://www.acme-gimbal.example/App/BLE/changelog-zh.txt";
            } else {
                // 使用英文日志
                url = "http://www.acme-gimbal.example/App/BLE/changelog-en.txt";
            }
        }
        return url;
    }

    /**
     * Runs only after the BLE version JSON has been parsed, so by the time onOtaInfo fires,
     * otaChangelog and bleVersion come from the same check.
     */
    private void fetchOtaChangelog() {
        // 获取蓝牙固件更新日志
        OkHttpUtils.get().url(getOtaChangelogUrl()).addHeader("Cache-Control", "no-cache").tag("ota_log").build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        onOtaChangelogLoaded(response, id);
                    }

                    // 请求失败
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    // 获取到数据
                    public void onOtaChangelogLoaded(String response, int id) {
                        otaChangelog = response;
                        // 通知蓝牙固件日志已获取
                        if (firmwareListener != null) {
                            firmwareListener.onOtaInfo();
                        }
                    }
                });
    }

    /**
     * Entries are matched against the connected model name, and the last match wins. With no
     * match, fwVersion keeps its previous value, yet the changelog is still requested. Failures
     * are ignored.
     */
    private void checkFirmwareUpdate() {
        // 获取主控固件更新信息
        OkHttpUtils.get().url("http://www.acme-gimbal.example/App/ModelUpdate.json").addHeader("Cache-Control", "no-cache").tag("fw_version").build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        onFirmwareVersionLoaded(response, id);
                    }

                    // 请求失败
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    // 获取到数据
                    public void onFirmwareVersionLoaded(String response, int id) {
                        if (response.contains("Rider-M")) {
                            List<UpdateJson> updateJsonList = new Gson().fromJson(response, new com.google.gson.reflect.TypeToken<List<UpdateJson>>() {}.getType());
                            for (UpdateJson json : updateJsonList) {
                                if (json.getDevice().equals(BluetoothLeService.getInstance().getModelName())) {
                                    fwVersion = json.getVersion();
                                    fwDate = json.getDate();
                                }
                            }
                            // 获取日志
                            fetchFirmwareChangelog();
                        }
                    }
                });
    }

    /**
     * Same layout as the app version. For example, 215 gives "V2.15".
     */
    private String formatFirmwareVersion(int version) {
        return "V" + version / 100 + "." + version % 100 / 10 + version % 10;
    }

    /**
     * The changelog is read from a folder named after the connected model, in Chinese or English
     * by locale.
     */
    private void fetchFirmwareChangelog() {
        String url;

        if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
            // 使用中文日志
            url = "http://www.acme-gimbal.example/App/" + BluetoothLeService.getInstance().getModelName() + "/changelog-zh.txt";
        } else {
            // 使用英文日志
            url = "http://www.acme-gimbal.example/App/" + BluetoothLeService.getInstance().getModelName() + "/changelog-en.txt";
        }
        // 获取主控固件更新日志
        OkHttpUtils.get().url(url).addHeader("Cache-Control", "no-cache").tag("fw_log").build()
            .execute(new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    onFirmwareChangelogLoaded(response, id);
                }

                // 请求失败
                @Override
                public void onError(Call call, Exception e, int id) {
                }

                // 获取到数据
                public void onFirmwareChangelogLoaded(String response, int id) {
                    fwChangelog = response;
                    // 通知主控固件日志已获取
                    if (firmwareListener != null) {
                        firmwareListener.onFirmwareInfo();
                    }
                }
            });
    }

    /**
     * The URL repeats the model name as folder and file prefix, for example a model folder
     * containing a file ending in "Firmware_V2.15.ptz" for fwVersion 215. The file is saved in the
     * cache directory as Update.ptz, so a later download writes to the same name.
     */
    public void downloadFirmware() {
        OkHttpUtils.get()
                .url("http://www.acme-gimbal.example/App/" + BluetoothLeService.getInstance().getModelName() + "/"
                        + BluetoothLeService.getInstance().getModelName() + "_" + "Firmware_" + formatFirmwareVersion(fwVersion) + ".ptz")
                .addHeader("Accept-Encoding", "identity")
                .addHeader("Cache-Control", "no-cache")
                .tag("fw_ptz")
                .build()
                .execute(new FileCallBack(getApplicationContext().getCacheDir().getPath(), "Update.ptz") {

                    @Override
                    public void onResponse(File response, int id) {
                        onFirmwareSaved(response, id);
                    }

                    @Override
                    public void inProgress(float progress, long totalSize, int id) {
                        // Each progress update from the download is passed straight to the
                        // download listener.
                        if (downloadListener != null) {
                            downloadListener.onProgress(progress);
                        }
                    }

                    // 请求失败
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (downloadListener != null) {
                            downloadListener.onFailed();
                        }
                    }

                    // 文件保存成功
                    public void onFirmwareSaved(File file, int id) {
                        // 通知下载完成
                        if (downloadListener != null) {
                            downloadListener.onFile(file);
                        }
                    }
                });
    }

    // 获取横幅数据
    public void checkBanner() {
        String url;

        if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
            // 使用中文主页
            url = "http://www.acme-gimbal.example";
        } else {
            // 使用英文主页
            url = "http://www.acme-gimbal.example/index.php?lang=en";
        }
        // 获取更新横幅数据
        OkHttpUtils.get().url(url).addHeader("Cache-Control", "no-cache").tag("banner").build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        onBannerLoaded(response, id);
                    }

                    // 请求失败
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // 通知获取失败
                        if (bannerListener != null) {
                            bannerListener.onBannerFailed();
                        }
                    }

                    // 获取到数据
                    public void onBannerLoaded(String response, int id) {
                        if (response.contains("slides")) {
                            parseBanner(response);
                        }
                    }
                });
    }

    /**
     * Reads the li items of the first element with class "slides" and skips any marked
     * aria-hidden="true" or lacking a link or an image. The host is prefixed to each href and src,
     * and both lists grow together, so images.get(i) pairs with links.get(i). If the page has no
     * slides element, the listener is not called; if no item qualifies, it gets two empty lists.
     */
    private void parseBanner(String html) {
        Document document;
        try {
            document = Jsoup.parse(html);
        } catch (Exception e) {
            return;
        }
        // 解析标签
        Elements slides = document.getElementsByClass("slides");
        if (slides != null && slides.size() != 0) {
            // 获取图片和链接的li标签
            Elements elements = slides.get(0).getElementsByTag("li");
            // 存储图片和链接的List
            List<String> images = new ArrayList<>();
            List<String> links = new ArrayList<>();

            for (Element featuredElement : elements) {
                if (featuredElement.hasAttr("aria-hidden")) {
                    if ("true".equals(featuredElement.attr("aria-hidden"))) {
                        // 跳过隐藏的项
                        continue;
                    }
                }
                if (featuredElement.getElementsByTag("a").isEmpty() || featuredElement.getElementsByTag("img").isEmpty()) {
                    // 跳过缺少链接或图片的项
                    continue;
                }
                // 获取链接
                String url = "http://www.acme-gimbal.example" + featuredElement.getElementsByTag("a").get(0).attr("href");
                // 获取图片
                String image = "http://www.acme-gimbal.example" + featuredElement.getElementsByTag("img").get(0).attr("src");
                images.add(image);
                links.add(url);
            }
            if (bannerListener != null) {
                bannerListener.onBanner(images, links);
            }
        }
    }

    /**
     * Reads the splash list and, for each entry in the current language whose url differs from the
     * one stored under "splash", starts an image download. Parse errors and request failures are
     * only logged.
     */
    public void checkSplash() {
        // 获取闪屏数据
        OkHttpUtils.get().url("http://www.acme-gimbal.example/App/Splash/Splash.json").addHeader("Cache-Control", "no-cache").tag("splash_json").build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        onSplashJsonLoaded(response, id);
                    }

                    // 请求失败
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        AppLog.d(TAG, "onError:" + e.getMessage());
                    }

                    // 获取到数据
                    public void onSplashJsonLoaded(String response, int id) {
                        if (response.contains("url")) {
                            List<SplashJson> splashJsonList;
                            // 根据服务器返回的数据，解析闪屏数据
                            Gson gson = new Gson();
                            try {
                                splashJsonList = gson.fromJson(response, new com.google.gson.reflect.TypeToken<List<SplashJson>>(){}.getType());
                            } catch (JsonSyntaxException exception) {
                                AppLog.d(TAG, "JsonSyntaxException:" + exception.getMessage());
                                return;
                            }

                            // 判断语言
                            String language = getResources().getConfiguration().locale.getLanguage().endsWith("zh") ? "zh" : "en";

                            for (SplashJson splashJson : splashJsonList) {
                                if (language.equals(splashJson.getLanguage())) {
                                    // 根据语言获取对应的闪屏信息
                                    splashUrl = splashJson.getUrl();
                                    // The stored value defaults to null, so on first run any url
                                    // differs and triggers a download.
                                    if (!splashUrl.equals(PrefsUtil.getString(getApplicationContext(), "splash", null))) {
                                        // 闪屏信息和本地的不一致，需要更新
                                        downloadSplashImage();
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The name must resolve inside the cache directory. For example, "a/b.png" passes, while
     * "../b.png" resolves outside and nothing is downloaded.
     */
    private void downloadSplashImage() {
        // 闪屏文件必须保存在缓存目录内
        if (splashUrl == null || !isInsideDirectory(getApplicationContext().getCacheDir(), splashUrl)) {
            return;
        }
        OkHttpUtils.get()
                .url("http://www.acme-gimbal.example/App/Splash/" + splashUrl)
                .addHeader("Accept-Encoding", "identity")
                .addHeader("Cache-Control", "no-cache")
                .tag("splash_image")
                .build()
                .execute(new FileCallBack(getApplicationContext().getCacheDir().getPath(), splashUrl) {

                    @Override
                    public void onResponse(File response, int id) {
                        onSplashImageSaved(response, id);
                    }

                    @Override
                    public void inProgress(float progress, long totalSize, int id) {}

                    // 请求失败
                    @Override
                    public void onError(Call call, Exception e, int id) {}

                    // 文件保存成功
                    public void onSplashImageSaved(File file, int id) {
                        // The preference is written only after the file is saved, so a failed
                        // download leaves the old value and the next check tries again.
                        PrefsUtil.putString(getApplicationContext(), "splash", splashUrl);
                    }
                });
    }

    /**
     * Compares canonical paths with a trailing separator on the base, so a sibling directory whose
     * name only starts with the cache directory's name does not pass. Any IOException counts as
     * outside.
     */
    private static boolean isInsideDirectory(File dir, String name) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return new File(dir, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
