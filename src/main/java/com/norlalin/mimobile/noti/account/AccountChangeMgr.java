/*
 * Lazily created singleton that passes account add and remove events on to registered listeners.
 * Each notification is posted to the main looper, so listeners run on the main thread after the
 * onAccountAdd or onAccountRemove call that triggered them. They are called on whatever listener
 * list exists when the runnable runs, not when it was posted.
 */
package com.norlalin.mimobile.noti.account;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AccountChangeMgr {

    Handler mHandler = new Handler(Looper.getMainLooper());

    ArrayList<AccountChangeListener> mAccountChangeListeners = new ArrayList<AccountChangeListener>();

    private AccountChangeMgr() {

    }

    public static AccountChangeMgr getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * ensures it is created once.
     */
    private static class InstanceHolder{
        static final AccountChangeMgr instance = new AccountChangeMgr();
    }

    //小米账号的添加
    public void onAccountAdd(){
        //通过handler在主线程执行
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for(AccountChangeListener listener : mAccountChangeListeners){
                    listener.onAccountAdd();
                }
            }
        });
    }

    //小米账号的退出
    public void onAccountRemove(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for(AccountChangeListener listener : mAccountChangeListeners){
                    listener.onAccountRemove();
                }
            }
        });
    }

    //将变动监听装入队列
    public void registerListener(AccountChangeListener listener){
        // There is no duplicate check, so a listener registered twice is called twice per event,
        // and each unregister removes only one copy.
        mAccountChangeListeners.add(listener);
    }
    //将变动监听撤出队列
    public void unregisterListener(AccountChangeListener listener){
        mAccountChangeListeners.remove(listener);
    }

    //账号变动监听器
    public interface AccountChangeListener{
        void onAccountAdd(); //小米账号的添加
        void onAccountRemove(); //小米账号的退出
    }

}
