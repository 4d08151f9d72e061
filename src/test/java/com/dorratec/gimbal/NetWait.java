package com.dorratec.gimbal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorratec.gimbal.net.RetrofitConfig;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.util.ReflectionHelpers;

/** HTTP callbacks arrive on the main looper: idle it in a bounded loop with short sleeps. */
public final class NetWait {

    public static void until(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) {
                sleep();
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Until no call of the app's OkHttp and Retrofit clients is queued or running and the main looper is idle. */
    public static void settle() {
        until(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            OkHttpClient retrofit = ReflectionHelpers.getStaticField(RetrofitConfig.class, "mOkHttpClient");
            return idle(OkHttpUtils.getInstance().getOkHttpClient().dispatcher())
                    && (retrofit == null || idle(retrofit.dispatcher())) && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    private static boolean idle(Dispatcher dispatcher) {
        return dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
