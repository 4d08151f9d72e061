/*
 * Dialog with a title and a password field; tapping OK hands the typed text to the TextListener
 * and dismisses the dialog.
 */
package com.dorratec.gimbal.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.listener.TextListener;

public class WifiPswDialog extends Dialog {

    @BindView(R.id.txt_title)
    TextView mTextTitle;
    @BindView(R.id.edit_passwd)
    EditText mEditPasswd;

    private String title;
    private TextListener listener;

    /**
     * Title and listener are kept until onCreate, because the bound views exist only after the
     * layout is set.
     */
    public WifiPswDialog(Context context, String title, TextListener listener) {
        super(context);
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi);
        // Must run after setContentView, since binding looks the views up in the content just set.
        ButterKnife.bind(this);
        mTextTitle.setText(title);
    }

    @OnClick(R.id.bt_ok)
    public void onClick() {
        listener.onText(mEditPasswd.getText().toString());
        this.dismiss();
    }
}
