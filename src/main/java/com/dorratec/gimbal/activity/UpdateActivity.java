/*
 * Screen that hosts one UpdateCheckFragment inside a NoScrollViewPager through a
 * FragmentPagerAdapter backed by a list. A click on the back row finishes the activity.
 */
package com.dorratec.gimbal.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.fragment.UpdateCheckFragment;
import com.dorratec.gimbal.view.NoScrollViewPager;

import ui.statusbar.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

public class UpdateActivity extends AppCompatActivity {

    @BindView(R.id.view_pager)
    NoScrollViewPager mNoScrollViewPager;

    /**
     * Backs the adapter. With the one entry added in onCreate, getCount returns 1 and position 0
     * is the only valid getItem argument.
     */
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // Must come before setAdapter below, since mNoScrollViewPager is null until the binding
        // fills it.
        ButterKnife.bind(this);
        StatusBarHelper.setColor(this, getResources().getColor(R.color.white));

        fragments.add(new UpdateCheckFragment());

        mNoScrollViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        });
    }

    @OnClick(R.id.linear_back)
    public void onClickBack() {
        finish();
    }
}
