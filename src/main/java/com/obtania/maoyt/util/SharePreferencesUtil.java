/*
 * Wraps the private "user" preferences file in a lazily created singleton that reads and writes
 * typed key-value pairs. One Editor is created in the constructor and shared by every write, so
 * each save method puts its value and commits synchronously, returning whether the write
 * succeeded. Reads return fixed defaults for a missing key and return early for an empty key.
 */
package com.obtania.maoyt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obtania.maoyt.CustomApplication;

/**
 * 具体功能:存取用户毛校通相关信息的工具类
 */
public class SharePreferencesUtil {
    private static SharePreferencesUtil sInstance;
    private SharedPreferences mUserInfoSp;          // 存储用户基本信息
    /**
     * Shared by all writes, so anything staged with remove() stays pending until the next commit
     * by commit() or any save method.
     */
    private SharedPreferences.Editor mEditor;//编辑类
    // 存储用户信息SharedPreferences文件名
    public static final String FILE_NAME = "user";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";

    //拥有上下文构造的SharePreferencesUtil
    private SharePreferencesUtil(Context context) {
        mUserInfoSp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        mEditor = mUserInfoSp.edit();
    }
    //得到已经实例化的SharePreferencesUtil
    public static SharePreferencesUtil getInstance() {
        // Not synchronized; the first call builds the instance from the application's static
        // context, which must already be set by then.
        if (sInstance == null) {
            sInstance = new SharePreferencesUtil(CustomApplication.mContext);
        }

        return sInstance;
    }
    //提交编辑
    public boolean commit() {
        return mEditor.commit();
    }
    //在存储的数据中以键-值对存储用户ID
    public boolean saveUserId(String userId) {
        mEditor.putString(KEY_USER_ID, userId);
        return mEditor.commit();
    }
    //在存储的数据中以键值对的形式存储字符串（方法重载）
    public boolean savaKeyValue(String key, String value) {
        mEditor.putString(key, value);
        return mEditor.commit();
    }
    //在存储的数据中以键值对形式存储整数（方法重载）
    public boolean savaKeyValue(String key, int value) {
        mEditor.putInt(key, value);
        return mEditor.commit();
    }
    //在存储的数据中以键值对的形式存储boolean型数据（方法重载）
    public boolean savaKeyValue(String key, boolean value) {
        mEditor.putBoolean(key, value);
        return mEditor.commit();
    }

    //通过传过来的键，获取以字符串形式存储的值
    public String getStringValue(String key) {
        // A null or empty key returns an empty string, while a key that was never stored returns
        // null.
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return mUserInfoSp.getString(key, null);
    }
    //同上，获取以整数形式存储的值
    public int getIntValue(String key) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }
        return mUserInfoSp.getInt(key, 0);
    }
    //同上，同获取boolean型的值
    public boolean getBooleanValue(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return mUserInfoSp.getBoolean(key, false);
    }

    //获取UserID，参数为true时优先返回用户名
    public String getUserId(boolean preferUserName){
        // With preferUserName true and a non-empty stored name, the name is returned; otherwise,
        // including when the stored name is empty, it falls back to the stored user id, or null if
        // there is none.
        String userName = null;
        if(preferUserName){
            userName = getUserName();
        }
        if(TextUtils.isEmpty(userName)){
            return mUserInfoSp.getString(KEY_USER_ID, null);
        }
        return userName;
    }

    //在存储的数据中以键值对存储用户名
    public boolean saveUserName(String userName) {
        // A null or empty name is not stored and still reports true, leaving any earlier name in
        // place.
        if (!TextUtils.isEmpty(userName)) {
            mEditor.putString(KEY_USER_NAME, userName);
        }else{
            return true;
        }
        return mEditor.commit();
    }
    //获取用户名userName
    public String getUserName() {
        return mUserInfoSp.getString(KEY_USER_NAME, null);
    }

    //注册一个监视器，如果存储的数据变化则调用 OnSharedPreferenceChangeListener 的onSharedPreferenceChanged 方法
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener observer) {
        mUserInfoSp.registerOnSharedPreferenceChangeListener(observer);
    }
    //取消注册上面的监视器
    public void unregisterOnSharePreferenceChageListerner(SharedPreferences.OnSharedPreferenceChangeListener observer) {
        mUserInfoSp.unregisterOnSharedPreferenceChangeListener(observer);
    }
    //清除存储的数据
    public void clear() {
        // Clears every key in this file, not only the user id and name, and commits at once.
        mEditor.clear();
        mEditor.commit();
    }

    public void remove(String key) {
        // Only stages the removal on the shared editor; it reaches storage with the next commit.
        mEditor.remove(key);
    }
}
