package com.norlalin.mimobile.noti.model.task;

import org.xutils.DbManager;

public class UserNameDaoConfig {
    private static DbManager.DaoConfig mDaoConfig;
    public static DbManager.DaoConfig getUserNameConfig(){
        // The config is built on the first call only; every later call returns the same instance.
        if (mDaoConfig == null){
            synchronized (UserNameDaoConfig.class){
                if (mDaoConfig == null){
                    mDaoConfig =  new DbManager.DaoConfig();
                    // 数据库名和版本
                    mDaoConfig.setDbName("UserName");
                    mDaoConfig.setDbVersion(1);
                }
            }
        }
        return mDaoConfig;
    }
}
