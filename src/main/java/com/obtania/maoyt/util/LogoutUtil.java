/*
 * Logs the user out on the main thread. showLogoutDialog posts to the main looper, and logout then
 * runs there: it tells the IM login manager to log out, removes each session key from the
 * application cache, and either shows a non-cancelable dialog on the topmost unfinished activity
 * or goes straight to toLogin. The running flag is set in logout and cleared only at the end of
 * toLogin, so any call that arrives in between returns at once. toLogin finishes every tracked
 * activity, replaces the stack with an empty list and starts the login screen in a new task.
 */
package com.obtania.maoyt.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.LoginActivity;

import java.util.ArrayList;

/**
 * 退出登录：清除会话缓存，断开 IM，（可选）提示后回到登录页。
 * 可在任意线程调用；提示框显示期间的重复调用被忽略。
 */
public class LogoutUtil {

    private static LogoutUtil instance;
    /**
     * Only read and written on the main thread, because logout runs from a posted runnable and
     * toLogin from there or from a dialog click.
     */
    private boolean running;

    /** 退出时清除的缓存键（账号与密码保留，用于登录页回填） */
    private static final String[] SESSION_KEYS = {"USERTOKEN", "EXPIRETIME", "MAINPAGEOBJECT", "USERINFO",
            "COMPANYINFO", "COMPANYDOMAIN", "MOBILEURL", "LOGOURL", "WEEK", "WEEKTRAFFIC", "MYUSERPAGE",
            "REPORTOBJECT", "USERLIST", "INQUIRYUNREAD", "INQUIRYTODAY", "INQUIRYTOTAL", "PICTRUECENTER",
            "WEBIM", "NEWINQUIRYLIST", "NEWINQUIRYLIST2", "NEWINQUIRYLIST3", "MESSENGERBOX"};

    public static synchronized LogoutUtil getInstance() {
        if (instance == null) {
            instance = new LogoutUtil();
        }
        return instance;
    }

    public void showLogoutDialog(final String msg, final boolean showDialog) {
        new Handler(Looper.getMainLooper()).post(() -> logout(msg, showDialog));
    }

    private void logout(String msg, boolean showDialog) {
        if (running) {
            return;
        }
        running = true;
        // A failure in the IM manager is logged and does not stop the cache clearing or the
        // navigation that follow.
        try {
            IMLoginManager.instance().setKickout(false);
            IMLoginManager.instance().logOut();
        } catch (Exception e) {
            LogUtil.e("LogoutUtil", e.getMessage());
        }
        if (CustomApplication.cache != null) {
            for (String key : SESSION_KEYS) {
                CustomApplication.cache.remove(key);
            }
        }
        Activity top = null;
        // Walks from the end of the stack, so the most recent unfinished activity hosts the
        // dialog; the loop stops as soon as top is set. With an empty stack, or with every
        // activity finishing, top stays null and the code goes straight to the login screen even
        // when showDialog is true.
        for (int i = CustomApplication.sActivityStack.size() - 1; i >= 0 && top == null; i--) {
            Activity a = CustomApplication.sActivityStack.get(i);
            if (!a.isFinishing()) {
                top = a;
            }
        }
        if (showDialog && top != null) {
            new AlertDialog.Builder(top)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("确定", (dialog, which) -> toLogin())
                    .show();
        } else {
            toLogin();
        }
    }

    private void toLogin() {
        for (int i = CustomApplication.sActivityStack.size() - 1; i >= 0; i--) {
            CustomApplication.sActivityStack.get(i).finish();
        }
        CustomApplication.sActivityStack = new ArrayList<>();
        Intent intent = new Intent(CustomApplication.mContext, LoginActivity.class);
        // NEW_TASK is needed because the application context is not an activity; CLEAR_TASK
        // empties the task so Back cannot return to the logged-out screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        CustomApplication.mContext.startActivity(intent);
        // Cleared last, so a logout requested while the dialog is open is dropped until the user
        // confirms.
        running = false;
    }
}
