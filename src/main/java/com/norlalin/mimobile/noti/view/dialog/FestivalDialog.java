/*
 * A themed dialog showing an image and a close button. Tapping the image logs an analytics event,
 * dismisses the dialog and opens MainActivity with a "where" extra of 3. Tapping close logs a
 * different event and only dismisses.
 */
package com.norlalin.mimobile.noti.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.view.activity.MainActivity;

public class FestivalDialog extends Dialog{
    /**
     * The constructor's context is kept so the click listeners can log events and start
     * MainActivity.
     */
    private Context context;
    private ImageView festivalImage,closeImage;

    public FestivalDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context=context;
        initView();
    }

    private void initView() {
        View view= LayoutInflater.from(getContext()).inflate(R.layout.shengdan_dialog,null);
        festivalImage=(ImageView) view.findViewById(R.id.imgv_shengdan);
        closeImage=(ImageView) view.findViewById(R.id.imgvcancel_shengdan);

        festivalImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent through Umeng MobclickAgent before dismissing, so the tap is
                // recorded whichever action follows.
                MobclickAgent.onEvent(context,"festivalMaskTrue");
                dismiss();
                Intent intent=new Intent(context, MainActivity.class);
                intent.putExtra("where",3);
                context.startActivity(intent);
            }
        });
        // The close path sends its own event name, so the two choices can be told apart in
        // analytics.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context,"festivalMaskFalse");
                dismiss();
            }
        });
        super.setContentView(view);
    }
}
