/*
 * Keeps a list of UserInfo records as one JSON string under a single key in the private
 * "UserInfoList" preferences file. Every method reads the whole list back, changes it in memory
 * and, when it writes, rewrites the whole list with apply, so the last write replaces what was
 * stored. New records go to the front, duplicates are detected with UserInfo.equals, and lookups
 * by im_id scan the list in stored order.
 */
package com.obtania.maoyt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtania.maoyt.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 储存用户信息的类
 */
public class SaveUserInfoUtil {

    /**
     * Lazily created singleton that holds no data of its own; all state lives in the preferences
     * file.
     */
    private static SaveUserInfoUtil instance;

    private SaveUserInfoUtil() {
    }

    /**
     * synchronized so two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized SaveUserInfoUtil getInstance() {
        if (instance == null) {
            instance = new SaveUserInfoUtil();
        }
        return instance;
    }

    public void saveUserInfo(Context context, UserInfo userInfo) {
        ArrayList<UserInfo> userInfoArrayList = getUserInfoList(context);
        if (userInfoArrayList.size() == 0) {
            userInfoArrayList.add(userInfo);
        } else {
            // The duplicate check uses UserInfo.equals, so an equal record already stored stays
            // where it is and is not moved to the front.
            if (!userInfoArrayList.contains(userInfo)) {
                userInfoArrayList.add(0, userInfo);
            }
        }
        SharedPreferences sp = context.getSharedPreferences("UserInfoList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("KEY_USER_INFO_LIST_DATA", new Gson().toJson(userInfoArrayList));
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate getUserInfoList already sees the new list.
        editor.apply();
    }

    public void saveUserInfoList(Context context, ArrayList<UserInfo> userInfoArrayList) {
        ArrayList<UserInfo> userInfoArrayLists = getUserInfoList(context);
        // An empty input adds nothing, but the stored list is still rewritten unchanged below.
        if (userInfoArrayList.size() == 0) {
            userInfoArrayLists.addAll(userInfoArrayList);
        } else {
            // Each new record is inserted at index 0 in turn, so the incoming order is reversed:
            // saving [A, B] over an empty store gives [B, A]; a record repeated in the input is
            // stored once because contains also sees the earlier inserts.
            for (int i = 0; i < userInfoArrayList.size(); i++) {
                if (!userInfoArrayLists.contains(userInfoArrayList.get(i))) {
                    userInfoArrayLists.add(0, userInfoArrayList.get(i));
                }
            }
        }
        SharedPreferences sp = context.getSharedPreferences("UserInfoList", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("KEY_USER_INFO_LIST_DATA", new Gson().toJson(userInfoArrayLists));
        editor.apply();
    }

    //获取userinfoarraylist
    public ArrayList<UserInfo> getUserInfoList(Context context) {
        // Starts as an empty list so callers get an empty list, not null, when nothing has been
        // stored yet.
        ArrayList<UserInfo> userInfoArrayList = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences("UserInfoList", Context.MODE_PRIVATE);
        String json = sp.getString("KEY_USER_INFO_LIST_DATA", "");
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            userInfoArrayList = gson.fromJson(json, new TypeToken<List<UserInfo>>() {
            }.getType());
        }
        return userInfoArrayList;
    }

    //根据im_id查找已保存的用户信息
    public UserInfo getUserInfo(String id, Context context) {
        ArrayList<UserInfo> userInfoArrayList;
        userInfoArrayList = getUserInfoList(context);
        for (int i = 0; i < userInfoArrayList.size(); i++) {
            // Returns the first match in stored order, or null when no record has this im_id.
            if (userInfoArrayList.get(i).getIm_id().equals(id)) {
                return userInfoArrayList.get(i);
            }
        }
        return null;
    }

    //删除userinfo
    public void delUserInfo(UserInfo userInfo, Context context) {
        ArrayList<UserInfo> userInfoArrayList = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences("UserInfoList", Context.MODE_PRIVATE);
        String json = sp.getString("KEY_USER_INFO_LIST_DATA", "");
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            userInfoArrayList = gson.fromJson(json, new TypeToken<List<UserInfo>>() {
            }.getType());
            // Removes only the first element equal to userInfo; when nothing is stored, nothing is
            // written.
            userInfoArrayList.remove(userInfo);
            json = gson.toJson(userInfoArrayList);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("KEY_USER_INFO_LIST_DATA", json);
            editor.apply();
        }

    }
}
