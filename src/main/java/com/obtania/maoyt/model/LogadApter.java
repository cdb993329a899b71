/*
 * Adapter that shows an ArrayList of LogItem rows in a list view. Each row shows the item's time
 * and its name followed by its extra text, in #FE9873 when the remind flag is set and #666666
 * otherwise. Rows are recycled through a holder kept in the view tag.
 */
package com.obtania.maoyt.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtania.maoyt.R;

import java.util.ArrayList;

public class LogadApter extends BaseAdapter {
    /**
     * Held by reference, so changes to the caller's list appear after the adapter is notified.
     */
    ArrayList<LogItem> list;
    Context context;

    public LogadApter(Context context,ArrayList<LogItem> list) {
        this.context=context;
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
        // The position is the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // findViewById runs only when a row is inflated; a recycled row gets its holder back from
        // the tag.
        MyHodler hodler;
        if (convertView==null){
            hodler=new MyHodler();
            convertView = LayoutInflater.from(context).inflate(R.layout.logitemview, null);
            hodler.str=(TextView) convertView.findViewById(R.id.str);
            hodler.time=(TextView) convertView.findViewById(R.id.time);
            convertView.setTag(hodler);
        }else{
            hodler=(MyHodler)convertView.getTag();
        }
        hodler.time .setText(list.get(position).getActiontime());
        hodler.str .setText(list.get(position).getActionname()+list.get(position).getActionextr());
        // Both branches set a colour because a recycled row keeps the colour of the item it showed
        // before.
        if (list.get(position).isremind()==true){
           hodler.str .setTextColor(Color.parseColor("#FE9873"));
        }else{
            hodler.str .setTextColor(Color.parseColor("#666666"));
        }
        return convertView;
    }

    class MyHodler{
        TextView time;
        TextView str;
    }
}
