/*
 * Stand-in for Android-PickerView (com.bigkoo.pickerview), which no registry serves: a picker shown as a
 * panel at the bottom of the screen, with cancel / title / submit above a list of the options; tapping an
 * option selects it, submit hands its position to the listener and closes the panel.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a single-choice list in a dialog, not the library's scrolling wheels.
 */
public class OptionsPickerView<T> {
    private final PickerOptions options;
    private final List<String> items = new ArrayList<>();
    private Dialog dialog;
    private ListView listView;

    public OptionsPickerView(PickerOptions options) {
        this.options = options;
    }

    /** Sets the options; only the first level is shown (the other levels are not used by callers). */
    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        // Only options1Items is used here; options2Items and options3Items are ignored, while the
        // library shows them as linked second and third wheels.
        items.clear();
        if (options1Items != null) {
            // label1 is appended to every item whatever isCenterLabel says, whereas the library
            // with isCenterLabel set shows the label only beside the centre item.
            for (T item : options1Items) items.add(String.valueOf(item) + options.label1);
        }
        if (listView != null) ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
    }

    public void show() {
        if (dialog == null) dialog = createDialog();
        int selected = options.isRestoreItem || listView.getCheckedItemPosition() < 0
                ? options.option1 : listView.getCheckedItemPosition();
        if (selected >= 0 && selected < items.size()) listView.setItemChecked(selected, true);
        dialog.show();
    }

    private Dialog createDialog() {
        float density = options.context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(options.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(options.bgColorWheel);

        LinearLayout bar = new LinearLayout(options.context);
        bar.setBackgroundColor(options.bgColorTitle);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * density);
        TextView cancel = text(options.textContentCancel, options.textSizeSubmitCancel, options.textColorCancel, pad);
        TextView title = text(options.textContentTitle, options.textSizeTitle, options.textColorTitle, pad);
        title.setGravity(Gravity.CENTER);
        TextView submit = text(options.textContentConfirm, options.textSizeSubmitCancel, options.textColorConfirm, pad);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(submit);
        root.addView(bar);

        listView = new ListView(options.context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(options.context, android.R.layout.simple_list_item_single_choice, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v;
                tv.setTextSize(options.textSizeContent);
                tv.setGravity(Gravity.CENTER);
                tv.setMinHeight((int) (options.textSizeContent * options.lineSpacingMultiplier * density));
                return v;
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (220 * density)));

        Dialog d = new Dialog(options.context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(root);
        d.setCanceledOnTouchOutside(options.cancelable);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (!options.isDialog) w.setGravity(Gravity.BOTTOM);
        }
        cancel.setOnClickListener(v -> d.dismiss());
        submit.setOnClickListener(v -> {
            int pos = listView.getCheckedItemPosition();
            if (pos >= 0 && pos < items.size() && options.optionsSelectListener != null) {
                // The second and third positions are always 0 here, unlike the library, which
                // passes the selected positions of those wheels.
                options.optionsSelectListener.onOptionsSelect(pos, 0, 0, v);
            }
            d.dismiss();
        });
        return d;
    }

    private TextView text(String value, int size, int color, int pad) {
        TextView tv = new TextView(options.context);
        tv.setText(value);
        tv.setTextSize(size);
        tv.setTextColor(color);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }
}
