/*
 * Shows a single-choice list whose title, rows and starting selection come from the launching
 * intent's "title", "list" and "index" extras. The chosen position goes back to the caller as an
 * "index" extra with RESULT_OK. Each exit path sets that result: tapping an item, the back key and
 * the back row. So the caller gets an index even when the selection did not change.
 */
package com.dorratec.gimbal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ui.statusbar.StatusBarHelper;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.view.MyListView;

import java.util.ArrayList;
import java.util.Arrays;

public class ListActivity extends AppCompatActivity {

    @BindView(R.id.txt_title)
    TextView mTextTitle;
    @BindView(R.id.size_list)
    MyListView mMyListView;

    /**
     * Starts at the "index" extra (0 when absent) and changes on each tap; this is the value every
     * exit path returns.
     */
    private int mSelectedIndex;
    private ArrayList<String> mItems = new ArrayList<>();
    private ArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        ButterKnife.bind(this);

        StatusBarHelper.setColor(this, getResources().getColor(R.color.gray_bg));

        mTextTitle.setText(getIntent().getStringExtra("title"));
        // The "list" extra must be present; its elements become the rows, and positions in this
        // list are the indexes handed back.
        mItems.addAll(Arrays.asList(getIntent().getStringArrayExtra("list")));
        mSelectedIndex = getIntent().getIntExtra("index", 0);

        mAdapter = new ArrayAdapter<>(this, R.layout.list_single_choice_item, mItems);
        mMyListView.setAdapter(mAdapter);
        mMyListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checks the incoming index before any tap, so the caller's current choice is shown as
        // selected.
        mMyListView.setItemChecked(mSelectedIndex, true);

        mMyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Each tap schedules its own return 500 ms later, and the runnable reads
                // mSelectedIndex only when it runs, so two quick taps both report the later
                // position.
                mSelectedIndex = position;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("index", mSelectedIndex);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }, 500);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the result but leaves closing the screen to the default back handling in super.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("index", mSelectedIndex);
            setResult(RESULT_OK, intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @OnClick(R.id.linear_back)
    public void onClickBack() {
        Intent intent = new Intent();
        intent.putExtra("index", mSelectedIndex);
        setResult(RESULT_OK, intent);
        finish();
    }
}
