/*
 * Stand-in for the 7moor customer-service SDK's chat screen (com.m7.imkfsdk), which no registry serves:
 * there is no service desk here, so the screen only shows who would be talking to it.
 */
package com.m7.imkfsdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MyCustomerServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText("在线客服\n" + getIntent().getStringExtra("nickName") + "（" + getIntent().getStringExtra("uid") + "）");
        setContentView(text);
    }
}
