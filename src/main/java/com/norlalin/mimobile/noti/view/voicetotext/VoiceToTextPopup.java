/*
 * Builds its two-item row in code, with item() styling both labels alike. show() records the voice
 * file's URL and places the popup above the anchor; tapping the convert item dismisses the popup,
 * sends that URL to the back end and shows the reply or failure as a toast. The other item's
 * action comes only from setChangeClickListener.
 */
package com.norlalin.mimobile.noti.view.voicetotext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.norlalin.mimobile.noti.base.ServiceCreator;
import com.norlalin.mimobile.noti.model.entity.VoiceConvertWordsEntity;
import com.norlalin.mimobile.noti.net.VoiceConvertApi;
import com.norlalin.mimobile.noti.utils.DensityUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Popup over a voice bubble: "听筒播放" plays on the earpiece (the caller sets its action), "转文字"
 * asks the back end to convert the voice file to words.
 */
public class VoiceToTextPopup extends PopupWindow {

    private final Context context;
    private final TextView changeView;
    /**
     * Set by each show() and read by convert(), so converting uses the URL of the bubble the popup
     * was last shown for; null before the first show.
     */
    private String url;

    public VoiceToTextPopup(Context context, Activity activity) {
        super(context);
        this.context = context;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setBackgroundColor(0xee333333);
        changeView = item("听筒播放");
        TextView toTextView = item("转文字");
        toTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first closes the popup at once; the request still runs and its toast
                // uses the stored context.
                dismiss();
                convert();
            }
        });
        content.addView(changeView);
        content.addView(toTextView);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable, even a transparent one, is what lets older PopupWindow versions
        // close on outside touches and Back.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        // Focusable so Back and outside touches go to the popup rather than the screen below.
        setFocusable(true);
    }

    private TextView item(String text) {
        TextView view = new TextView(context);
        int pad = DensityUtil.dip2px(context, 10);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setText(text);
        return view;
    }

    public void setChangeClickListener(View.OnClickListener listener) {
        changeView.setOnClickListener(listener);
    }

    /**
     * Shows the popup above the anchor, shifted right by half the bubble's voice width.
     */
    public void show(View anchor, int widthDp, String url, String caller) {
        this.url = url;
        View content = getContentView();
        // The content has not been laid out yet, so it is measured here for its height;
        // UNSPECIFIED lets it take its natural size.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // showAsDropDown places the popup below the anchor, so a y offset of minus both heights
        // puts it just above: a 120 px anchor and 90 px popup give -210. The x offset is half the
        // voice width in pixels: 100 dp at density 2 gives 100.
        showAsDropDown(anchor, DensityUtil.dip2px(context, widthDp) / 2,
                -(anchor.getHeight() + content.getMeasuredHeight()));
    }

    private void convert() {
        ServiceCreator.createService("https://service.example/", VoiceConvertApi.class)
                .convertVoiceToWords(url)
                .enqueue(new Callback<VoiceConvertWordsEntity>() {
                    @Override
                    public void onResponse(Call<VoiceConvertWordsEntity> call, Response<VoiceConvertWordsEntity> response) {
                        VoiceConvertWordsEntity body = response.body();
                        // Only resCode "0000" counts as converted; a missing body, as Retrofit
                        // gives for a non-2xx status, or any other code shows the failure text.
                        boolean converted = body != null && "0000".equals(body.getResCode());
                        // This runs on the main thread because ServiceCreator posts callbacks to
                        // the main looper, which Toast needs.
                        Toast.makeText(context, converted ? body.getWords() : "转文字失败", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Call<VoiceConvertWordsEntity> call, Throwable t) {
                        // Retrofit calls this for network errors and unreadable replies, shown as
                        // a short retry message.
                        Toast.makeText(context, "网络访问出错，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
