/*
 * Backs a list of call records in which each record is shown either as a plain entry or as a voice
 * message, and wires the actions on each row to playback, dialing, detail screens and
 * multi-select. getView picks the row type from the record's msg_type, reuses or creates the
 * matching holder, re-registers the listeners on the shared SIM-change dialog, then hands off to
 * the bind method for that type. Playback goes through one shared MediaPlayer and one
 * ProximityController, so every new play resets the player first, and completion or error resets
 * it and stops the controller. Selection is kept both in each record's check flag and in
 * selectedNames, and the hosting activity's delete mode is switched to match whether anything is
 * selected.
 */
package com.norlalin.mimobile.noti.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.norlalin.mimobile.noti.CallFlags;
import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.exit.ProximityController;
import com.norlalin.mimobile.noti.exit.UserNameManager;
import com.norlalin.mimobile.noti.model.sp.ImsiSp;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.task.UserName;
import com.norlalin.mimobile.noti.model.task.UserNameDaoConfig;
import com.norlalin.mimobile.noti.utils.CallTimeFormatter;
import com.norlalin.mimobile.noti.utils.ContactNameUtils;
import com.norlalin.mimobile.noti.utils.DensityUtil;
import com.norlalin.mimobile.noti.view.activity.DetialActivity;
import com.norlalin.mimobile.noti.view.activity.MostActivity;
import com.norlalin.mimobile.noti.view.dialog.ImsiDialog;
import com.norlalin.mimobile.noti.view.voicetotext.VoiceToTextPopup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 来电记录数据适配器
 */
public class CallRecordAdapter extends BaseAdapter implements OnClickListener{
	//加载的view
	private LayoutInflater inflater;
	private Context context;
	private Intent callIntent;
	private VoiceToTextPopup voicePopup;
	private ProximityController proximityController;
	/**
	 * One player shared by every row; it is reset before each play, and release sets it to null,
	 * after which playVoice creates a new one.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Shown instead of dialing when the stored IMSI differs from the current one; it is built once
	 * and shared by all rows.
	 */
	private ImsiDialog simChangeDialog;
	/**
	 * The current IMSI passed in by the activity, compared with the one stored in ImsiSp before
	 * any callback.
	 */
	private String imsi;
	/**
	 * Caller of the row clicked most recently; the dialog's confirm button dials this number, not
	 * the row that last registered the listeners.
	 */
	private String pendingPhone;
	/**
	 * Mirrors the dialog's checkbox; when true, confirming stores the current IMSI so later
	 * callbacks dial without the dialog.
	 */
	private boolean keepImsi;
	private MostActivity activity;
	/**
	 * Record whose voice was last started; bindMessageItem restarts the animation on the row bound
	 * to this record while the player is still playing.
	 */
	private UserName currentUser;
	/**
	 * Last animation drawable fetched from a voice icon; the completion and error handlers stop
	 * whichever drawable is held here.
	 */
	private AnimationDrawable voiceAnimation;
	
	/**
	 * Set in getView only for the row being bound, and null otherwise, so it is valid only during
	 * that call.
	 */
	public MessageViewHolder messageHolder;
	
	public NameViewHolder nameHolder;
	
	/**
	 * Backing list; reload replaces it and deleteSelected removes from it.
	 */
	public List<UserName> names;
	
	private UserNameManager recordManager = new UserNameManager();
	
	private boolean cb_isChecked;


	/**
	 * Records currently ticked, kept in step with each record's check flag.
	 */
	public List<UserName> selectedNames = new ArrayList<UserName>();

	/**
	 * When true, rows show the checkbox in place of the detail button.
	 */
	private boolean editMode; 
	
	/**
	 * Creates the player, the dialog, the popup and the proximity controller up front; the dialog
	 * is widened to the screen before it is ever shown.
	 */
	public CallRecordAdapter(MostActivity activity,Context context,List<UserName> names,String imsi) {
		super();
		mediaPlayer = new MediaPlayer();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.names = names;
		this.imsi = imsi;
		this.simChangeDialog = new ImsiDialog(context);
		this.activity = activity;
		setupDialogWindow(activity);
		proximityController = new ProximityController(context);
		voicePopup = new VoiceToTextPopup(context,activity);
	}
	
	/**
	 * Anchors the SIM-change dialog to the bottom and stretches it to the full display width; the
	 * attributes are read, edited and written back because the new width only takes effect through
	 * setAttributes.
	 */
	private void setupDialogWindow(Activity activity){
		simChangeDialog.getWindow().setGravity(Gravity.BOTTOM);
		// 获取屏幕宽度
		Display display = activity.getWindowManager().getDefaultDisplay();
		android.view.WindowManager.LayoutParams lp = simChangeDialog.getWindow().getAttributes();
		// 获取对话框当前的参数值
		lp.width = display.getWidth(); // 设置宽度
		simChangeDialog.getWindow().setAttributes(lp);
	}

	/**
	 * Passes the caller under "phonenumber" and the province under "city" to the detail screen.
	 */
	private void openDetail(UserName name) {
		Intent intent = new Intent(context, DetialActivity.class);
		intent.putExtra("phonenumber", name.getCaller());
		intent.putExtra("city", name.getProvice());
		context.startActivity(intent);
	}	
	
	public UserName getNameAt(int position) {
		return names.get(position);
}
	
	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * msg_type 1 gives type 0, the plain name layout; any other value gives type 1, the voice
	 * message layout. The result must stay below getViewTypeCount's 2.
	 */
	@Override
	public int getItemViewType(int position) {
		int viewType = 0;
		if (names.get(position).getMsg_type() == 1) {
			viewType = 0;
		} else {
			viewType = 1;
		}
		return viewType;
	}

	@Override
	public Object getItem(int position) {
		return getNameAt(position);
	}
	
	/**
	 * Replaces the list with a fresh load and clears the selection and the activity's static
	 * delete flag; it does not call notifyDataSetChanged, so the caller has to refresh the list.
	 */
	public void reload() {
		names = recordManager.loadUserNames();
		selectedNames.clear();
		MostActivity.deleteMode = false;

	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Both holders are cleared so the bind step only sees the holder for this position's type.
		messageHolder = null;
		nameHolder = null;
		int viewType = getItemViewType(position);
		if (null==convertView) {
			switch (viewType) {
			case 0:
				convertView = inflater.inflate(R.layout.name_iteam, null);
				nameHolder = new NameViewHolder(convertView);
				convertView.setTag(nameHolder);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.message_iteam, null);
				messageHolder = new MessageViewHolder(convertView);
				convertView.setTag(messageHolder);
				break;
			default:
				break;
			}
		} else {
			// A recycled view is only handed back for the same type, because getItemViewType and
			// getViewTypeCount agree, so the tag cast matches the layout.
			switch (viewType) {
			case 0:
				nameHolder = (NameViewHolder) convertView.getTag();
				break;
			case 1:
				messageHolder = (MessageViewHolder) convertView.getTag();
				break;
			default:
				break;
			}
		}

		final UserName name = getNameAt(position);
		// These listeners are set on every getView and read the pendingPhone and keepImsi fields,
		// so confirming always dials the row whose call button was clicked last.
		simChangeDialog.setCallListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				com.umeng.analytics.MobclickAgent.onEvent(context, "simChangeTrue");
				// The current IMSI becomes the stored one only when the checkbox was ticked;
				// otherwise the dialog appears again on the next call.
				if(keepImsi == true && imsi != null){
					ImsiSp.saveImsi(imsi);
				}
				callNumber(pendingPhone);
				simChangeDialog.dismiss();
			}
		});
		simChangeDialog.setCancelListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				com.umeng.analytics.MobclickAgent.onEvent(context, "simChangeFalse");
				simChangeDialog.dismiss();
			}
		});
		simChangeDialog.setCheckBoxListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				keepImsi = ((CheckBox) v).isChecked();
			}
		});
		// The message names the number stored in NumSp, the one the SIM change replaced.
		simChangeDialog.setMessage("请注意原卡槽号码"+NumSp.getNum()+"已更换，将使用当前号码回拨");

		
		switch (viewType) {
		case 0:
			bindNameItem(nameHolder, name);
			break;
		case 1:
			bindMessageItem(messageHolder, name);
			break;
		default:
			break;
		}

		return convertView;
	}	
	
	//录音设置监听
	public void bindMessageItem(final MessageViewHolder holder, final UserName name) {
		//判断多选按钮时候被选择
		if (editMode) {
			// Edit mode swaps the detail button for the checkbox on this row.
			messageHolder.detailView.setVisibility(View.GONE);
			messageHolder.selectBox.setVisibility(View.VISIBLE);
		} else {
			messageHolder.detailView.setVisibility(View.VISIBLE);
			messageHolder.selectBox.setVisibility(View.GONE);
		}
		//设置来电名称
		if("小米来电留言温馨提示".equals(name.getCaller())){
			holder.nameView.setText(name.getCaller());
		}else {
			// A caller made only of digits is looked up in the contacts; any other text is shown
			// as it is.
			if(isDigitsOnly(name.getCaller())){
				holder.nameView.setText(ContactNameUtils.getContactName(name.getCaller(),context));
		     } else{
		    	 holder.nameView.setText(name.getCaller());
		     }
		}
		
		holder.timeView.setText(CallTimeFormatter.formatCallTime(name.getTime()));
		holder.durationView.setText(name.getVoicePeroid() + "'");
		holder.selectBox.setTag(name);
			
		//设置动态长度
		RelativeLayout.LayoutParams lp = (LayoutParams) holder.paopaoLayout.getLayoutParams();
		// The bubble width grows by 4 dp for each unit of voice length, starting from 40 dp, so 5
		// gives 60 dp and 20 gives 120 dp; above 20 it stays capped at 120 dp, which is where the
		// formula ends.
		if (name.getVoicePeroid() > 20) {
			lp.width = DensityUtil.dip2px(context, 120);
		} else {
			lp.width = DensityUtil.dip2px(context, name.getVoicePeroid() * 4 + 40);
		}
		holder.paopaoLayout.setLayoutParams(lp);
		
		holder.selectBox.setChecked(name.isCheck());
		holder.selectBox.setOnClickListener(this);
		holder.voiceView.setImageResource(R.drawable.play_voice);

		// The play_voice image is set again first, so a recycled row starts from the idle frame
		// and the drawable fetched here is this row's animation.
		voiceAnimation = (AnimationDrawable) holder.voiceView.getDrawable();		
		
		//设置已读未读
		if (name.getRead()) {
			holder.unreadView.setVisibility(View.INVISIBLE);
		}else {
			holder.unreadView.setVisibility(View.VISIBLE);
		}

		// A single tap plays through the speaker. It marks the record read in memory, writes only
		// its read column through xUtils, and resets the shared player before playVoice.
		holder.paopaoLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//设置是否使用扬声器播放,单点开关使用扬声器播放录音
				CallFlags.useSpeaker = true;
				//开始语音的播放动画
				voiceAnimation = (AnimationDrawable) holder.voiceView
						.getDrawable();
				voiceAnimation.start();
				holder.unreadView.setVisibility(View.INVISIBLE);
				//设置已读状态
				name.setRead(true);
				// 更新该条已读未读状态
				try {
					org.xutils.x.getDb(UserNameDaoConfig.getUserNameConfig()).update(name,
							"read");
				} catch (org.xutils.ex.DbException e) {
					e.printStackTrace();
				}

				// The voice icon's tag was set to this row's record during binding, so currentUser
				// becomes the record being played.
				currentUser = (UserName) holder.voiceView.getTag();
				mediaPlayer.reset();
				
				// The controller is created if it is absent, and it is started before playVoice,
				// which then asks it to update the audio route.
				if(proximityController == null){
					//建立事件监听
					proximityController = new ProximityController(
							CallRecordAdapter.this.context);
					//开启监听
					proximityController.start();
				}else {
					proximityController.start();
				}
				//播放
				playVoice(name, holder);
			}
		});
		
		holder.paopaoLayout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The popup width uses the same rule as the bubble: length times 4, capped at 80
				// above a length of 20.
				if (name.getVoicePeroid() > 20) {
					voicePopup.show(holder.paopaoLayout, 80, name.getUrl(),name.getCaller());
				} else {
					voicePopup.show(holder.paopaoLayout, name.getVoicePeroid() * 4, name.getUrl(),name.getCaller());
				}
				// The popup's switch option replays the voice with the speaker flag off and
				// otherwise repeats the single-tap steps; it does nothing while CallFlags.ringing
				// is set.
				voicePopup.setChangeClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						com.umeng.analytics.MobclickAgent.onEvent(context, "voiceSpeaker_1");
						//判断系统是不是正在来电，是直接跳出方法return;
						if (CallFlags.ringing) {
							return;
						}
						//关闭弹窗
						voicePopup.dismiss();
						
						
						//设置是否使用扬声器播放
						CallFlags.useSpeaker = false;
						//开始语音的播放动画
						voiceAnimation = (AnimationDrawable) holder.voiceView
								.getDrawable();
						voiceAnimation.start();
						holder.unreadView.setVisibility(View.INVISIBLE);
						//设置已读状态
						name.setRead(true);
						// 更新该条已读未读状态
						try {
							org.xutils.x.getDb(UserNameDaoConfig.getUserNameConfig()).update(name,
									"read");
						} catch (org.xutils.ex.DbException e) {
							e.printStackTrace();
						}

						currentUser = (UserName) holder.voiceView.getTag();
						mediaPlayer.reset();
						
						if(proximityController == null){
							//建立事件监听
							proximityController = new ProximityController(
									CallRecordAdapter.this.context);
							//开启监听
							proximityController.start();
						}else {
							proximityController.start();
						}
						//播放
						playVoice(name, holder);					
					}
				});
				// Returning true consumes the long press, so the single-tap listener does not fire
				// as well.
				return true;
			}
		});


		// playVoice asks the list to rebind, so the row holding the playing record picks its
		// animation back up here.
		if (currentUser == name && mediaPlayer.isPlaying()) {
			voiceAnimation.start();
		} 
		
		//给语音图标设置对应的记录
		holder.voiceView.setTag(name);		
		//设置详情按钮
		holder.detailView.setTag(name);
		holder.detailView.setOnClickListener(this);

		//判断是否显示回拨按钮
		if("小米来电留言温馨提示".equals(name.getCaller())){
			// The fixed notice caller and non-digit callers get no call button, matching
			// callNumber, which dials only all-digit numbers.
			holder.callView.setVisibility(View.INVISIBLE);
		}else {
			if(isDigitsOnly(name.getCaller())){
				holder.callView.setVisibility(View.VISIBLE);	
		     } else{
		    	 holder.callView.setVisibility(View.INVISIBLE);
		     }
		}
		
		//设置城市信息
		holder.cityView.setText(name.getProvice());
		// Both the call button and the detail button carry the record as their tag, which onClick
		// reads back.
		holder.callView.setTag(name);
		holder.callView.setOnClickListener(this);
		
	}
	
	/**
	 * Caches this layout's child views so recycled rows skip the findViewById lookups.
	 */
	protected class MessageViewHolder {
		private TextView nameView;
		private TextView cityView;
		private TextView timeView;
		private RelativeLayout paopaoLayout;
		private TextView durationView;
		private ImageView unreadView;
		private ImageView detailView;
		private CheckBox selectBox;
		private ImageView voiceView;
		private ImageView callView;

		public MessageViewHolder(View convertView) {
			nameView = (TextView) convertView.findViewById(R.id.name_message);
			cityView = (TextView) convertView.findViewById(R.id.city_message);
			timeView = (TextView) convertView.findViewById(R.id.time_message);
			paopaoLayout = (RelativeLayout) convertView.findViewById(R.id.paopao_message_iteam);
			durationView = (TextView) convertView.findViewById(R.id.totaltime_message_iteam);
			unreadView = (ImageView) convertView.findViewById(R.id.imgv_unread_message_iteam);
			detailView = (ImageView) convertView.findViewById(R.id.detial_message);
			selectBox = (CheckBox) convertView.findViewById(R.id.cb_all_message);
			voiceView = (ImageView) convertView.findViewById(R.id.voice_message);
			callView = (ImageView) convertView.findViewById(R.id.call_message);
		}
	}

	/**
	 * Unlike the voice row, the name is always resolved through the contacts, whatever the caller
	 * text is.
	 */
	public void bindNameItem(final NameViewHolder holder, final UserName name) {
		//设置来电名称
		holder.nameView.setText(ContactNameUtils.getContactName(name.getCaller(), context));
		holder.timeView.setText(CallTimeFormatter.formatCallTime(name.getTime()));
		holder.selectBox.setChecked(name.isCheck());
		holder.selectBox.setTag(name);
		holder.selectBox.setOnClickListener(this);
		holder.detailView.setTag(name);
		holder.detailView.setOnClickListener(this);
		//判断是否显示回拨按钮
		if("小米来电留言温馨提示".equals(name.getCaller())){
			holder.callView.setVisibility(View.INVISIBLE);
		}else {
			if(isDigitsOnly(name.getCaller())){
				holder.callView.setVisibility(View.VISIBLE);
		     } else{
		    	  holder.callView.setVisibility(View.INVISIBLE);
		     }

		}
		//设置城市信息
		holder.cityView.setText(name.getProvice());
		holder.callView.setTag(name);
		holder.callView.setOnClickListener(this);

		// Edit mode shows the checkbox and hides the detail button, as on voice rows.
		if (editMode) {
			nameHolder.detailView.setVisibility(View.GONE);
			nameHolder.selectBox.setVisibility(View.VISIBLE);
		} else {
			nameHolder.detailView.setVisibility(View.VISIBLE);
			nameHolder.selectBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the child views of the plain name layout.
	 */
	protected class NameViewHolder {
		private TextView nameView;
		private TextView cityView;
		private TextView timeView;
		private ImageView detailView;
		private CheckBox selectBox;
		private ImageView callView;

		public NameViewHolder(View convertView) {
			nameView = (TextView) convertView.findViewById(R.id.name_name_iteam);
			cityView = (TextView) convertView.findViewById(R.id.city_name_iteam);
			timeView = (TextView) convertView.findViewById(R.id.time_name_iteam);
			detailView = (ImageView) convertView.findViewById(R.id.detail_name_iteam);
			selectBox = (CheckBox) convertView.findViewById(R.id.cb_all_name);
			callView = (ImageView) convertView.findViewById(R.id.call_name);
		}
	}
	
	//拨打电话的方法
	public void callNumber(String phoneNum) {
		// Dials directly with ACTION_CALL only for an all-digit number; the fixed notice caller
		// and any other text do nothing.
		if("小米来电留言温馨提示".equals(phoneNum)){
			
		}else {
			if (isDigitsOnly(phoneNum)) {
				callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ phoneNum));
				context.startActivity(callIntent);
			}
		}
	}
	
	//播放声音的方法
	private void playVoice(final UserName name,final MessageViewHolder holder){
		// Requests a rebind first, so the row of the record being played restarts its animation
		// through the currentUser check.
		notifyDataSetChanged();
		// Recreates the player if release has already cleared it.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		mediaPlayer.setLooping(false);

		// The route is updated after the caller has set CallFlags.useSpeaker and before prepare.
		proximityController.updateRoute();
		
		// On completion the player is reset, the icon returns to its idle image and the proximity
		// controller is stopped.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mediaPlayer.reset();
				voiceAnimation.stop();
				holder.voiceView.setImageResource(R.drawable.play_voice);
				if(proximityController != null){
					proximityController.stop();
				}

			}
		});
		
		
		// The handler is kept in a local so the IOException path below can run the same cleanup;
		// returning true tells MediaPlayer the error is handled, so onCompletion is not called as
		// well.
		final OnErrorListener onError = new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mediaPlayer.reset();
				voiceAnimation.stop();
				holder.voiceView.setImageResource(R.drawable.play_voice);
				if(proximityController != null){
					proximityController.stop();
				}
				return true;
			}
		};
		mediaPlayer.setOnErrorListener(onError);

		try {

			if("小米来电留言温馨提示".equals(name.getCaller())){
				com.umeng.analytics.MobclickAgent.onEvent(context, "voicePlay_0");
				mediaPlayer.setDataSource(context, Uri.parse(name.getSavepath()));
			}else{
				
				if("来电留言小贴士".equals(name.getCaller())){
					com.umeng.analytics.MobclickAgent.onEvent(context, "voicePlay_3");
				}else if("历史上的今天".equals(name.getCaller())){
					com.umeng.analytics.MobclickAgent.onEvent(context, "voicePlay_10");
				}else if("每日听我叨一叨".equals(name.getCaller())){
					com.umeng.analytics.MobclickAgent.onEvent(context, "voicePlay_9");
				}else {
					com.umeng.analytics.MobclickAgent.onEvent(context, "voicePlay_1");	
				}
				
				mediaPlayer.setDataSource(context, Uri.parse("file:///"+name.getSavepath())); 
			}
			// If prepare fails, the player is handled as on a playback error and not started.
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			onError.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
			return;
		}

		mediaPlayer.start();
				
		
	}
		//停止播放声音的方法
	public void stopVoice() {
			// Stops the player only if it is playing, and stops the controller in either case; the
			// player is not reset here, so the next play resets it first.
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			if(proximityController != null){
				proximityController.stop();
			}
		}

	/**
	 * Rebinds every row, so the checkbox or the detail button is swapped at once.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		this.notifyDataSetChanged();
	}
	

	//判断是否全为数字
	public boolean isDigitsOnly(String str) {
		// Scans from the end and returns false at the first non-digit. An empty string returns
		// true, and Character.isDigit also accepts non-ASCII digits.
		int len = str.length();
		while (--len >= 0) {
			if (!Character.isDigit(str.charAt(len))) {
				return false;
			}
		}
		return true;
	}
	//释放播放器资源
	public void release(){
		// Stops the proximity controller, resets the player if it is playing, then releases it and
		// sets the field to null.
		if(proximityController != null){
			proximityController.stop();
		}

		if (mediaPlayer.isPlaying()) {
			mediaPlayer.reset();
		}
		
		mediaPlayer.release();
		mediaPlayer = null;
		System.gc();
	}
	
	/**
	 * Clears the selection list, every record's check flag and the activity's delete mode
	 * together.
	 */
	public void deselectAll() {
		this.selectedNames.clear();
		this.activity.setDeleteMode(false);
		for (UserName name : names) {
			name.setCheck(false);
		}
		this.notifyDataSetChanged();
	}

	public void selectAll() {
		// Clearing first keeps repeated calls from adding a record twice.
		this.selectedNames.clear();
		this.activity.setDeleteMode(true);
		for (UserName name : names) {
			name.setCheck(true);
			selectedNames.add(name);
		}
		this.notifyDataSetChanged();
	}
	
	public void deleteSelected() {
		if (selectedNames != null) {
			// Deletes from storage through the manager, then removes each record from the
			// in-memory list with List.remove, which matches by equals.
			recordManager.deleteUserNames(selectedNames);
			for (UserName name : selectedNames) {
				names.remove(name);
			}
			selectedNames.clear();
		}
		this.notifyDataSetChanged();
	}	
	
	//按键点击监听的方法
	@Override
	public void onClick(View v) {
		// Every view registered with this listener carries its record as its tag; pendingPhone is
		// updated on any click, checkbox clicks included.
		UserName name = (UserName) v.getTag();
		pendingPhone = name.getCaller();
		if (R.id.call_name == v.getId()) {
			// Dials at once when the stored IMSI equals the current one; otherwise the dialog asks
			// first and dials pendingPhone on confirm.
			if (ImsiSp.getImsi().equals(imsi)){
				callNumber(pendingPhone);
			}else {
				simChangeDialog.show();
			}
		}
		
		if(R.id.call_message == v.getId()){
			com.umeng.analytics.MobclickAgent.onEvent(context, "itemRecall_1");
			if (ImsiSp.getImsi().equals(imsi)){
				callNumber(pendingPhone);
			}else {
				simChangeDialog.show();
			}
		}
		
		if (R.id.detail_name_iteam == v.getId()) {
			com.umeng.analytics.MobclickAgent.onEvent(context,"itemDetails");
			openDetail(name);
		}		
		if (R.id.detial_message == v.getId()) {
			com.umeng.analytics.MobclickAgent.onEvent(context, "itemDetails");
			openDetail(name);
		}
		
		if(R.id.cb_all_name == v.getId()){
			// The record's flag and the selection list change together, and delete mode is on
			// exactly while the list is non-empty.
			cb_isChecked = ((CheckBox)v).isChecked();
			if (cb_isChecked) {
				selectedNames.add(name);
			} else {
				selectedNames.remove(name);
			}
			name.setCheck(cb_isChecked);
			if (selectedNames.size() != 0) {
				activity.setDeleteMode(true);
			} else {
				activity.setDeleteMode(false);
			}
		}
		
		if (R.id.cb_all_message == v.getId()) {
			cb_isChecked = ((CheckBox) v).isChecked();
			if (cb_isChecked) {
				selectedNames.add(name);
			} else {
				selectedNames.remove(name);
			}
			name.setCheck(cb_isChecked);
			if (selectedNames.size() != 0) {
				activity.setDeleteMode(true);
			} else {
				activity.setDeleteMode(false);
			}
		}
	}	

	@Override
	public int getViewTypeCount() {
		// Two layouts, matching the types 0 and 1 returned by getItemViewType.
		return 2;
	}

}
