/*
 * Keeps the lamp switch, lamp image and pager in step with the static lightOn field of
 * WellavioPhoneCallService and with com.light.on.off broadcasts. It turns each user action into a
 * start intent for that service. A pager swipe maps position % 5 to a mode through selectPage and
 * applyLightState. The switch button goes through setLightState, which on off also snaps the pager
 * back to item 49. onCreate also reads a remote config value, counts launches in shared
 * preferences to time a rating prompt, and may show an update prompt; the back key asks for
 * confirmation before finishing.
 */
package com.wellavio.flashlight;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellavio.flashlight.adapter.PageAdapter;
import com.wellavio.flashlight.acemobiservice.WellavioPhoneCallService;
import com.wellavio.flashlight.acemobiview.MyViewPager;
import com.wellavio.flashlight.event.MessageEvent;
import com.wellavio.flashlight.util.StatsLogger;
import com.android.client.ClientSdk;
import com.cl.brightest.flashlight.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: a lamp switch plus a narrow horizontal pager of repeating slots (SOS, 0, 1, 2, 3).
 * It drives WellavioPhoneCallService only through start intents carrying "lightIsOn" and, for slot
 * modes, "sos_state".
 */
public class WellaVioMainActivity extends MyBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private SharedPreferences prefs;
    private MyViewPager viewPager;
    private ImageView arrowView;
    private boolean lightOn;


    private LinearLayout container;
    private ImageView lightView;
    private ImageView switchView;
    /**
     * True when the next tap on the switch should turn the light on; onClick flips it, and
     * selectPage clears it except on the off slot.
     */
    private boolean sosOff;
    /**
     * Last mode sent as sos_state; only selectPage feeds it, with 0, 1, 2 or 5, so it never holds
     * -1 here.
     */
    private int sosState;

    /**
     * Seconds counted by commentTask; the prompt fires on the ninth tick.
     */
    private int tickCount = 0;
    /**
     * Must be set before setupPager, which makes the pager a fifth of this width.
     */
    private int screenWidth = 0;

    private boolean hasCommented;
    private boolean hasUpdate;
    /**
     * Launch counter stored under isComment; the value read in onCreate is the number of earlier
     * launches.
     */
    private int commentCount;

    TextView itemLabel;
    LayoutInflater layoutInflater;
    public int resumeCount = 0;

    //sos模式开关
    public int sosHighSwitch;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private LightStateReceiver lightReceiver;
    /**
     * The 100 page views built by initPageItems; the adapter reads this same list.
     */
    private List<View> pageViews =
            new ArrayList<View>();
    private PageAdapter pagerAdapter;



    /**
     * 1 while a rating prompt is pending for this launch; commentTask clears it when the prompt is
     * due, so the prompt appears at most once per launch.
     */
    private int commentState;

    /**
     * Set in onPause and cleared in onResume; a prompt that falls due while paused is skipped, not
     * deferred.
     */
    private boolean paused;



    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // The service's static flag is read fresh on each resume, since the lamp state may have
        // changed while the screen was away.
        lightOn = WellavioPhoneCallService.lightOn;
        sosOff = !lightOn;
        Intent intent = getIntent();
        // Read from the latest intent, which onNewIntent stores, so a relaunch with isOpenApp true
        // turns the light on even if it was off.
        boolean isOpenApp = intent.getBooleanExtra("isOpenApp", false);
        if (!lightOn && !isOpenApp) {
            switchView.setImageResource(R.mipmap.off);
            lightView.setImageResource(R.mipmap.main_light_off);
            arrowView.setImageResource(R.mipmap.arrow_off);

        } else {
            setLightState(1);
            sosOff = false;
            switchView.setImageResource(R.mipmap.on);
            lightView.setImageResource(R.mipmap.main_light_on);
            arrowView.setImageResource(R.mipmap.arrow_on);
        }
        if (resumeCount >= 2) {
            resumeCount = 0;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, getIntent in onResume would keep returning the intent that first
        // created the activity.
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the config is not valid JSON or lacks sos_high_switch, the exception is printed and
        // sosHighSwitch stays 0.
        String remoteConfig = ClientSdk.getRemoteConfig();
        try {
            JSONObject jsonObject = new JSONObject(remoteConfig);
            sosHighSwitch = jsonObject.getInt("sos_high_switch");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Order matters: views are bound before listeners, screenWidth is set before setupPager
        // divides it, and pageViews is filled before the adapter wraps it.
        setContentView(R.layout.activity_main2);
        bindViews();
        bindListeners();
        //获取屏幕的宽度
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        initPageItems();
        setupPager();

        prefs = getSharedPreferences("call_sos_setting",
                MODE_PRIVATE);
        commentCount = prefs.getInt("isComment", 0);
        hasCommented = prefs.getBoolean("isHasComment", false);
        // Launch n reads n - 1, so launches 2, 3 and 4 schedule the prompt (counts 1 to 3) and
        // later launches never do; a recorded answer stops it earlier.
        if (commentCount > 0 && commentCount <= 3 && !hasCommented) {
            handler.postDelayed(commentTask, 1000);
            commentState = 1;
        }
        commentCount++;
        // commit writes synchronously, so the new count is stored before onCreate goes on.
        prefs.edit().putInt("isComment", commentCount).commit();
        hasUpdate = prefs.getBoolean("isAppUpdate", false);

        if (hasUpdate) {
            showUpdateDialog();
        }
//      接收手电筒开启的广播信号
        lightReceiver = new LightStateReceiver();
        IntentFilter filter = new IntentFilter("com.light.on.off");
        registerReceiver(lightReceiver, filter);
    }


    private void setupPager() {
        container = findViewById(R.id.container);
        viewPager.setOffscreenPageLimit(5);

        //为ViewPager设置布局参数
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 5, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The pager itself is one fifth of the screen wide, for example 216 px on a 1080 px
        // screen.
        viewPager.setLayoutParams(params);
        pagerAdapter = new PageAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // Item 49 sits in the middle of 100 pages, leaving room to swipe both ways; 49 % 5 = 4 is
        // the off slot.
        viewPager.setCurrentItem(49);

        // 要禁止父容器的触摸事件 继续向子View传递
        container.getParent().requestDisallowInterceptTouchEvent(true);
        // Touches anywhere in the wider container are passed to the narrow pager, so swipes
        // outside its own bounds still scroll it.
        container.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return viewPager.dispatchTouchEvent(event);
                    }
                }
        );
    }

    /**
     * 初始化pager item
     */
    private void initPageItems() {
        // The 100 pages repeat five labels: k = 0 shows SOS and k = 1 to 4 show k - 1, so page 7
        // (k = 2) reads 1.
        for (int i = 0; i < 100; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.viewitem, null);
            itemLabel = view.findViewById(R.id.textview1);
            int k = i % 5;
            if (k == 0) {
                itemLabel.setText("SOS");
                itemLabel.setTextColor(ContextCompat.getColor(WellaVioMainActivity.this, R.color.A7));
            } else {
                itemLabel.setText(String.valueOf(k - 1));
            }
            pageViews.add(view);
        }
    }

    private void bindViews() {
        layoutInflater = getLayoutInflater();
        lightOn = WellavioPhoneCallService.lightOn;
        switchView = findViewById(R.id.main_switch);
        lightView = findViewById(R.id.main_light);
        viewPager = findViewById(R.id.main_sos_viewpager);
        arrowView = findViewById(R.id.main_sos_arrow);

    }

    private void bindListeners() {
        switchView.setOnClickListener(this);
    }

    /**
     * state is sent as lightIsOn unchanged. For 0 it also goes through applyLightState(-1), so the
     * service receives lightIsOn 0 twice.
     */
    public void setLightState(int state) {
        if (state == 0) {
            // sosState is only ever 0, 1, 2 or 5, so this check passes and the pager returns to
            // item 49, the off slot.
            if (sosState != -1) {
                viewPager.setCurrentItem(49);
            }
            applyLightState(-1);
        }
        Intent service = new Intent(WellaVioMainActivity.this, WellavioPhoneCallService.class);
        service.putExtra("lightIsOn", state);
        startService(service);
    }

    /**
     * -1 means off: it sends lightIsOn 0 and shows the off images without touching sosState. Any
     * other value is stored as sosState and sent with lightIsOn 1 as sos_state.
     */
    private void applyLightState(int state) {
        if (state == -1) {
            Intent service = new Intent(WellaVioMainActivity.this, WellavioPhoneCallService.class);
            service.putExtra("lightIsOn", 0);
            startService(service);
            switchView.setImageResource(R.mipmap.off);
            lightView.setImageResource(R.mipmap.main_light_off);
            arrowView.setImageResource(R.mipmap.arrow_off);
        } else {
            sosState = state;
            switchView.setImageResource(R.mipmap.on);
            arrowView.setImageResource(R.mipmap.arrow_on);
            lightView.setImageResource(R.mipmap.main_light_on);
            Intent service = new Intent(WellaVioMainActivity.this, WellavioPhoneCallService.class);
            service.putExtra("lightIsOn", 1);
            service.putExtra("sos_state", sosState);
            startService(service);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_switch) {
            Log.e("dfdsfsd", "============" + sosOff);
            // When sosOff is true the tap turns the light on; the images change before the intent
            // is sent, so the screen reacts at once.
            if (!sosOff) {
                switchView.setImageResource(R.mipmap.off);
                lightView.setImageResource(R.mipmap.main_light_off);
                arrowView.setImageResource(R.mipmap.arrow_off);
                setLightState(0);
                sosOff = true;
            } else {
                switchView.setImageResource(R.mipmap.on);
                lightView.setImageResource(R.mipmap.main_light_on);
                arrowView.setImageResource(R.mipmap.arrow_on);
                setLightState(1);
                sosOff = false;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showExitDialog() {

        View view = View.inflate(this, R.layout.dialog_exit, null);
        // Each dialog keeps its own object, so its buttons dismiss only this dialog.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.add_dialog).create();
        TextView queren = view.findViewById(R.id.exit_queren);
        TextView quxiao = view.findViewById(R.id.exit_quxiao);

        queren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Touching outside does not close it; its buttons do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics, hence the JELLY_BEAN_MR1 target, includes the area under the system
        // bars, so the dialog window covers the whole display.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        WindowManager.LayoutParams lparams = dialog.getWindow().getAttributes();
        lparams.width = dm.widthPixels;
        lparams.height = dm.heightPixels;
        int flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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
        dialog.getWindow().getDecorView().setSystemUiVisibility(flag);
        dialog.getWindow().setAttributes(lparams);
        // The view is set on the window after show(), replacing the content AlertDialog installs
        // when first shown.
        dialog.getWindow().setContentView(view);
    }

    @Override
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Subscribes on the posting thread, unlike the MAIN-thread handler in the parent, and does
        // nothing beyond calling it.
        super.onMessageEvent(event);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showUpdateDialog() {
        View view = View.inflate(this, R.layout.update_remind_layout, null);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.add_dialog).create();
        TextView queren = view.findViewById(R.id.btn_update_yes);
        TextView quxiao = view.findViewById(R.id.tv_update_no);
        LinearLayout ivQuit = view.findViewById(R.id.iv_update_quit);

        queren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm button logs a stats event; all three controls otherwise just
                // dismiss.
                StatsLogger.log("主界面", "选择更新", "", 1);
                dialog.dismiss();

            }

        });
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ivQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        WindowManager.LayoutParams lparams = dialog.getWindow().getAttributes();
        lparams.width = dm.widthPixels;
        lparams.height = dm.heightPixels;
        int flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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
        dialog.getWindow().getDecorView().setSystemUiVisibility(flag);
        dialog.getWindow().setAttributes(lparams);
        dialog.getWindow().setContentView(view);/*添加布局*/
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showCommentDialog() {
        // If the activity is paused when the timer fires, the prompt is lost for this launch,
        // because commentTask clears commentState anyway.
        if (!paused) {
            View view = View.inflate(this, R.layout.sdt_dialog_good, null);
            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.add_dialog).create();

            TextView goodView = view.findViewById(R.id.security_good_tit);
            TextView badView = view.findViewById(R.id.security_bad_tit);
            ImageView closeView = view.findViewById(R.id.iv_comment_quit);

            goodView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Either answer records isHasComment, which stops prompts on later launches;
                    // the close icon records nothing.
                    prefs.edit().putBoolean("isHasComment", true).commit();
                    ClientSdk.rateApp();
                    dialog.dismiss();
                }
            });
            badView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putBoolean("isHasComment", true).commit();
                    dialog.dismiss();
                }
            });
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            WindowManager.LayoutParams lparams = dialog.getWindow().getAttributes();
            lparams.width = dm.widthPixels;
            lparams.height = dm.heightPixels;
            int flag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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
            dialog.getWindow().getDecorView().setSystemUiVisibility(flag);
            dialog.getWindow().setAttributes(lparams);
            dialog.getWindow().setContentView(view);

        }
    }

    /**
     * Created during field initialisation on the main thread, so its posted tasks run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    Runnable commentTask = new Runnable() {
        @Override
        public void run() {
            // Each run counts one second. On the ninth run, about nine seconds after onCreate
            // posts it, the prompt is shown if pending and the count restarts. The task re-posts
            // itself every second until onDestroy removes it.
            tickCount++;
            if (tickCount > 8) {
                if (commentState == 1) {
                    showCommentDialog();
                    commentState = 0;
                }
                tickCount = 0;
                handler.removeCallbacks(commentTask);
            }
            handler.postDelayed(commentTask, 1000);
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        selectPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    private void selectPage(int position) {
        // Any page change counts as on, except slot 4, which sets sosOff back to true.
        sosOff = false;
        // Slots map to modes: slot 0 (label SOS) sends 0, slot 1 (label 0) sends 1, slot 2 sends
        // 2, slot 3 sends 5, and slot 4 turns the light off. For example, page 52 gives slot 2 and
        // mode 2.
        int slot = position % 5;
        Log.e("chfq", "==selectItems % 5==" + slot);
        switch (slot) {
            case 0:
                arrowView.setImageResource(R.mipmap.arrow_on);
                applyLightState(0);
                break;
            case 1:
                arrowView.setImageResource(R.mipmap.arrow_on);
                applyLightState(1);
                break;
            case 2:
                arrowView.setImageResource(R.mipmap.arrow_on);
                applyLightState(2);
                break;
            case 3:
                arrowView.setImageResource(R.mipmap.arrow_on);
                applyLightState(5);
                break;
            case 4:
                sosOff = true;
                applyLightState(-1);
                arrowView.setImageResource(R.mipmap.arrow_off);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the prompt timer, unregisters the light receiver and always sends lightIsOn 0, so
        // destroying the main screen turns the light off.
        handler.removeCallbacks(commentTask);
        unregisterReceiver(lightReceiver);
        Intent service = new Intent(WellaVioMainActivity.this, WellavioPhoneCallService.class);
        service.putExtra("lightIsOn", 0);
        startService(service);
    }

    class LightStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the lamp image follows the broadcast; the switch, arrow and sosOff stay as they
            // are, and a missing isOn counts as off.
            boolean isOn = intent.getBooleanExtra("isOn", false);
            if (isOn) {
                lightView.setImageResource(R.mipmap.main_light_on);
            } else {
                lightView.setImageResource(R.mipmap.main_light_off);
            }
        }
    }

}
