package com.norlalin.mimobile.noti.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlalin.mimobile.noti.exit.ActivityStack;

/**
 * Base of the app's screens: sets the layout, joins ActivityStack, then runs initViews and
 * initData in that order.
 */
public abstract class BaseActivity extends Activity {

    protected Activity activity;

    public abstract int getLayoutId();

    public abstract void initViews();

    public abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // The layout is set before initViews, which looks up views in it. initData runs only after
        // the views exist.
        setContentView(getLayoutId());
        ActivityStack.addActivity(this);
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not in finish(): ActivityStack.finishAll iterates the list while calling finish.
        ActivityStack.removeActivity(this);
    }

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }
}
