/*
 * Runs once per process before any screen and fills the static fields that screens and helpers
 * read: the context, cache, notification manager, Volley queue, Fresco, the download library and
 * the chat database session.
 */
package com.obtania.maoyt;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.liulishuo.filedownloader.FileDownloader;
import com.obtania.maoyt.util.ACache;
import com.obtania.maoyt.util.HelperVolley;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：建立各处共用的静态对象（上下文、界面栈、缓存、聊天数据库、Volley 队列、Fresco）。
 */
public class CustomApplication extends Application {

    /** 本地聊天数据库文件名 */
    private static final String DB_NAME = "maoyt-db";

    public static Context mContext;
    /** 打开着的界面（ParentActivity 创建时加入，finish 时移除） */
    public static List<Activity> sActivityStack = new ArrayList<Activity>();
    public static ACache cache;
    public static DaoSession daoSession;
    public static NotificationManager mNotificationManager;
    /** IM 连接已断开 */
    public static boolean ecerimisbreak = false;
    /** 悬浮按钮保存的位置；负数表示未保存，按钮放在右下角 */
    public static float XUANFU_X = -1;
    public static float XUANFU_Y = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        cache = ACache.get(mContext);
        // ParentActivity's static cache gets the same instance, so the screens and the application
        // share one store.
        ParentActivity.cache = cache;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        HelperVolley.getInstance().init(mContext);
        // Fresco must be initialized before any of its drawee views is inflated.
        Fresco.initialize(mContext);
        // 应用更新下载（MainActivity 取默认保存目录前需要）
        FileDownloader.setup(mContext);
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mContext, DB_NAME, null);
        // Opening the writable database runs onCreate or onUpgrade here, so any upgrade flags in
        // DaoMaster are set before screens start.
        daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
    }
}
