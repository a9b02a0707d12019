/*
 * Lazily builds one shared xUtils DaoConfig that names the database UserName at version 1.
 * Double-checked locking makes concurrent first calls create it only once.
 */
package com.norlalin.mimobile.noti.model.task;

import org.xutils.DbManager;

public class UserNameDaoConfig {
    /**
     * volatile, so a thread that reads the non-null reference also sees the name and version set
     * before it was published.
     */
    private static volatile DbManager.DaoConfig mDaoConfig;
    public static DbManager.DaoConfig getUserNameConfig(){
        if (mDaoConfig == null){
            synchronized (UserNameDaoConfig.class){
                // Checked again under the lock because another thread may have built the config
                // while this one waited.
                if (mDaoConfig == null){
                    DbManager.DaoConfig config =  new DbManager.DaoConfig();
                    // 数据库名和版本；配置好后才发布
                    config.setDbName("UserName");
                    config.setDbVersion(1);
                    mDaoConfig = config;
                }
            }
        }
        return mDaoConfig;
    }
}
