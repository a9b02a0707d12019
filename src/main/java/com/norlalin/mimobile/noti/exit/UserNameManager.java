/*
 * Stores and queries UserName rows through an xUtils database, with every query limited to the
 * current account id from XiaomiAccount and the number from NumSp. The load methods return rows
 * not marked as downloaded, newest first. saveRecords turns fetched entities into rows and moves
 * the list time mark forward. Both delete methods remove voice files from disk before deleting the
 * rows.
 */
package com.norlalin.mimobile.noti.exit;

import com.norlalin.mimobile.noti.account.XiaomiAccount;
import com.norlalin.mimobile.noti.model.entity.ListEntity;
import com.norlalin.mimobile.noti.model.sp.LinerLineSp;
import com.norlalin.mimobile.noti.model.sp.NumSp;
import com.norlalin.mimobile.noti.model.task.UserName;
import com.norlalin.mimobile.noti.model.task.UserNameDaoConfig;
import com.norlalin.mimobile.noti.utils.VoiceDirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserNameManager {
	/**
	 * These hold the last query result; each load call replaces the list instead of appending to
	 * it.
	 */
	private List<UserName> userRecords = new ArrayList<>();
	private List<UserName> callerRecords = new ArrayList<>();
	private org.xutils.DbManager.DaoConfig daoConfig = UserNameDaoConfig.getUserNameConfig();

	/**
	 * 加载当前账号、当前号码下未下载的记录，按时间倒序
	 */
	public List<UserName> loadUserNames() {
		// On DbException an empty list is returned; findAll may also return null when nothing
		// matches.
		try {
			// Rows with isDownload equal to 1, which saveRecords sets for type-2 records, are left
			// out; orderBy with true sorts by time, newest first. getUserIdBlocking may query
			// AccountManager when no id is cached.
			userRecords = org.xutils.x.getDb(daoConfig).
					selector(UserName.class).
					where("miId", "=", XiaomiAccount.getInstance().getUserIdBlocking()).
					and("called", "=", NumSp.getNum()).
					and("isDownload", "<>", 1).
					orderBy("time", true).findAll();
		} catch (org.xutils.ex.DbException e) {
			e.printStackTrace();
			userRecords = new ArrayList<>();
		}
		return userRecords;
	}
	//加载联系人内容
	/**
	 *
	 * @param caller ：联系人
	 */
	public List<UserName> loadUserNamesByCaller(String caller) {
		try {
			callerRecords = org.xutils.x.getDb(daoConfig).
					selector(UserName.class).
					where("caller", "=", caller).
					and("called", "=", NumSp.getNum()).
					and("isDownload", "<>", 1).
					and("miId", "=", XiaomiAccount.getInstance().getUserIdBlocking()).
					orderBy("time", true).findAll();
		} catch (org.xutils.ex.DbException e) {
			e.printStackTrace();
			callerRecords = new ArrayList<>();
		}
		return callerRecords;
	}

	/**
	 * 保存新取到的记录（语音记录待下载），并推进列表时间标记
	 */
	public void saveRecords(List<ListEntity.AaBean> records) {
		// Null or empty input does nothing, and the time mark is left unchanged as well.
		if (records != null && records.size() != 0) {
			for (int i = 0; i < records.size(); i++) {

				UserName uname = new UserName();
				uname.setCalled(records.get(i).getCalled());
				uname.setCaller(records.get(i).getCaller());
				uname.setUrl(records.get(i).getVoiceUrl());
				uname.setTime(records.get(i).getConnTime());
				uname.setMsgid(records.get(i).getMsgid());
				uname.setProvice(records.get(i).getProvice());
				uname.setCity(records.get(i).getCity());
				uname.setMsg_type(records.get(i).getMsg_type());
				uname.setVoicePeroid(records.get(i).getVoicePeroid());
				uname.setMiId(XiaomiAccount.getInstance().getUserIdBlocking());
				//如果message_type是2就存储为amr文件，并改变存储路径
				if (uname.getMsg_type() == 2) {
					uname.setSavepath(VoiceDirUtils.getVoiceDir(records.get(i))
							+ records.get(i).getConnTime() + ".amr");
					uname.setIsDownload(1);
				}


				try {
					// Each row is saved on its own; a failure is printed and the loop goes on, so
					// a batch can be partly stored while the time mark still moves forward.
					org.xutils.x.getDb(daoConfig).save(uname);
				} catch (org.xutils.ex.DbException dbException) {
					dbException.printStackTrace();
				}


			}
		}
		if (records != null && records.size() != 0) {
			LinerLineSp.savelinerLine();
		}
	}

	/**
	 * 删除选中的记录
	 */
	public void deleteUserNames(List<UserName> list){
		// Files are deleted first; File.delete returns false instead of throwing when a file is
		// missing, so the rows are still deleted.
		for(int i=0; i<list.size(); i++){
			if(list.get(i).getMsg_type() == 2){
				new File(list.get(i).getSavepath()).delete();
			}
		}
		try {
			org.xutils.x.getDb(daoConfig).delete(list);
		} catch (org.xutils.ex.DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除当前账号、当前号码下的全部记录
	 */
	public void deleteCalledUserNames(){
		try {
			List<UserName> mSearchList =org.xutils.x.getDb(daoConfig).
					selector(UserName.class).
					where("called", "=", NumSp.getNum()).
					and("miId", "=", XiaomiAccount.getInstance().getUserIdBlocking()).
					findAll();
			// findAll can return null when no rows match, and in that case nothing is deleted.
			if (mSearchList == null) {
				return;
			}

			for(UserName userName : mSearchList){
				if(userName.getMsg_type() == 2){
					new File(userName.getSavepath()).delete();
				}
			}

			org.xutils.x.getDb(daoConfig).delete(mSearchList);
		} catch (org.xutils.ex.DbException e) {
			e.printStackTrace();
		}
	}

}
