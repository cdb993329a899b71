package com.obtania.maoyt;

import android.app.Fragment;

/**
 * 主界面各页签的基类（平台 Fragment，由 MainActivity 以 getFragmentManager() 添加）。
 */
public abstract class ParentFragment extends Fragment {

    /** 以实际子类名记录日志 */
    public final String TAG = getClass().getSimpleName();
}
