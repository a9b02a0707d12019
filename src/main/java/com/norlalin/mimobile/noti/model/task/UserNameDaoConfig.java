package com.norlalin.mimobile.noti.model.task;

import org.a.a_2;

public class UserNameDaoConfig {
    private static a_2.a_3 mDaoConfig;
    public static a_2.a_3 getUserNameConfig(){
        // The config is built on the first call only; every later call returns the same instance.
        if (mDaoConfig == null){
            synchronized (UserNameDaoConfig.class){
                if (mDaoConfig == null){
                    mDaoConfig =  new a_2.a_3();
                    // 数据库名和版本
                    mDaoConfig.a("UserName");
                    mDaoConfig.a(1);
                }
            }
        }
        return mDaoConfig;
    }
}
