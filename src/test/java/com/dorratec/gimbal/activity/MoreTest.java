/*
 * Robolectric tests for the More screen, reached from the main screen's More row. They cover the
 * banner loaded from a served site, the rows that open WebViewActivity with a title and URL, the
 * shown version, and the version check that toasts, shows an update alert or hands an APK URL to
 * DownloadManager. Each test serves a site folder through WebHost and waits for network work with
 * NetWait. It then clicks views and idles the main looper before reading what was started or
 * shown. confirmUpdateAlert is public and reads the newest SweetAlertDialog, so other test classes
 * can check the same alert. The last test drives WebViewActivity on its own.
 */
package com.dorratec.gimbal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import cn.bingoogolapple.bgabanner.BGABanner;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.dorratec.gimbal.NetWait;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.host.WebHost;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * Base of the site URLs the app builds; expected page and APK URLs in the asserts start with
     * it.
     */
    private static final String WWW = "http://www.acme-gimbal.example";

    /**
     * Gives each test a fresh empty directory that can be served as a site holding only the files
     * that test writes.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void clicksOn() { // ButterKnife's debounce flag is static: a test ended right after a click leaves it off
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    /** Serves the site, starts the app and opens More from the main screen's More row; the banner is not loaded yet. */
    private static ActivityController<MoreActivity> openMore(File site) throws Exception {
        WebHost.serve(site);
        NetWait.settle();
        // The main screen is built only after serving and settling, so whatever it fetches when it
        // starts comes from this site.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tap only records an intent for MoreActivity; that intent is taken from the main
        // activity's shadow and used to build the controller.
        main.findViewById(R.id.re_more).performClick();
        // Only create() has run, so callers can look at the banner before start and resume; the
        // first test sees 3 items at this point and 2 after loading.
        return Robolectric.buildActivity(MoreActivity.class, shadowOf(main).getNextStartedActivity()).create();
    }

    /** Taps a view of More and returns the page it opened ("title url"). */
    private static String open(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the ripple's time
        // getNextStartedActivity removes the intent it returns, so successive open calls each see
        // the page of their own tap.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // For example "FAQ" and a URL become "FAQ <url>", the form the asserts compare against.
        return web.getStringExtra("Title") + " " + web.getStringExtra("Url");
    }

    /** The latest app-update alert's title and text; its confirm gives the URL handed to DownloadManager. */
    public static List<String> confirmUpdateAlert() {
        // Keeping the later element in reduce yields the most recent SweetAlertDialog; get()
        // throws if no such dialog was ever shown.
        SweetAlertDialog alert = (SweetAlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof SweetAlertDialog).reduce((earlier, later) -> later).get();
        assertTrue(alert.isShowing());
        // Confirming the alert enqueues a DownloadManager request, read back below.
        alert.findViewById(R.id.confirm_button).performClick();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The index getRequestCount() - 1 is the newest request, so downloads enqueued earlier in
        // the same test do not change the result.
        String url = shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1)).getUri().toString();
        // The order title, text, URL matches the expected lists in this class and in
        // UpdateDialogTest.
        return Arrays.asList(alert.getTitleText(), alert.getContentText(), url);
    }

    /**
     * Taps the check-version row and idles 250 ms, the same ripple time that open waits.
     */
    private static void check(MoreActivity more) {
        more.findViewById(R.id.check_version).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /**
     * Reads a sample-site file as UTF-8 so expected text can be compared with what the app shows.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(WebHost.SAMPLE_SITE, path).toPath()), "UTF-8");
    }

    @Test
    public void bannerRowsVersionAndCheckVersionAlertDownloadsApk() throws Exception {
        ActivityController<MoreActivity> controller = openMore(WebHost.SAMPLE_SITE);
        MoreActivity more = controller.get();
        BGABanner banner = more.findViewById(R.id.banner);
        // Before start the banner already holds 3 items; once loading has finished it holds the 2
        // slides from the site.
        assertEquals(3, banner.getItemCount());
        controller.start().postCreate(null).resume().visible();
        // Waits for both the count and a Glide bitmap in the first item, so the image really
        // arrived before it is tapped.
        NetWait.until(() -> banner.getItemCount() == 2
                && banner.getItemImageView(0).getDrawable() instanceof GlideBitmapDrawable);
        assertEquals("Details " + WWW + "/product/crane-m.html?lang=en", open(banner.getItemImageView(0)));
        assertEquals("About us http://www.vendor.example/about_us_en/", open(more.findViewById(R.id.addr)));
        assertEquals("Feedback http://feedback.example/im_client/", open(more.findViewById(R.id.feedback)));
        assertEquals("Tutorials http://mp.weixin.qq.com/mp/homepage?__biz=EXAMPLE_BIZ&hid=1&sn=EXAMPLE_SN#wechat_redirect",
                open(more.findViewById(R.id.re_tutorial)));
        assertEquals("FAQ http://www.vendor.example/App/Tutorial/Common-problem_en.html", open(more.findViewById(R.id.re_problem)));
        // The installed version shown on the screen; the update checks below compare the site's
        // version codes with it.
        assertEquals("V0.10", ((TextView) more.findViewById(R.id.version)).getText().toString());

        check(more);
        // The first toast only announces the check; its result comes later as a dialog or a second
        // toast.
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
        NetWait.until(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        // The sample site offers V0.11, so the alert shows that version, the English changelog
        // file's text and the APK URL under the App folder.
        assertEquals(Arrays.asList("Gimbal V0.11", read("www.acme-gimbal.example/App/Assistant-Gimbal/changelog-en.txt"),
                WWW + "/App/Assistant-Gimbal/Assistant-Gimbal_V0.11.apk"), confirmUpdateAlert());
    }

    @Test
    public void aSlideWithoutLinkOrPictureIsLeftOutOfTheBanner() throws Exception {
        // Three slides are written: an image without a link, a link without an image, and a link
        // wrapping an image; only the last one may appear.
        Files.write(new File(temp.newFolder("www.acme-gimbal.example"), "index.php").toPath(), ("<ul class=\"slides\">"
                + "<li><img src=\"/images/banner-1.png\"></li><li><a href=\"/product/rider-m.html\">Rider-M</a></li>"
                + "<li><a href=\"/product/crane-m.html\"><img src=\"/images/banner-1.png\"></a></li></ul>").getBytes());
        MoreActivity more = openMore(temp.getRoot()).start().postCreate(null).resume().visible().get();
        BGABanner banner = more.findViewById(R.id.banner);
        // A count of 1 proves that both incomplete slides were dropped.
        NetWait.until(() -> banner.getItemCount() == 1);
        // The href is resolved against the site base; with no query in the href, the URL carries
        // none.
        assertEquals("Details " + WWW + "/product/crane-m.html", open(banner.getItemImageView(0)));
    }

    @Test
    public void checkVersionToastsLatestOrErrorAndNamesTheNewVersionByItsCode() throws Exception {
        // newFolder creates App/Assistant-Gimbal; its parent, App, is where AppUpdate.json goes.
        File list = temp.newFolder("www.acme-gimbal.example", "App", "Assistant-Gimbal").getParentFile();
        // Version code 10 is the installed V0.10, so the check must report no update.
        Files.write(new File(list, "AppUpdate.json").toPath(), "[{\"device\": \"Assistant-Gimbal\", \"version\": 10}]".getBytes());
        Files.write(new File(list, "Assistant-Gimbal/changelog-en.txt").toPath(), "Notes".getBytes());
        MoreActivity more = openMore(temp.getRoot()).start().resume().visible().get();
        check(more);
        // Two toasts: the "Checking" one and the answer.
        NetWait.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
        // Without AppUpdate.json the request fails, which the screen reports as "Network error" in
        // the fourth toast.
        new File(list, "AppUpdate.json").delete();
        check(more);
        NetWait.until(() -> ShadowToast.shownToastCount() == 4);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());

        // Code 120 is shown as V1.20, as 10 was V0.10: the last two digits are the minor part, and
        // the same name is used in the APK file name.
        Files.write(new File(list, "AppUpdate.json").toPath(), "[{\"device\": \"Assistant-Gimbal\", \"version\": 120}]".getBytes());
        check(more);
        NetWait.until(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals(Arrays.asList("Gimbal V1.20", "Notes", WWW + "/App/Assistant-Gimbal/Assistant-Gimbal_V1.20.apk"), confirmUpdateAlert());
    }

    @Test
    public void checkVersionAnsweredAfterMoreClosedShowsNothingThere() throws Exception {
        ActivityController<MoreActivity> controller = openMore(WebHost.SAMPLE_SITE); // V0.11 is out
        // Counts the dialogs shown so far, because the main screen may already have shown some.
        int dialogs = ShadowDialog.getShownDialogs().size();
        check(controller.start().resume().visible().get());
        // The activity is destroyed before the check can be answered.
        controller.pause().stop().destroy(); // closed before the answer comes
        NetWait.settle();
        // No dialog may appear for the answer that arrives after More is gone.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void webViewShowsTitleLoadsUrlAndBackFinishes() {
        // The extras "Title" and "Url" are the ones open reads from the intents More starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("Title", "FAQ").putExtra("Url", WWW + "/faq.html");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("FAQ", ((TextView) web.findViewById(R.id.text_title)).getText().toString());
        WebView page = web.findViewById(R.id.web);
        // The WebView must be given exactly the Url extra.
        assertEquals(WWW + "/faq.html", shadowOf(page).getLastLoadedUrl());
        // The back area must finish the activity after the main looper runs what the click posted.
        web.findViewById(R.id.linear_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isFinishing());
    }
}
