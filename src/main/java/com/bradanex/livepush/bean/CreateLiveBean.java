/*
 * Form data for creating a live session: two images, name, category, start time in epoch
 * milliseconds and selected product ids. setTime and the time-string getters convert between
 * startTime and local-zone date text. checkValid returns the first missing field as a Chinese
 * prompt, or null when the form is complete.
 */
package com.bradanex.livepush.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CreateLiveBean implements Serializable {

    public long id;

    public String name;

    public long cid;

    public String image1;

    public String image2;

    public long startTime;

    public final List<Long> productIdList = new ArrayList<>();

    public final List<Object> productDetails = new ArrayList<>();

    public String getTimeStr() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(new Date(startTime));
    }

    public String getTimeShortStr() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return format.format(new Date(startTime));
    }

    public void setTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = format.parse(time);
            startTime = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            // Unparseable text falls back to three minutes from now (1000*60*3 = 180000 ms).
            startTime = System.currentTimeMillis() + 1000 * 60 * 3;
        }
    }

    /**
     * Checks run in order: head image, cover, name (whitespace-only counts as empty), start time,
     * products.
     */
    public String checkValid() {
        if (null == image1 || image1.length() <= 0)
            return "请选择直播头图";
        if (null == image2 || image2.length() <= 0)
            return "请选择直播封面";
        if (null == name || name.trim().length() <= 0)
            return "请输入直播名称";
        if (startTime <= 0)
            return "请选择开始时间";
        if (productIdList.size() <= 0)
            return "请选择要直播的产品";
        return null;
    }

}
