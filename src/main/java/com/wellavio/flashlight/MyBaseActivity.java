/*
 * Base activity for the screens: it lays content under a translucent status bar, hides the
 * navigation bar in immersive mode where one exists, and pads a title-bar view to the status bar
 * height. Each instance is registered with the default EventBus in onCreate and unregistered in
 * onDestroy, and every lifecycle step is forwarded to ClientSdk. Subclasses must call through to
 * these overrides so the register and unregister calls and the ClientSdk calls stay paired.
 */
package com.wellavio.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.wellavio.flashlight.event.MessageEvent;
import com.android.client.ClientSdk;
import com.cl.brightest.flashlight.R;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyBaseActivity extends FragmentActivity {
    /**
     * Spacer view with id view_title_bar whose height setContentView sets to the status bar
     * height.
     */
    View titleBar;

    /**
     * Sets or clears only the translucent-status bit and keeps the window's other flags; the
     * attributes must be written back for the change to apply.
     */
    private void setStatusFlag(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(MyBaseActivity.this);
        ClientSdk.onCreate(this);

        // Translucent status needs KitKat; earlier versions instead let the window extend beyond
        // the screen limits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setStatusFlag(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        if (hasNavigationBar(this)) {
            applyImmersive(getWindow());
        }

    }


    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Every layout passed here must contain view_title_bar, because its layout params are read
        // without a null check. With a 72 px status bar, the bar becomes 72 px tall and pushes the
        // content below it.
        super.setContentView(layoutResID);
        titleBar = findViewById(R.id.view_title_bar);
        ViewGroup.LayoutParams params = titleBar.getLayoutParams();
        params.height = getStatusBarHeight(this);
        titleBar.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //这里监听用户操作虚拟按键的行为
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Runs on every visibility change, so bars revealed by a swipe are hidden again at
                // once, even where hasNavigationBar returned false.
                applyImmersive(getWindow());
            }
        });
        ClientSdk.onResume(this);
    }

    public int getStatusBarHeight(Activity context) {
        int result = 0;
        // Looks up the platform dimension by name; when it is absent the id is 0 and the result
        // stays 0, so the title bar collapses.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void applyImmersive(Window window) {
        int flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // IMMERSIVE_STICKY, available from KitKat, lets bars that were swiped in hide again by
            // themselves; older versions fall back to low-profile dimming.
            flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        window.getDecorView().setSystemUiVisibility(flag);
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavBar = id > 0 && res.getBoolean(id);
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("get", String.class);
            // Read through reflection because SystemProperties is hidden from apps. "1" forces
            // false and "0" forces true; null, any other value or any exception keeps the
            // config_showNavigationBar answer, which is false when that resource is missing.
            String navBarOverride = (String) method.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavBar = true;
            }
        } catch (Exception e) {
        }
        return hasNavBar;
    }

    @Override
    protected void onStart() {
        super.onStart();
        ClientSdk.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ClientSdk.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ClientSdk.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs the register call in onCreate; without it EventBus would keep the destroyed
        // activity reachable.
        EventBus.getDefault().unregister(MyBaseActivity.this);
        ClientSdk.onDestroy();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

    }


}
