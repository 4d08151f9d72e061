/*
 * Runs the "more" screen: a banner of images loaded through the shared NetworkService, rows that
 * open pages in WebViewActivity, and an app version check. onCreate registers BannerDataListener
 * and requests banner data, while three placeholder pages fill the banner. When results arrive,
 * the listener switches to the UI thread, swaps the banner images and stores the page links in
 * bannerUrls, which BannerClickListener reads by position. onDestroy cancels the request and
 * clears the listener, so the singleton no longer calls into a finished activity. The version
 * check registers UpdateListener, whose callbacks show toasts or a dialog that can start the
 * update; onDestroy clears it as well.
 */
package com.dorratec.gimbal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ui.statusbar.StatusBarHelper;

import cn.bingoogolapple.bgabanner.BGABanner;
import cn.bingoogolapple.bgabanner.BGABannerUtil;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.dorratec.gimbal.NetworkService;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.util.ActivityLauncher;
import com.dorratec.gimbal.listener.ConnectionListener;
import com.dorratec.gimbal.listener.ScanListener;
import com.dorratec.gimbal.view.RippleView;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多界面
 */
public class MoreActivity extends AppCompatActivity {

	@BindView(R.id.banner)
	BGABanner mBGABanner;
	@BindView(R.id.addr)
	RippleView mRippleAddr;
	@BindView(R.id.feedback)
	RippleView mRippleFeedBack;
	@BindView(R.id.check_version)
	RippleView mRippleCheckVersion;
	@BindView(R.id.version)
	TextView mTextVersion;

	/**
	 * Link target for each banner page, matched to the images by index. It starts empty, so clicks
	 * on the placeholder pages do nothing until data arrives. It is replaced as a whole, never
	 * changed in place.
	 */
	private List<String> bannerUrls = new ArrayList<>();

	/**
	 * Set by the version check; onDestroy clears the service's update listener only then.
	 */
	private UpdateListener updateListener = null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		StatusBarHelper.setColor(this, getResources().getColor(R.color.gray_bg));
		ButterKnife.bind(this);

		// The listener is set before checkBanner so that a result delivered during the request has
		// a receiver.
		NetworkService.getInstance().setBannerListener(new BannerDataListener());
		NetworkService.getInstance().checkBanner();


		mBGABanner.setAdapter(new BannerImageLoader());
		mBGABanner.setDelegate(new BannerClickListener());
		// Placeholder pages shown until the banner data arrives
		List<View> viewList = new ArrayList<View>();
		viewList.add(BGABannerUtil.getItemImageView(this, R.mipmap.holder));
		viewList.add(BGABannerUtil.getItemImageView(this, R.mipmap.holder));
		viewList.add(BGABannerUtil.getItemImageView(this, R.mipmap.holder));
		mBGABanner.setData(viewList);

		// One listener class serves all three rows; it picks the action from the view id.
		mRippleAddr.setOnRippleCompleteListener(new RippleClickListener());
		mRippleFeedBack.setOnRippleCompleteListener(new RippleClickListener());
		mRippleCheckVersion.setOnRippleCompleteListener(new RippleClickListener());

		mTextVersion.setText(NetworkService.getInstance().getCurrentAppVersion());



	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration from onCreate: the pending request is cancelled first, then the
		// listener reference on the singleton is dropped.
		NetworkService.getInstance().cancelBannerRequest();
		NetworkService.getInstance().setBannerListener(null);
		// The version check's listener goes too, once this screen has set one.
		if (updateListener != null) {
			NetworkService.getInstance().setUpdateListener(null);
		}
	}

	/**
	 * Handles the back row and the two help rows; the generated binding routes clicks here through
	 * a debouncing listener.
	 */
	@OnClick({R.id.linear_back, R.id.re_tutorial, R.id.re_problem})
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.linear_back:
				finish();
				break;
			case R.id.re_tutorial:
				Intent tutorialIntent = new Intent(this, WebViewActivity.class);
				tutorialIntent.putExtra("Title", getString(R.string.about_tutorial));
				tutorialIntent.putExtra("Url", "http://mp.weixin.qq.com/mp/homepage?__biz=EXAMPLE_BIZ&hid=1&sn=EXAMPLE_SN#wechat_redirect");
				ActivityLauncher.launch(this, tutorialIntent);
				break;
			case R.id.re_problem:
				Intent problemIntent = new Intent(this, WebViewActivity.class);
				problemIntent.putExtra("Title", getString(R.string.about_question));
				if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
					problemIntent.putExtra("Url", "http://www.vendor.example/App/Tutorial/Common-problem_zh.html");
				} else {
					problemIntent.putExtra("Url", "http://www.vendor.example/App/Tutorial/Common-problem_en.html");
				}
				ActivityLauncher.launch(this, problemIntent);
				break;

		}
	}

	/**
	 * Receives RippleView's completion callback and branches on the view id. The language test
	 * picks the Chinese or English about page, e.g. "zh" takes the first branch and "en" the
	 * second.
	 */
	class RippleClickListener implements RippleView.OnRippleCompleteListener {

		@Override
		public void onRippleComplete(RippleView rippleView) {
			switch (rippleView.getId()) {

				case R.id.addr:
					Intent aboutIntent = new Intent(MoreActivity.this, WebViewActivity.class);
					if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
						aboutIntent.putExtra("Url", "http://www.vendor.example/about_us_cn/");
					} else {
						aboutIntent.putExtra("Url", "http://www.vendor.example/about_us_en/");
					}
					aboutIntent.putExtra("Title", getString(R.string.about_us));
					ActivityLauncher.launch(MoreActivity.this, aboutIntent);
					break;
				case R.id.feedback:
					Intent feedbackIntent = new Intent(MoreActivity.this, WebViewActivity.class);
					feedbackIntent.putExtra("Url", "http://feedback.example/im_client/");
					feedbackIntent.putExtra("Title", getString(R.string.about_feedback));
					ActivityLauncher.launch(MoreActivity.this, feedbackIntent);
					break;
				// Shows a "checking" toast, asks the service to check for an update, then
				// registers UpdateListener to receive the outcome.
				case R.id.check_version:
					Toast.makeText(MoreActivity.this,getString(R.string.about_new_ing),Toast.LENGTH_SHORT).show();
					NetworkService.getInstance().checkAppUpdate();
					updateListener = new UpdateListener();
					NetworkService.getInstance().setUpdateListener(updateListener);
					break;
			}
		}
	}


	/**
	 * Receives banner data through the ScanListener interface: one list of image sources and one
	 * list of link targets. onBannerFailed has nothing to do here.
	 */
	private class BannerDataListener implements ScanListener {

		@Override
		public void onBannerFailed() {

		}

		@Override
		public void onBanner(final List<String> imgUrls, final List<String> targetUrls) {
			// Posted to the UI thread because the banner view is changed and bannerUrls is read by
			// click handlers on that thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mBGABanner.setData(imgUrls, null);
					bannerUrls = targetUrls;
				}
			});
		}
	}

	/**
	 * Loads each page's model with Glide into the page view, which is cast to ImageView, so every
	 * page view must be an ImageView.
	 */
	private class BannerImageLoader implements BGABanner.Adapter {
		@Override
		public void fillBannerItem(BGABanner banner, View view, Object model, int position) {
			Glide.with(MoreActivity.this).load(model).placeholder(R.mipmap.holder).fallback(R.mipmap.holder).error(R.mipmap.holder).dontAnimate().into((ImageView) view);
		}
	}

	private class BannerClickListener implements BGABanner.Delegate {
		@Override
		public void onBannerItemClick(BGABanner banner, View itemView, Object model, int position) {
			// Guards the index. With no data yet, or with fewer links than images, the click is
			// ignored; e.g. with 2 links, position 2 gives 2 > 2, false, so no page opens.
			if (bannerUrls.size() > position) {
				Intent intent = new Intent(MoreActivity.this, WebViewActivity.class);
				intent.putExtra("Title", getString(R.string.banner_details));
				intent.putExtra("Url", bannerUrls.get(position));
				ActivityLauncher.launch(MoreActivity.this, intent);
			}
		}
	}

	/**
	 * Reports the update check: onCheckFailed and onLatestVersion each show a toast, and onNewVersion
	 * shows a dialog built from the title and body the service supplies.
	 */
	private class UpdateListener implements ConnectionListener {

		@Override
		public void onCheckFailed() {
			Toast.makeText(MoreActivity.this, getString(R.string.update_json_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onLatestVersion() {
			Toast.makeText(MoreActivity.this, getString(R.string.about_new_latest), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onNewVersion(final String title,final String body) {
			// The dialog is created on the UI thread because this callback can be invoked outside
			// it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final SweetAlertDialog dialog = new SweetAlertDialog(MoreActivity.this, SweetAlertDialog.WARNING_TYPE);
					dialog.setTitleText(title);
					dialog.setContentText(body);
					dialog.setConfirmText(MoreActivity.this.getString(R.string.exit_yes));
					dialog.setCancelText(MoreActivity.this.getString(R.string.exit_cancel));
					// Cancelable, so dismissing with back leaves the update not started.
					dialog.setCancelable(true);
					dialog.show();
					// Attached after show(); the callback closes the dialog before calling
					// downloadAppUpdate.
					dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.cancel();
							NetworkService.getInstance().downloadAppUpdate();
						}
					});
				}
			});
		}
	}

}
