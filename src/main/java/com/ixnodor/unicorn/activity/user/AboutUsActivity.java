/*
 * Shows the installed package's versionName under a toolbar whose up arrow closes the screen.
 */
package com.ixnodor.unicorn.activity.user;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ui.StatusBarUtil;

/**
 * 关于我们：应用名称与版本号
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        StatusBarUtil.setup(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("关于我们");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView versionText = (TextView) findViewById(R.id.tv_versionName);
        try {
            // The version is looked up for this app's own package name with no flags and shown
            // after the "版本 " prefix.
            versionText.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup throws NameNotFoundException the field is left empty rather
            // than showing the prefix alone.
            versionText.setText("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Consumes the up arrow by finishing; other items go to the default handling.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
