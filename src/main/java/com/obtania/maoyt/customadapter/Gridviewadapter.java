/*
 * Supplies a grid with one button per ForpayLevel.Point, labelled with the point value passed
 * through Integer.valueOf and Utils.FormatNumber. The int presspoint records the chosen position,
 * and getView reads it to style that button as selected with white text. Other buttons are
 * unselected, with dark text when their enable value is "1" and gray text otherwise. setPresspoint
 * only stores the position, so the grid shows the change once a caller makes it redraw its rows.
 */
package com.obtania.maoyt.customadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.obtania.maoyt.R;
import com.obtania.maoyt.model.ForpayLevel;
import com.obtania.maoyt.util.Utils;

import java.util.List;

public class Gridviewadapter extends BaseAdapter {

    List<ForpayLevel.Point> list;
    Context context;
    /**
     * -1 matches no position, so no button starts selected.
     */
    int presspoint = -1;


    public Gridviewadapter(Context context, List<ForpayLevel.Point> list) {
        this.context = context;
        this.list = list;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A row is inflated only when no recycled view is given; a recycled view carries its
        // ViewHolder in its tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.grideitems, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.button.setText("充值" + Utils.FormatNumber(Integer.valueOf(list.get(position).getPoint())) + "积分");
        if (presspoint == position) {
            holder.button.setSelected(true);
            holder.button.setTextColor(Color.WHITE);
        } else {
            holder.button.setSelected(false);
            if("1".equals(list.get(position).getEnable())) {
                holder.button.setTextColor(Color.parseColor("#333333"));
            }
            else
            {
                holder.button.setTextColor(Color.GRAY);
            }
        }
        return convertView;
    }

    public class ViewHolder {
        public final View root;

        public final Button button;

        public ViewHolder(View root) {
            button = (Button) root.findViewById(R.id.button);
            this.root = root;
        }
    }

    public List<ForpayLevel.Point> getList() {
        return list;
    }

    public void setPresspoint(int position) {
        this.presspoint = position;
    }

    public int getPresspoint() {
        return presspoint;
    }
}
