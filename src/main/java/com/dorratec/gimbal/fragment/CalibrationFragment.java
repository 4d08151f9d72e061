/*
 * Shows a pager of six calibration step images, chosen by the connected gimbal's model name, and
 * moves to the page the gimbal reports. onActivityCreated builds the images and the adapter and
 * creates the callback. onResume passes that callback to BluetoothLeService.startCalibration, and
 * onPause calls stopCalibration, so side changes are applied only between those two calls. When
 * calibration ends, the callback tells the hosting CalibrationActivity to show its finish step.
 */
package com.dorratec.gimbal.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorratec.gimbal.BluetoothLeService;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.activity.CalibrationActivity;
import com.dorratec.gimbal.listener.GimbalListener;
import com.dorratec.gimbal.view.NoScrollViewPager;

import java.util.ArrayList;

public class CalibrationFragment extends Fragment {
  @BindView(R.id.view_pager)
  NoScrollViewPager mNoScrollViewPager;

  /**
   * Backs the pager adapter, and each list index is a page index. loadStepImages fills it before
   * the adapter is set.
   */
  private ArrayList<ImageView> imageViews = new ArrayList<>();
  /**
   * Built in onActivityCreated, which runs before onResume, so startCalibration receives an
   * instance.
   */
  private CalibrationCallback callback = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_calibration, container, false);
    ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs before setAdapter, because getCount reads the size of imageViews.
    loadStepImages(BluetoothLeService.getInstance().getModelName());
    // The adapter adds and removes the same prebuilt ImageView objects rather than creating views,
    // so isViewFromObject can compare by identity.
    mNoScrollViewPager.setAdapter(new PagerAdapter() {
      @Override
      public int getCount() {
        return imageViews.size();
      }

      @Override
      public boolean isViewFromObject(View view, Object o) {
        return view == o;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(imageViews.get(position));
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
        container.addView(imageViews.get(position));
        return imageViews.get(position);
      }
    });
    callback = new CalibrationCallback();
  }

  @Override
  public void onResume() {
    super.onResume();
    BluetoothLeService.getInstance().startCalibration(callback);
  }

  @Override
  public void onPause() {
    super.onPause();
    BluetoothLeService.getInstance().stopCalibration();
  }

  /**
   * Always adds six ImageViews in step order. A null name becomes empty and, like any unmatched
   * name, takes the default branch with the Rider-M images. "Crane" and "Crane-M" share one image
   * set.
   */
  private void loadStepImages(String modelName) {
    int[] resIds = new int[6];
    if (modelName == null) {
      modelName = "";
    }
    // Clearing first keeps the list at six views if this runs again for the same fragment.
    imageViews.clear();
    switch (modelName) {
      case "Crane":
      case "Crane-M":
        resIds[0] = R.mipmap.crane_step1;
        resIds[1] = R.mipmap.crane_step2;
        resIds[2] = R.mipmap.crane_step3;
        resIds[3] = R.mipmap.crane_step4;
        resIds[4] = R.mipmap.crane_step5;
        resIds[5] = R.mipmap.crane_step6;
        break;
      case "Shining":
        resIds[0] = R.mipmap.shining_step1;
        resIds[1] = R.mipmap.shining_step2;
        resIds[2] = R.mipmap.shining_step3;
        resIds[3] = R.mipmap.shining_step4;
        resIds[4] = R.mipmap.shining_step5;
        resIds[5] = R.mipmap.shining_step6;
        break;
      case "Smooth":
        resIds[0] = R.mipmap.smooth_step1;
        resIds[1] = R.mipmap.smooth_step2;
        resIds[2] = R.mipmap.smooth_step3;
        resIds[3] = R.mipmap.smooth_step4;
        resIds[4] = R.mipmap.smooth_step5;
        resIds[5] = R.mipmap.smooth_step6;
        break;
      case "Rider-M":
        resIds[0] = R.mipmap.rider_m_step1;
        resIds[1] = R.mipmap.rider_m_step2;
        resIds[2] = R.mipmap.rider_m_step3;
        resIds[3] = R.mipmap.rider_m_step4;
        resIds[4] = R.mipmap.rider_m_step5;
        resIds[5] = R.mipmap.rider_m_step6;
        break;
      default:
        resIds[0] = R.mipmap.rider_m_step1;
        resIds[1] = R.mipmap.rider_m_step2;
        resIds[2] = R.mipmap.rider_m_step3;
        resIds[3] = R.mipmap.rider_m_step4;
        resIds[4] = R.mipmap.rider_m_step5;
        resIds[5] = R.mipmap.rider_m_step6;
        break;
    }
    for (int i = 0; i < resIds.length; i++) {
      ImageView imageView = new ImageView(getActivity());
      // Glide loads each mipmap into its view asynchronously, so an image can appear after the
      // page is already shown. DiskCacheStrategy.NONE keeps the decoded image out of the disk
      // cache.
      Glide.with(getActivity()).load(resIds[i]).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
      imageViews.add(imageView);
    }
  }

  /**
   * Receives gimbal events from BluetoothLeService. Attitude readings are ignored, and the two
   * handlers that touch the UI do so through runOnUiThread.
   */
  private class CalibrationCallback implements GimbalListener {
    @Override
    public void onAttitude(float x, float y, float z) {
    }

    @Override
    public void onSideChanged(int side) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // isVisible skips the page change while the fragment is not shown, for example after it
          // has been removed.
          if (isVisible()) {
            // The side is used as the page index, so it is expected in the range 0 to 5.
            mNoScrollViewPager.setCurrentItem(side, true);
          }
        }
      });
    }

    @Override
    public void onFinished() {
      // The host activity is cast to CalibrationActivity, so this fragment must be hosted by that
      // activity.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ((CalibrationActivity) getActivity()).showFinishStep();
        }
      });
    }
  }
}
