/*
 * Fills a list of message history rows from LishiLogModle entries, each showing the sender name
 * with mail, a time, a message preview, a country, a device icon and attachment markers. getView
 * reads each entry from nowlist and converts its lasttime text in three steps: getDate parses it,
 * getGapCount counts calendar days to now, and dateToString formats it when the gap is not within
 * a week. setLishiLogModles only swaps the list reference, so rows change after the next redraw.
 */
package com.obtania.maoyt.customadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtania.maoyt.R;
import com.obtania.maoyt.model.LishiLogModle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LishiAdapter extends BaseAdapter {
    /**
     * The list is held by reference, so getCount and getView see any change a caller makes to it.
     */
    ArrayList<LishiLogModle> nowlist;
    Context context;

    public LishiAdapter(Context context, ArrayList<LishiLogModle> lishi01) {
        this.context = context;
        nowlist = lishi01;
    }

    public void setLishiLogModles(ArrayList<LishiLogModle> lishi01) {
        nowlist = lishi01;
    }

    public ArrayList<LishiLogModle> getLishiLogModles() {
        return nowlist;
    }

    @Override
    public int getCount() {
        return nowlist.size();
    }

    @Override
    public Object getItem(int position) {
        return nowlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.lishiadapter, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LishiLogModle lishiLogModle = nowlist.get(position);
        holder.buyeremail.setText(lishiLogModle.getSendername() + "(" + lishiLogModle.getSendermail() + ")");

        Date date = getDate(lishiLogModle.getLasttime());
        int days = date == null ? -1 : getGapCount(date, new Date());
        // A gap of 0 (the same calendar day) up to 7 shows as "days ago". Larger or negative gaps
        // show the formatted date, which is null (an empty row) when the time could not be parsed.
        if (days >= 0 && days <= 7) {
            holder.createtime.setText(days + "天前");
        } else {
            holder.createtime.setText(dateToString(date));
        }
        // Type "4" and type "6" show fixed placeholder labels instead of content; any other type
        // shows the content text. getMessage must not return null here.
        if ("4".equals(lishiLogModle.getMessage().getType()))
            holder.position.setText("[图片]");
        else if("6".equals(lishiLogModle.getMessage().getType()))
            holder.position.setText("[文件]");
        else
            holder.position.setText(lishiLogModle.getMessage().getContent());
        // isEmpty requires a non-null country name; the country icon is hidden for an empty name,
        // while the text view is still set.
        if (lishiLogModle.getCountryname().isEmpty()) {
            holder.positionimageview.setVisibility(View.GONE);
        } else {
            holder.positionimageview.setVisibility(View.VISIBLE);
        }
        holder.country.setText(lishiLogModle.getCountryname());
        // Unlike the other flag checks, this calls equals on the value itself, so a null ismobile
        // throws; any value other than "1" shows the pc icon.
        if (lishiLogModle.getIsmobile().equals("1")) {
            holder.device.setImageResource(R.drawable.phone00);
        } else {
            holder.device.setImageResource(R.drawable.pc);
        }

        // The attachment icon and its text are shown or hidden together, and a null flag counts as
        // no attachment.
        if ("1".equals(lishiLogModle.getHasattachment())) {
            holder.anneximageview.setVisibility(View.VISIBLE);
            holder.annextext.setVisibility(View.VISIBLE);
        } else {
            holder.anneximageview.setVisibility(View.GONE);
            holder.annextext.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Expects year-month-day hour:minute:second on a 24-hour clock in the default time zone; any
     * parse failure, including null input, is swallowed and yields null.
     */
    public Date getDate(String s) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = sdf.parse(s);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Formats only year, month and day. A null date makes format throw, which is caught, so the
     * result stays null.
     */
    public String dateToString(Date currentTime) {
        String url = null;
        Date date = currentTime;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd");
            String dateString = sdf.format(date);
            url = dateString;
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Both dates are moved to local midnight before subtracting, so the result counts calendar-day
     * boundaries rather than elapsed 24-hour spans: 23:50 on one day and 00:10 on the next give 1
     * after only 20 minutes. An endDate earlier than startDate gives a negative count, which
     * getView shows as a formatted date.
     */
    public static int getGapCount(Date startDate, Date endDate) {
        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(startDate);
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        fromCalendar.set(Calendar.MILLISECOND, 0);
        Calendar toCalendar = Calendar.getInstance();
        toCalendar.setTime(endDate);
        toCalendar.set(Calendar.HOUR_OF_DAY, 0);
        toCalendar.set(Calendar.MINUTE, 0);
        toCalendar.set(Calendar.SECOND, 0);
        toCalendar.set(Calendar.MILLISECOND, 0);
        // 1000*60*60*24 is 86,400,000 ms, which fits in an int. The quotient is rounded to the
        // nearest whole day, so a daylight-saving hour does not change the count.
        return (int) Math.round((toCalendar.getTime().getTime() - fromCalendar.getTime().getTime()) / (double) (1000 * 60 * 60 * 24));
    }

    /**
     * Caches the row's child views once per inflated row so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        public final View root;
        public final TextView buyeremail;
        public final TextView createtime;
        public final RelativeLayout emaillayout;
        public final TextView position;
        public final ImageView positionimageview;
        public final ImageView device;
        public final LinearLayout productlayout;
        public final TextView country;
        public final ImageView anneximageview;
        public final TextView annextext;
        public final LinearLayout countryandip;

        public ViewHolder(View root) {
            buyeremail = (TextView) root.findViewById(R.id.buyeremail);
            createtime = (TextView) root.findViewById(R.id.createtime);
            emaillayout = (RelativeLayout) root.findViewById(R.id.emaillayout);
            position = (TextView) root.findViewById(R.id.position);
            device = (ImageView) root.findViewById(R.id.device);
            productlayout = (LinearLayout) root.findViewById(R.id.productlayout);
            positionimageview = (ImageView) root.findViewById(R.id.positionimageview);
            country = (TextView) root.findViewById(R.id.country);
            anneximageview = (ImageView) root.findViewById(R.id.anneximageview);
            annextext = (TextView) root.findViewById(R.id.annextext);
            countryandip = (LinearLayout) root.findViewById(R.id.countryandip);
            this.root = root;
        }
    }
}
