/*
 * Stand-in for Android-PickerView (com.bigkoo.pickerview), which no registry serves: the settings a builder
 * collects for the picker view.
 */
package com.bigkoo.pickerview.configure;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

public class PickerOptions {
    public Context context;
    public OnOptionsSelectListener optionsSelectListener;
    public String textContentConfirm = "OK";
    public String textContentCancel = "Cancel";
    public String textContentTitle = "";
    public int textSizeSubmitCancel = 17;
    public int textSizeTitle = 18;
    public int textSizeContent = 18;
    public int textColorTitle = 0xFF000000;
    public int textColorConfirm = 0xFF057DFF;
    public int textColorCancel = 0xFF057DFF;
    public int bgColorTitle = 0xFFF5F5F5;
    public int bgColorWheel = 0xFFFFFFFF;
    public float lineSpacingMultiplier = 1.6f;
    public String label1 = "";
    /**
     * The stub's picker reads neither isCenterLabel nor cyclic1, whereas the library's first wheel
     * wraps around when cyclic1 is set.
     */
    public boolean isCenterLabel = true;
    public boolean cyclic1;
    public int option1;
    public boolean cancelable = true;
    public boolean isDialog;
    public boolean isRestoreItem;
}
