/*
 * Builds a scrolling landing screen: a banner and four pictures loaded with Picasso, an agreement
 * checkbox that gates the submit button, and a title bar whose background fades as the content
 * scrolls. The fade is driven by onScroll, which is registered only after the banner's first
 * layout has set the pixel threshold. Taps open help, feedback or the user agreement (the last two
 * through MainActivity with a "where" code). Submit hands off to CallJs, and the title tap or the
 * back key finish the activities held by ActivityStack. Analytics events are sent for the page and
 * for most taps.
 */
package com.norlalin.mimobile.noti.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.base.BaseActivity;
import com.norlalin.mimobile.noti.exit.ActivityStack;
import com.norlalin.mimobile.noti.model.sp.CallJs;
import com.norlalin.mimobile.noti.utils.DensityUtil;
import com.norlalin.mimobile.noti.view.views.CustomScrollView;

public class OpenUpActivity extends BaseActivity implements CustomScrollView.OnScrollChangeListener {

    private FrameLayout titleBar;
    private TextView titleView;
    /**
     * Starts true, so submit works until the user unchecks the box; the checkbox click listener
     * keeps it in step after that.
     */
    private boolean agreed = true;
    private CheckBox agreeCheckBox;
    private Button submitButton;
    private TextView agreementView;
    private ImageView banner;
    private ImageView picture1;
    private ImageView picture2;
    private ImageView picture3;
    private ImageView picture4;
    private CustomScrollView scrollView;
    /**
     * Scroll distance in pixels over which the title bar fades; it stays 0 until the banner has
     * laid out, which is why the scroll listener is registered only afterwards.
     */
    private int scrollThreshold;
    private RelativeLayout backToTopView;

    private View notchView;

    @Override
    public void onScroll(CustomScrollView view, int x, int y, int oldX, int oldY) {
        // Three bands of y: at or above the top, the bar is opaque and the title empty. Within the
        // threshold, its alpha falls linearly. Beyond the threshold, the bar is clear, the title
        // is shown and the back-to-top button appears.
        if (y <= 0) {
            titleView.setText("");
            titleBar.setBackgroundColor(Color.argb(255, 69, 184, 238));
            notchView.setBackgroundColor(Color.argb(255, 69, 184, 238));
            backToTopView.setVisibility(View.GONE);
        } else if (y > 0 && y <= scrollThreshold) {
            // Example: with a 200 px threshold and y = 50, scale is 0.25 and alpha is 255 × 0.75 =
            // 191.25, cast to 191; at y = 200 alpha reaches 0. In this band the title text and the
            // back-to-top button keep whatever state they had.
            float scale = (float) y / scrollThreshold;
            float alpha = 255 * (1 - scale);
            titleBar.setBackgroundColor(Color.argb((int) alpha, 69, 184, 238));
            notchView.setBackgroundColor(Color.argb((int) alpha, 69, 184, 238));
        } else {
            titleBar.setBackgroundColor(Color.argb(0, 69, 184, 238));
            notchView.setBackgroundColor(Color.argb(0, 69, 184, 238));
            titleView.setText("来电留言");
            backToTopView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_open_up;
    }

    @Override
    public void initViews() {
        titleBar = findViewById(R.id.rltitle_openup);
        titleView = findViewById(R.id.tv_title_openup);
        agreeCheckBox = findViewById(R.id.cb_openop);
        submitButton = findViewById(R.id.bt_openup);
        agreementView = findViewById(R.id.agreement_openup);
        banner = findViewById(R.id.bannner_openup);
        picture1 = findViewById(R.id.openup1);
        picture2 = findViewById(R.id.openup2);
        picture3 = findViewById(R.id.openup3);
        picture4 = findViewById(R.id.openup4);
        scrollView = findViewById(R.id.scallview_openup);
        notchView = findViewById(R.id.liuhai_openup);
        backToTopView = findViewById(R.id.bt_totop_openUp);
        // The top spacer is shown only when the system property ro.miui.notch is 1, and the
        // property is read once here.
        int notch = SystemProperties.getInt("ro.miui.notch", 0);
        if (notch == 1) {
            notchView.setVisibility(View.VISIBLE);
        }else {
            notchView.setVisibility(View.GONE);
        }

        setupScrolling();

        MobclickAgent.onEvent(this, "android_Page");
    }

    private void setupScrolling() {

        banner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override

            public void onGlobalLayout() {

                // Removed at once, so the threshold is computed and the scroll listener is
                // attached only on the first layout pass.
                banner.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // 65 dp converted to pixels for this screen's density.
                scrollThreshold = DensityUtil.dp2px(OpenUpActivity.this, 65);
                scrollView.setOnScrollChangeListener(OpenUpActivity.this);

            }

        });

        backToTopView.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // Jumps to the top without animation.
                scrollView.scrollTo(0, 0);

            }

        });

    }
        /**
         * Every image target and listener here uses views found in initViews, so those fields must
         * already be set.
         */
        @Override
    public void initData() {
        agreementView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        Picasso.with(this).load(R.drawable.banner_first).into(banner);
        Picasso.with(this).load(R.drawable.openup1).into(picture1);
        Picasso.with(this).load(R.drawable.openup2).into(picture2);
        Picasso.with(this).load(R.drawable.pic_up).into(picture3);
        Picasso.with(this).load(R.drawable.pic_down).into(picture4);

        picture1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(OpenUpActivity.this, "android_Question");
                openActivity(HelpUsActivity.class);
            }
        });

        picture2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(OpenUpActivity.this, "android_Feedback");
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("where", 5);
                activity.startActivity(intent);
            }
        });
        // 点击进入
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the box is unchecked, the tap does nothing; only the button background set
                // by the checkbox listener shows the disabled state.
                if (agreed) {
                    MobclickAgent.onEvent(OpenUpActivity.this, "android_LogIN");
                    CallJs callJs = new CallJs(OpenUpActivity.this, OpenUpActivity.this);
                    callJs.startLouHua();
                }
            }
        });

        // titlebar 回退
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes every activity tracked by ActivityStack, not just this one.
                ActivityStack.finishAll();
            }
        });

        // 跳转用户协议
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(OpenUpActivity.this, "android_Userterms");
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("where", 1);
                activity.startActivity(intent);
            }
        });

        // checkbox设置
        agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreeCheckBox.isChecked()) {
                    agreed = true;
                    submitButton.setBackgroundResource(R.drawable.openup_shape_ok);
                } else {
                    agreed = false;
                    submitButton.setBackgroundResource(R.drawable.openup_shape_no);
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity, and finishAll then closes the rest
        // tracked by ActivityStack.
        super.onBackPressed();
        ActivityStack.finishAll();
    }
}
