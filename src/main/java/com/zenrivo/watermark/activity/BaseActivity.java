/*
 * Base activity that reports each screen to analytics under the name from getPageName when
 * created, and recolors the status bar after every setContentView call.
 */
package com.zenrivo.watermark.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.jaeger.library.StatusBarUtil;

public class BaseActivity extends AppCompatActivity {

    public String getPageName()
    {
        // Subclasses override this name; otherwise onCreate reports null as the screen name.
        return null;
    }

    public void setStatusBarColor() {
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WApplication.get().getAnalyticsHelper().sendScreenName(getPageName());
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Applied after the content is set so the color holds for every layout change.
        setStatusBarColor();
    }
}
