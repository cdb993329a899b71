/*
 * Stand-in for Android-PickerView (com.bigkoo.pickerview), which no registry serves: called with the chosen
 * option positions when the picker's submit button is pressed.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
