package com.draletro.torch.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of the app's screens: window features first, then the layout, its views and listeners.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * initData runs before setContentView, so it must not look up views. initViews and
     * initListeners run after the layout is set and can.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        setContentView(getLayoutId());
        initViews();
        initListeners();
    }

    public abstract int getLayoutId();

    public abstract void initData();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract View findCachedView(int id);
}
