/*
 * Lists one caller's stored voice messages and missed calls, plays a message when its bubble is
 * tapped, and lets rows be checked for deletion. The constructor loads the caller's records;
 * getView binds each record and sends bubble and checkbox clicks to onClick, which marks the
 * record read in the database, starts the row's icon animation and calls playVoice. One
 * MediaPlayer, animation drawable and holder are shared by all rows, so playback completion or
 * errors reset the player and redraw every row. selectedList mirrors each record's check flag and
 * drives the activity's delete action; release frees the player and sets the field to null.
 */
package com.norlalin.mimobile.noti.view.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlalin.mimobile.noti.CallFlags;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.exit.ProximityController;
import com.norlalin.mimobile.noti.exit.UserNameManager;
import com.norlalin.mimobile.noti.model.task.UserName;
import com.norlalin.mimobile.noti.model.task.UserNameDaoConfig;
import com.norlalin.mimobile.noti.utils.DensityUtil;
import com.norlalin.mimobile.noti.utils.CallTimeFormatter;
import com.norlalin.mimobile.noti.view.activity.DetialActivity;
import com.norlalin.mimobile.noti.view.voicetotext.VoiceToTextPopup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoiceMessageAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<UserName> userNames;
    private LayoutInflater inflater;
    private MediaPlayer mediaPlayer;
    private UserNameManager userNameManager;
    /**
     * Animation of the icon most recently bound or started; the completion and error handlers stop
     * whichever drawable it holds at that moment.
     */
    private AnimationDrawable voiceAnimation;
    private VoiceItemHolder holder;
    /**
     * Record started most recently; getView compares it by identity to keep the animation running
     * on the playing row after a redraw.
     */
    private UserName currentUserName;
    private VoiceToTextPopup voicePopup;
    /**
     * When true, getView shows each row's checkbox.
     */
    private boolean editMode;
    private DetialActivity activity;

    /**
     * Records whose check flag is set, kept in step with setCheck by onClick, selectAll and
     * deselectAll.
     */
    private List<UserName> selectedList = new ArrayList<>();
    private ProximityController proximityController;


    /**
     * Records are loaded once here and the adapter never reloads them; deleteSelected edits this
     * list directly.
     */
    public VoiceMessageAdapter(String caller, Context context, DetialActivity activity) {
        userNameManager = new UserNameManager();
        // Created up front so stopPlaying and release can query the player before any message has
        // played.
        mediaPlayer = new MediaPlayer();
        this.context = context;
        userNames = userNameManager.loadUserNamesByCaller(caller);
        this.inflater = LayoutInflater.from(context);
        proximityController = new ProximityController(context);
        this.activity = activity;
    }

    /**
     * 播放录音
     *
     * @param userName
     */
    private void playVoice(UserName userName) {
        // Rows rebind on the next layout pass, after start has run below, so getView restarts the
        // animation only on the row of currentUserName and shows the static icon everywhere else.
        notifyDataSetChanged();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        proximityController.updateRoute();
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Reset returns the player to idle so the next tap can set a new data source. The
                // shared holder field may be another row by now, so the rows are redrawn, which
                // resets the playing row's icon too.
                mediaPlayer.reset();
                notifyDataSetChanged();
                voiceAnimation.stop();
                holder.voiceIcon.setImageResource(R.drawable.play_voice);
                if (proximityController != null) {
                    proximityController.stop();
                }
            }
        });
        final MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                mediaPlayer.reset();
                notifyDataSetChanged();
                voiceAnimation.stop();
                holder.voiceIcon.setImageResource(R.drawable.play_voice);
                if (proximityController != null) {
                    proximityController.stop();
                }
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener.
                return true;
            }
        };
        mediaPlayer.setOnErrorListener(onError);

        try {
            if ("小米来电留言温馨提示".equals(userName.getCaller())) {
                com.umeng.analytics.MobclickAgent.onEvent(context, "voicePlay_0");
                mediaPlayer.setDataSource(context, Uri.parse(userName.getSavepath()));
            } else {
                com.umeng.analytics.MobclickAgent.onEvent(context, "voicePlay_2");
                mediaPlayer.setDataSource(context, Uri.parse("file:///" + userName.getSavepath()));
            }
            // prepare is synchronous, so start can follow directly; an IOException from
            // setDataSource or prepare goes through the same error handler, which resets the
            // player and icon, and playback is skipped.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            onError.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
            return;
        }
        mediaPlayer.start();
    }

    public UserName getUserNameAt(int i) {
        return userNames.get(i);
    }

    /**
     * Clears both the selection list and every record's check flag, and disables the activity's
     * delete action.
     */
    public void deselectAll() {
        selectedList.clear();
        activity.setDeleteEnabled(false);
        for (UserName un : userNames) {
            un.setCheck(false);
        }
        this.notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        this.notifyDataSetChanged();

    }

    /**
     * Clearing first means a record is held in selectedList only once, even if selectAll runs
     * twice.
     */
    public void selectAll() {
        selectedList.clear();
        activity.setDeleteEnabled(true);
        for (UserName un : userNames) {
            un.setCheck(true);
            selectedList.add(un);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Deletes the selected records from storage, then removes them from the shown list. Returns
     * true when no records remain: deleting 3 of 3 returns true, deleting 2 of 3 returns false.
     */
    public boolean deleteSelected() {
        if (selectedList != null) {
            userNameManager.deleteUserNames(selectedList);
            for (UserName un :
                    selectedList) {
                userNames.remove(un);
            }
            selectedList.clear();
        }
        this.notifyDataSetChanged();
        return userNames == null || userNames.size() == 0;
    }

    /**
     * Stops playback without resetting; the next tap calls reset before a new data source is set.
     */
    public void stopPlaying() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (proximityController != null) {
            proximityController.stop();
        }
    }

    /**
     * Resets only if still playing, then frees the player; the field is null afterwards.
     */
    public void release() {
        if (proximityController != null) {
            proximityController.stop();
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        System.gc();
    }

    @Override
    public int getCount() {
        return userNames.size();
    }

    @Override
    public Object getItem(int i) {
        return getUserNameAt(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift after deleteSelected removes records.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.detial_iteam, viewGroup, false);
            holder = new VoiceItemHolder(view);
            view.setTag(holder);
        } else {
            holder = (VoiceItemHolder) view.getTag();
        }

        final UserName userName = getUserNameAt(i);

        /**
         * 语音长度不同，设置录音外容器的长度
         */
        if (userName.getMsg_type() == 1) {
            holder.missedText.setVisibility(View.VISIBLE);
            holder.listenLayout.setVisibility(View.GONE);
        } else {
            holder.missedText.setVisibility(View.GONE);
            holder.listenLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = holder.voiceLayout.getLayoutParams();
            /**
             * 长语音最长设置到120dp
             */
            if (userName.getVoicePeroid() > 20) {
                params.width = DensityUtil.dpToPx(context, 120);
            } else {
                params.width = DensityUtil.dpToPx(context, userName.getVoicePeroid() * 4 + 40);
            }
            holder.voiceLayout.setLayoutParams(params);
            final View itemView = view;
            holder.voiceLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    voicePopup = new VoiceToTextPopup(context, activity);
                    // Re-reads the holder from this row so the popup anchors to the pressed row's
                    // bubble, not to whichever row was bound last.
                    holder = (VoiceItemHolder) itemView.getTag();
                    // The value passed is the bubble's width above its 40 base, using the same
                    // cap: 4 per unit of period, or 80 for periods over 20.
                    if (userName.getVoicePeroid() > 20) {
                        voicePopup.show(holder.voiceLayout, 80, userName.getUrl(), userName.getCaller());
                    } else {
                        voicePopup.show(holder.voiceLayout, userName.getVoicePeroid() * 4, userName.getUrl(), userName.getCaller());
                    }
                    voicePopup.setChangeClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            com.umeng.analytics.MobclickAgent.onEvent(context, "voiceSpeaker_2");
                            voicePopup.dismiss();
                            // Unlike a plain tap on the bubble, which sets useSpeaker to true,
                            // this path plays with it false; the remaining steps match the bubble
                            // branch of onClick.
                            CallFlags.useSpeaker = false;
                            /**
                             * 点击播放以后，小圆点变为隐藏
                             */
                            holder.unreadIcon.setVisibility(View.INVISIBLE);
                            userName.setRead(true);
                            try {
                                org.xutils.x.getDb(UserNameDaoConfig.getUserNameConfig()).update(userName, "read");
                            } catch (org.xutils.ex.DbException e) {
                                e.printStackTrace();
                            }
                            // 播放动画
                            voiceAnimation = (AnimationDrawable) holder.voiceIcon.getDrawable();
                            voiceAnimation.start();
                            currentUserName = userName;
                            // The player must return to idle before playVoice can set a new data
                            // source on it.
                            mediaPlayer.reset();

                            if (proximityController == null) {
                                proximityController = new ProximityController(context);
                                proximityController.start();
                            } else {
                                proximityController.start();
                            }
                            playVoice(userName);
                        }
                    });
                    return true;
                }
            });

        }
        // Each bind restores the static icon and points voiceAnimation at this row's drawable, so
        // a recycled row never keeps another row's running animation.
        holder.missedText.setText(R.string.missedcall);
        holder.voiceIcon.setImageResource(R.drawable.play_voice);
        voiceAnimation = (AnimationDrawable) holder.voiceIcon.getDrawable();

        if (userName.getRead()) {
            holder.unreadIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.unreadIcon.setVisibility(View.VISIBLE);
        }

        // A period of 7 displays as 7'.
        holder.durationText.setText(userName.getVoicePeroid() + "\'");
        holder.timeText.setText(CallTimeFormatter.formatCallTime(userName.getTime()));
        if (editMode == true) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        // The checked state comes from the record, so a recycled checkbox shows this row's state;
        // the tag lets onClick find the record.
        holder.checkBox.setChecked(userName.isCheck());
        holder.checkBox.setTag(userName);
        holder.checkBox.setOnClickListener(this);
        // 如果是当前正在播放项则继续播放动画
        if (currentUserName == userName && mediaPlayer.isPlaying()) {
            voiceAnimation.start();
        }

        holder.voiceIcon.setTag(userName);
        // Bubble and checkbox both go to onClick, which tells them apart by view id and reads the
        // record from the tag.
        holder.voiceLayout.setTag(userName);
        holder.voiceLayout.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // 开始播放语音
        final UserName userName = (UserName) view.getTag();
        // Bubble tap: marks the record read, starts its animation and plays it.
        if (R.id.paopao_detial_iteam == view.getId()) {
            CallFlags.useSpeaker = true;
            /**
             * 点击播放以后，小圆点变为隐藏
             */
            // The tapped bubble's row, two levels up, holds its own holder; the field may be
            // another row's.
            holder = (VoiceItemHolder) ((View) view.getParent().getParent()).getTag();
            holder.unreadIcon.setVisibility(View.INVISIBLE);
            userName.setRead(true);
            try {
                org.xutils.x.getDb(UserNameDaoConfig.getUserNameConfig()).update(userName, "read");
            } catch (org.xutils.ex.DbException e) {
                e.printStackTrace();
            }

            // 播放动画
            voiceAnimation = (AnimationDrawable) holder.voiceIcon.getDrawable();
            voiceAnimation.start();
            currentUserName = userName;
            mediaPlayer.reset();

            // Recreated if missing, then started for this playback; the completion and error
            // handlers stop it.
            if (proximityController == null) {
                proximityController = new ProximityController(context);
                proximityController.start();
            } else {
                proximityController.start();
            }
            playVoice(userName);
        }
        // Checkbox tap: keeps selectedList in step with the record's flag; the delete action is
        // enabled only while at least one record is selected.
        if (R.id.cb_all_detial == view.getId()) {
            CheckBox cb = (CheckBox) view;
            userName.setCheck(cb.isChecked());
            if (cb.isChecked()) {
                selectedList.add(userName);
            } else {
                selectedList.remove(userName);
            }
            if (selectedList.size() != 0) {
                activity.setDeleteEnabled(true);
            } else {
                activity.setDeleteEnabled(false);
            }
        }
    }

    /**
     * Caches a row's views, looked up once when the row is inflated, so each rebind only sets
     * values on them.
     */
    protected class VoiceItemHolder {
        private TextView missedText;
        private RelativeLayout listenLayout;
        private RelativeLayout voiceLayout;
        private TextView durationText;
        private ImageView unreadIcon;
        private TextView timeText;
        private CheckBox checkBox;
        private ImageView voiceIcon;

        public VoiceItemHolder(View view) {
            missedText = (TextView) view.findViewById(R.id.tv_weijie_detial_iteam);
            listenLayout = (RelativeLayout) view.findViewById(R.id.lisen_detial_iteam);
            voiceLayout = (RelativeLayout) view.findViewById(R.id.paopao_detial_iteam);
            durationText = (TextView) view.findViewById(R.id.totaltime_detial_iteam);
            unreadIcon = (ImageView) view.findViewById(R.id.imgv_unread_detial_iteam);
            timeText = (TextView) view.findViewById(R.id.time_detial_iteam);
            checkBox = (CheckBox) view.findViewById(R.id.cb_all_detial);
            voiceIcon = (ImageView) view.findViewById(R.id.voice_detial_iteam);
        }
    }


}
