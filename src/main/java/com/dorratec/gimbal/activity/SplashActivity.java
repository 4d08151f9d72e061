/*
 * Shows a splash image and opens MainActivity only after a 2000 ms delay and once both the
 * BluetoothLeService and NetworkService singletons exist. If both exist when the delay ends, the
 * delayed runnable launches MainActivity at once. Otherwise it sets delayElapsed, and each
 * EventBus handler (Constants events, Defaults events) retries, checking the service that the
 * other handler checks. The image is a stored file from the app cache directory, or a bundled
 * image chosen by locale.
 */
package com.dorratec.gimbal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.dorratec.gimbal.BluetoothLeService;
import com.dorratec.gimbal.NetworkService;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.util.ActivityLauncher;
import com.dorratec.gimbal.util.PrefsUtil;
import com.dorratec.gimbal.update.service.check.UpdateChecker;
import com.dorratec.gimbal.values.Constants;
import com.dorratec.gimbal.values.Defaults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends AppCompatActivity {

	@BindView(R.id.splash_image)
	ImageView mImageSplash;

	/**
	 * Set only when the delay ends with a service still missing. Events received before then are
	 * ignored, which makes 2000 ms the minimum wait.
	 */
	private boolean delayElapsed = false;
	/**
	 * Set after a launch from an event handler, so a later event of either type does not open
	 * MainActivity again.
	 */
	private boolean navigated = false;
	/**
	 * Runs the delay; onDestroy removes it, so a splash left before the delay ends opens nothing.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UpdateChecker.checkForceUpdate();

		// Android requires window features to be requested before setContentView; a later call
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);

		ButterKnife.bind(this);
		mImageSplash.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		// Registered before the delay is posted, so no connect event sent after the delay is
		// missed; onDestroy unregisters.
		EventBus.getDefault().register(this);

		// After the delay, go on only if both services are up; otherwise wait for their connect events
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if ((BluetoothLeService.getInstance()!= null)&&(NetworkService.getInstance() != null)) {
					ActivityLauncher.launch(SplashActivity.this, new Intent(SplashActivity.this, MainActivity.class));
					finish();
				} else {
					delayElapsed = true;
				}
			}
		}, 2000);

		// A relative file name under the cache directory; null means none is stored, so a bundled
		// image is picked by language, e.g. "zh" gives splash_zh and anything else splash_en.
		String splashPath = PrefsUtil.getString(this, "splash", null);
		if (splashPath == null) {
			if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
				Glide.with(this).load(R.mipmap.splash_zh).dontAnimate().into(mImageSplash);
			} else {
				Glide.with(this).load(R.mipmap.splash_en).dontAnimate().into(mImageSplash);
			}
		} else {
			Glide
					.with(this)
					.load(getApplicationContext().getCacheDir().getPath() + "/" + splashPath)
					.error(R.mipmap.splash_en)
					.dontAnimate().into(mImageSplash);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so EventBus stops holding and calling the finished
		// activity; the pending delay goes as well.
		EventBus.getDefault().unregister(this);
		handler.removeCallbacksAndMessages(null);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void bleConnectEvent(Constants event) {
		if (delayElapsed && !navigated) {
			if (NetworkService.getInstance() != null) {
				ActivityLauncher.launch(this, new Intent(this, MainActivity.class));
				finish();
				navigated = true;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void netWorkConnectEvent(Defaults event) {
		if (delayElapsed && !navigated) {
			if (BluetoothLeService.getInstance() != null) {
				ActivityLauncher.launch(this, new Intent(this, MainActivity.class));
				finish();
				navigated = true;
			}
		}
	}


}
