/*
 * Keeps server addresses and similar settings in a private SharedPreferences file through one
 * eagerly created instance. init must run first: until then setStrConfig silently does nothing and
 * getStrConfig returns null.
 */
package com.brivazo.tt.DB.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * IM 的服务器地址等系统配置，存于 SharedPreferences。
 */
public class SystemConfigSp {

    public enum SysCfgDimension {
        LOGINSERVER,
        UPLOAD_IMG_SERVER,
        UPLOAD_FILE_SERVER,
        UPLOAD_SLICE_FILE_START_SERVER,
        UPLOAD_SLICE_FILE_SERVER,
        UPLOAD_SLICE_FILE_DONE_SERVER,
        MSFSSERVER
    }

    private static final String FILE_NAME = "system_config";
    private static final SystemConfigSp instance = new SystemConfigSp();
    private SharedPreferences sp;

    public static SystemConfigSp instance() {
        return instance;
    }

    public void init(Context ctx) {
        // Takes the application context so that the static instance keeps no Activity alive.
        sp = ctx.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void setStrConfig(SysCfgDimension dimension, String value) {
        if (sp != null) {
            // Keys are the enum constant names, so renaming a constant orphans its stored value;
            // apply writes to disk in the background.
            sp.edit().putString(dimension.name(), value).apply();
        }
    }

    /** 未初始化或未设置时为 null */
    public String getStrConfig(SysCfgDimension dimension) {
        return sp == null ? null : sp.getString(dimension.name(), null);
    }
}
