/*
 * Shows a company report screen built from one server report. On view creation it binds the charts
 * and labels, fills the year labels with the current year, shows cached weekly totals, and sends a
 * Volley JSON request carrying the cached user token. A successful response is cached and passed
 * to doJsonObject; on failure a toast is shown and a cached report object is parsed instead.
 * doJsonObject parses the week and month sections into String-array fields and draws each chart
 * through ChartUtil. The radio-group listener later redraws a weekly chart from those fields, and
 * onDestroy cancels the request by its "Report" tag.
 */
package com.obtania.maoyt.mainpagefregment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.PieData;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.ParentFragment;
import com.obtania.maoyt.R;
import com.obtania.maoyt.detailcontent.WebActivity;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.ChartUtil;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentReport extends ParentFragment {
    /**
     * Line chart for weekly inquiries; it and WeekSpreadLineChart01 (weekly visits) are swapped
     * between VISIBLE and GONE by the radio group, so only one shows after a selection.
     */
    private LineChart WeekSpreadLineChart;
    private LineChart WeekSpreadLineChart01;
    private BarChart MonthInquiryTypeSpreadLineChart;
    private BarChart MonthTrafficSpreadLineChart;
    private LineChart MonthInquiryNumberSpreadLineChart;
    private LineChart MonthInquiryBuyerSpreadLineChart;
    private PieChart MonthInquiryRegionSpreadLineChart;
    /**
     * Container of the inquiry-star pie chart; it is hidden when the server sends
     * inquiry_star_series as JSON null.
     */
    private LinearLayout starlayout;
    private PieChart MonthInquiryStarChart;
    private BarChart monthproductremarkchart;
    private BarChart monthproductpicturechart;
    private BarChart monthproductupdatechart;
    private BarChart monthsitecontentnumchart;
    /**
     * Date-range rows for the visit and inquiry weekly charts; the radio listener shows one and
     * hides the other, in step with the matching chart.
     */
    private LinearLayout visitlayoutmage;
    private LinearLayout enquriylayoutmage;

    /**
     * Captions built in doJsonObject: the first from the last product_add entry, the second from
     * the product_update categories.
     */
    private TextView sitecontentinstruction;
    private TextView productupdateinstruction;
    /**
     * Parallel arrays for the weekly inquiry chart, index i of each belonging to the same day, in
     * date order. Both are null when the inquiry object is empty. They are kept in fields because
     * the radio listener redraws from them after parsing has finished.
     */
    private String[] inquiryvalue;
    private String[] inquriykey;
    /**
     * Monthly inquiry and buyer categories with their series, copied as strings from the JSON
     * arrays. Fields keep their last values, so a later report lacking a key is drawn with the
     * earlier data.
     */
    private String[] inquirymonthcategories;
    private String[] inquirymonthseries;
    private String[] buyermonthcategories;
    private String[] buyermonthseries;
    /**
     * Parallel arrays for the weekly visit chart, built the same way as the inquiry pair and set
     * to null together when the traffic object is empty.
     */
    private String[] trafficvalue;
    private String[] traffickey;
    /**
     * X categories of the monthly traffic bar chart and its two series, taken from the first and
     * second objects of traffic_series.
     */
    private String[] trafficercategories;
    private String[] hometrafficerseries;
    private String[] abroadtrafficerseries;
    /**
     * Region names and their values for the region pie chart, filled in pairs from
     * inquiry_area_series.
     */
    private String[] xname;
    private String[] yper;
    private TextView mTitleTv;
    /**
     * Start and end labels of the monthly inquiry range, set from the inquiry_num_categories
     * entries.
     */
    private TextView startyearmonth08;
    private TextView endyearmonth08;
    NetworkImageView networkImageView;
    /**
     * Used only as the extra key under which the mobile site address is passed to WebActivity.
     */
    private static String URL="URL";
    private RequestQueue requestQueue;
    /**
     * Dataset labels passed to ChartUtil for the weekly inquiry and weekly visit lines.
     */
    private static String INQUIRY="每周询盘量";
    private static String VISIT="每周访问量";
    /**
     * Month and day halves of the first and last weekly keys, for the visit range and the inquiry
     * range.
     */
    private TextView startmonth;
    private TextView startmonthenquriy;
    private TextView endmonth;
    private TextView endmonthenquriy;
    private TextView startday;
    private TextView startdayenquriy;
    private TextView endday;
    private TextView enddayenquriy;
    /**
     * Inquiry-category labels and counts, both stored in reverse of the server order.
     */
    private String[] inquirycatecategoriesstr;
    private String[] inquirycateseriesstr;
    private RadioButton radioenquiry;
    private RadioButton radiovisit;
    private LinearLayout jifenLayout;
    private TextView jifenText;

    /**
     * Category and series pairs for the four product bar charts: content count, detail level,
     * photo count and content updates.
     */
    private String[] xsitecontentnumcategories;
    private String[] ysitecontentnumseries;
    private String[] xsitedetaillevelcategories;
    private String[] ysitedetaillevelseries;
    private String[] xsitephotonumcategories;
    private String[] ysitephotonumseries;
    private String[] xsitecontentupdatecategories;
    private String[] ysitecontentupdateseries;

    /**
     * Inflates the layout, binds the views and starts the report request. The view is returned
     * before the response arrives, so the charts are filled later by the Volley listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view=inflater.inflate(R.layout.fragment_report, container, false);

        sitecontentinstruction=(TextView)view.findViewById(R.id.sitecontentinstruction);
        productupdateinstruction=(TextView)view.findViewById(R.id.productupdateinstruction);
        // The loading dialog stays up until either Volley listener dismisses it; touching outside
        // also closes it.
        final Dialog dialog= ParentActivity.createLoadingDialog(getActivity(),"");
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        starlayout=(LinearLayout)view.findViewById(R.id.starlayout);
        networkImageView=(NetworkImageView)view.findViewById(R.id.NetworkImageView);
        // The left title area is hidden on this screen, and the centre title shows the report
        // title constant.
        View title=view.findViewById(R.id.title_left_layout);
        title.setVisibility(View.GONE);
        mTitleTv=(TextView)view.findViewById(R.id.title_center_tv);
        mTitleTv.setText(StringUtil.REPORTTITLE);

        TextView companydomain=(TextView)view.findViewById(R.id.companydomain);
        // The company domain comes from the shared ParentActivity cache, filled elsewhere.
        String companydomainstr=ParentActivity.cache.getAsString(StringUtil.CACHECOMPANYDOMAIN);
        companydomain.setText(companydomainstr);
        WeekSpreadLineChart=(LineChart)view.findViewById(R.id.week_spread_line_chart);
        WeekSpreadLineChart01=(LineChart)view.findViewById(R.id.week_spread_line_chart01);
        MonthInquiryNumberSpreadLineChart=(LineChart)view.findViewById(R.id.month_inquiry_number_spread_line_chart);
        MonthInquiryRegionSpreadLineChart=(PieChart)view.findViewById(R.id.month_inquiry_region_spread_line_chart);
        MonthInquiryStarChart=(PieChart)view.findViewById(R.id.month_inquiry_star_chart);
        MonthInquiryTypeSpreadLineChart=(BarChart)view.findViewById(R.id.month_inquiry_type_spread_line_chart);
        MonthInquiryBuyerSpreadLineChart=(LineChart)view.findViewById(R.id.month_inquiry_buyer_spread_line_chart);
        MonthTrafficSpreadLineChart=(BarChart)view.findViewById(R.id.month_traffic_spread_line_chart);
        monthsitecontentnumchart=(BarChart)view.findViewById(R.id.month_sitecontentnum_chart);
        monthproductremarkchart=(BarChart)view.findViewById(R.id.month_product_remark_chart);
        monthproductpicturechart=(BarChart)view.findViewById(R.id.month_product_picture_chart);
        monthproductupdatechart=(BarChart)view.findViewById(R.id.month_product_update_chart);
        visitlayoutmage=(LinearLayout)view.findViewById(R.id.visitlayoutmage);
        enquriylayoutmage=(LinearLayout)view.findViewById(R.id.enquriylayoutmage);

        TextView text1=(TextView)view.findViewById(R.id.yesterdaytraffic);
        TextView enquiryweek=(TextView)view.findViewById(R.id.enquiryweek);
        TextView startyear=(TextView)view.findViewById(R.id.startyear);
        TextView startyearenquriy=(TextView)view.findViewById(R.id.startyearenquriy);
        startmonth=(TextView)view.findViewById(R.id.startmonth);
        startmonthenquriy=(TextView)view.findViewById(R.id.startmonthenquriy);
        startday=(TextView)view.findViewById(R.id.startday);
        startdayenquriy=(TextView)view.findViewById(R.id.startdayenquriy);
        TextView endyear=(TextView)view.findViewById(R.id.endyear);
        TextView endyearenquriy=(TextView)view.findViewById(R.id.endyearenquriy);
        endmonth=(TextView)view.findViewById(R.id.endmonth);
        endmonthenquriy=(TextView)view.findViewById(R.id.endmonthenquriy);
        endday=(TextView)view.findViewById(R.id.endday);
        enddayenquriy=(TextView)view.findViewById(R.id.enddayenquriy);
        // Only the year comes from the device clock; the month and day labels of the weekly ranges
        // are filled from the report keys, which carry no year.
        startyear.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        startyearenquriy.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        endyear.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        endyearenquriy.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

        // Cached weekly totals are shown only when present; otherwise the layout's own text
        // remains.
        if(ParentActivity.cache.getAsString(StringUtil.CACHEWEEKTRAFFIC)!=null){
            text1.setText(ParentActivity.cache.getAsString(StringUtil.CACHEWEEKTRAFFIC));
        }
        if(ParentActivity.cache.getAsString(StringUtil.CACHEWEEK)!=null){
            enquiryweek.setText(ParentActivity.cache.getAsString(StringUtil.CACHEWEEK));
        }
        startyearmonth08=(TextView)view.findViewById(R.id.start08);
        endyearmonth08=(TextView)view.findViewById(R.id.end08);
        LinearLayout MessageLinearLayout=(LinearLayout)view.findViewById(R.id.LogoLinearLayout);
        // Tapping the logo row opens WebActivity with the cached mobile URL under the "URL" extra
        // and the domain under the CACHECOMPANYDOMAIN key.
        MessageLinearLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                String weburl=ParentActivity.cache.getAsString(StringUtil.CACHEMOBILEURL);
                intent.putExtra(URL,weburl);
                String domain=ParentActivity.cache.getAsString(StringUtil.CACHECOMPANYDOMAIN);
                intent.putExtra(StringUtil.CACHECOMPANYDOMAIN,domain);
                startActivity(intent);
            }
        });
        requestQueue= HelperVolley.getInstance().getRequestQueue();
        // The request URL is the report URL with the cached user token appended as a query
        // parameter.
        JsonObjectRequest ExpectRequest=new MyJsonObjectRequest(
                StringUtil.REPORTURL+"&token="+ParentActivity.cache.getAsString(ParentActivity.USERTOKEN),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is dismissed first so it closes even if parsing then fails.
                        dialog.dismiss();
                        // The raw response is cached under the "REPORTOBJECT" key before it is
                        // parsed.
                        ParentActivity.cache.put("REPORTOBJECT",response);
                        doJsonObject(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path warns the user and then parses the cached report object. If
                // nothing is cached, the null reaches doJsonObject, where the call on it throws
                // inside the try block and the exception message goes to LogUtil.
                dialog.dismiss();
                final Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.WEBWARN00), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                doJsonObject(ParentActivity.cache.getAsJSONObject(StringUtil.CACHEREPORTOBJECT));
            }
        });


        // The tag is set after the request is queued; Volley reads it when cancelAll runs, so
        // onDestroy still finds the request.
        requestQueue.add(ExpectRequest);
        ExpectRequest.setTag("Report");
        // Opens the dialler with StringUtil.TEL. ACTION_DIAL only fills in the number, and a
        // device without a dialler gets a short toast instead of a crash.
        LinearLayout unifycustomtel=(LinearLayout)view.findViewById(R.id.unifycustomtel);
        unifycustomtel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(StringUtil.TEL));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                }catch(ActivityNotFoundException e){
                    Toast.makeText(getActivity(), "未找到拨打电话程序", Toast.LENGTH_SHORT).show();
                }
            }
        });
        RadioGroup chartradiogroup=(RadioGroup)view.findViewById(R.id.chartradiogroup);
        radioenquiry=(RadioButton)view.findViewById(R.id.radioenquiry);
        radiovisit=(RadioButton)view.findViewById(R.id.radiovisit);
        // Each check runs both branches: the checked button gets the highlight colour and bottom
        // border, and the other button is reset to black text and a plain border.
        chartradiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Shows the inquiry chart and its range row and hides the visit ones. doJsonObject
                // draws only the visit chart, so the inquiry chart gets its data here, and only
                // when both arrays are non-null.
                if(checkedId==radioenquiry.getId()){
                    radioenquiry.setTextColor(getResources().getColor(R.color.mainlinecolor));
                    radioenquiry.setBackgroundResource(R.drawable.layoutbottombordergreen01);
                    WeekSpreadLineChart.setVisibility(View.VISIBLE);
                    WeekSpreadLineChart01.setVisibility(View.GONE);
                    visitlayoutmage.setVisibility(View.GONE);
                    enquriylayoutmage.setVisibility(View.VISIBLE);
                    if(inquriykey!=null&&inquiryvalue!=null){
                        //显示周询盘量信息
                        LineData lineData= ChartUtil.getLineDataForStringX(inquriykey,inquiryvalue, INQUIRY, getResources().getColor(R.color.chartgreencolor),getResources().getColor(R.color.mainlinecolor), getResources().getColor(R.color.mainlinecolor), getResources().getColor(R.color.mainlinecolor));
                        ChartUtil.showLineChart(WeekSpreadLineChart, lineData, -1, "");
                    }
                    // Keys are "MM-DD" strings with quotes already removed, so splitting on "-"
                    // gives month then day. Example keys ["12-30","12-31","01-02"] give start 12 /
                    // 30 and end 01 / 02. A key without "-" would throw here.
                    if(inquriykey!=null){
                        String s =inquriykey[0];
                        String[] strmonthday=s.split("-");
                        String monthenquriy=strmonthday[0];
                        String dayenquriy=strmonthday[1];
                        startmonthenquriy.setText(monthenquriy);
                        startdayenquriy.setText(dayenquriy);

                        String emonthenquriy=inquriykey[inquriykey.length-1].split("-")[0];
                        String edayenquriy=inquriykey[inquriykey.length-1].split("-")[1];
                        endmonthenquriy.setText(emonthenquriy);
                        enddayenquriy.setText(edayenquriy);
                    }
                }else{
                    radioenquiry.setTextColor(getResources().getColor(R.color.textblack));
                    radioenquiry.setBackgroundResource(R.drawable.layoutbottomborder);
                }
                // Mirror of the inquiry branch for visits: shows the visit chart and its range row
                // and redraws it from traffickey and trafficvalue in orange.
                if(checkedId==radiovisit.getId()){
                    radiovisit.setTextColor(getResources().getColor(R.color.mainlinecolor));
                    radiovisit.setBackgroundResource(R.drawable.layoutbottombordergreen01);
                    WeekSpreadLineChart.setVisibility(View.GONE);
                    WeekSpreadLineChart01.setVisibility(View.VISIBLE);
                    visitlayoutmage.setVisibility(View.VISIBLE);
                    enquriylayoutmage.setVisibility(View.GONE);
                    if(traffickey!=null&&trafficvalue!=null){
                        LineData lineData=ChartUtil.getLineDataForStringX(traffickey,trafficvalue, VISIT, getResources().getColor(R.color.chartorangecolor),getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange));
                        ChartUtil.showLineChart(WeekSpreadLineChart01, lineData, -1, "");
                    }
                    // Same month and day split as for inquiries; doJsonObject sets these labels
                    // too, so selecting visits again shows the same range.
                    if(traffickey!=null){
                        String s =traffickey[0];
                        String[] strmonthday=s.split("-");
                        String month=strmonthday[0];
                        String day=strmonthday[1];
                        startmonth.setText(month);
                        startday.setText(day);

                        String emonth=traffickey[traffickey.length-1].split("-")[0];
                        String eday=traffickey[traffickey.length-1].split("-")[1];
                        endmonth.setText(emonth);
                        endday.setText(eday);
                    }
                }else{
                    radiovisit.setTextColor(getResources().getColor(R.color.textblack));
                    radiovisit.setBackgroundResource(R.drawable.layoutbottomborder);
                }
            }
        });

        return view;
    }
    /**
     * Parses a report JSON object and draws every chart it contains. All steps share one try
     * block, so the first exception stops the remaining sections and leaves charts already drawn
     * as they are. It runs on Volley's response or error callback and writes the shared array
     * fields read by the radio listener.
     */
    private void doJsonObject(JSONObject response){
            try {
            // The image cache returns null and stores nothing, so each call builds a new loader
            // and the logo is fetched from the network again.
            ImageLoader imageLoader = new ImageLoader(this.requestQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String key) {
                    return null;
                }

                @Override
                public void putBitmap(String key, Bitmap bitmap) {
                }
            });
            // The logo address is read from the cache key "LOGOURL", not from the response.
            String logourl = ParentActivity.cache.getAsString("LOGOURL");
            networkImageView.setImageUrl(logourl, imageLoader);
                // Only a result value of 0 is parsed; any other result leaves every chart
                // untouched.
                if (response.has("result")&&response.getInt("result")==0) {
                    if (response.has("data")) {
                        // Each nested section is rebuilt from its text form, so a value that is
                        // not a JSON object throws here and ends the parse.
                        JSONObject dataobject = new JSONObject(response.get("data").toString());
                        if (dataobject.has("week")) {
                            // The weekly inquiry object is flattened to text, its braces removed
                            // and the text split on commas into quoted key:value entries. Example
                            // {"03-05":12,"02-28":7} gives the entries "03-05":12 and "02-28":7
                            // with their quotes. Values containing commas or braces would be split
                            // apart.
                            JSONObject weekobject = new JSONObject(dataobject.get("week").toString());
                            if (weekobject.has("inquiry")) {
                                JSONObject weekobjectjson = new JSONObject(weekobject.get("inquiry").toString());
                                String weekobjectjsonstr = weekobjectjson.toString();
                                weekobjectjsonstr=weekobjectjsonstr.replace("}", "");
                                weekobjectjsonstr=weekobjectjsonstr.replace("{","");
                                String[] strinquiryvaluekey=weekobjectjsonstr.split(",");
                                // Entries are sorted as plain text, and since each begins with its
                                // quoted key, this orders them by key. Example:
                                // {"03-05":12,"02-28":7} becomes "02-28":7 then "03-05":12. The
                                // order matches the calendar for fixed-width month-day keys. When
                                // the entries span the year end, the January entries are moved
                                // after the December ones.
                                Arrays.sort(strinquiryvaluekey);
                                // The sort puts January keys first, so a week such as 12-30 to
                                // 01-02 needs its January entries rotated to the end.
                                orderAcrossYearEnd(strinquiryvaluekey);
                                // Rebuilds one string with a comma before each entry. Example:
                                // entries A and B give ",A,B", which the substring below turns
                                // into "{A,B}".
                                int len = strinquiryvaluekey.length;
                                String inquiryvaluekeysrt = "";
                                for (int i = 0; i < len; i++) {
                                    inquiryvaluekeysrt += ("," + strinquiryvaluekey[i]);
                                }
                                // An empty inquiry object gives one empty entry, so it is not
                                // rebuilt and the weekly inquiry arrays are cleared instead.
                                if (weekobjectjson.length() > 0) {
                                inquiryvaluekeysrt = "{" + inquiryvaluekeysrt.substring(1) + "}";
                                // Both arrays come from the same ordered string, so value i and
                                // key i always belong to the same day.
                                inquiryvalue = analyzeJsonToArray(inquiryvaluekeysrt, "value");
                                inquriykey = analyzeJsonToArray(inquiryvaluekeysrt, "key");
                                } else {
                                    inquiryvalue = null;
                                    inquriykey = null;
                                }
                            }
                            //访问信息
                            if (weekobject.has("traffic")) {
                                JSONObject trafficobjectjson = new JSONObject(weekobject.get("traffic").toString());
                                String trafficobjectjsonstr = trafficobjectjson.toString();
                                trafficobjectjsonstr = trafficobjectjsonstr.replace("}", "");
                                trafficobjectjsonstr = trafficobjectjsonstr.replace("{", "");
                                String[] strtrafficvaluekey = trafficobjectjsonstr.split(",");
                                Arrays.sort(strtrafficvaluekey);
                                orderAcrossYearEnd(strtrafficvaluekey);
                                int len1 = strtrafficvaluekey.length;
                                String trafficvaluekeysrt = "";
                                for (int i = 0; i < len1; i++) {
                                    trafficvaluekeysrt += ("," + strtrafficvaluekey[i]);
                                }
                                if (trafficobjectjson.length() > 0) {
                                trafficvaluekeysrt = "{" + trafficvaluekeysrt.substring(1) + "}";
                                trafficvalue = analyzeJsonToArray(trafficvaluekeysrt, "value");
                                traffickey = analyzeJsonToArray(trafficvaluekeysrt, "key");
                                // Drawn in orange with the VISIT label; this is the only weekly
                                // chart drawn during parsing.
                                LineData lineData = ChartUtil.getLineDataForStringX(traffickey, trafficvalue, VISIT, getResources().getColor(R.color.chartorangecolor), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange));
                                ChartUtil.showLineChart(WeekSpreadLineChart01, lineData, -1, "");
                                if(traffickey!=null){
                                    // Splits the first and last keys into the visit range labels,
                                    // as the radio listener does.
                                    String s =traffickey[0];
                                    String[] strmonthday=s.split("-");
                                    String month=strmonthday[0];
                                    String day=strmonthday[1];
                                    startmonth.setText(month);
                                    startday.setText(day);

                                    String emonth=traffickey[traffickey.length-1].split("-")[0];
                                    String eday=traffickey[traffickey.length-1].split("-")[1];
                                    endmonth.setText(emonth);
                                    endday.setText(eday);
                                }
                                } else {
                                    trafficvalue = null;
                                    traffickey = null;
                                }
                            }
                        }
                    // The month section holds independent sub-objects, each parsed only when its
                    // key is present.
                    if (dataobject.has("month")) {
                        JSONObject monthobjectjson = new JSONObject(dataobject.get("month").toString());
                        if (monthobjectjson.has("inquiry_month")) {
                        // inquiry_month supplies the categories and the counts for the monthly
                        // inquiry line chart; each JSON element is copied as its string form.
                        JSONObject inquirymonthinquiry= new JSONObject(monthobjectjson.get("inquiry_month").toString());
                        if (inquirymonthinquiry.has("inquiry_num_categories")) {
                        JSONArray inquirymonthinquiry_num_categories= new JSONArray(inquirymonthinquiry.get("inquiry_num_categories").toString());
                        inquirymonthcategories=new String[inquirymonthinquiry_num_categories.length()];
                        for(int i=0;i<inquirymonthinquiry_num_categories.length();i++){
                            inquirymonthcategories[i]=inquirymonthinquiry_num_categories.get(i).toString();


                        }
                        }
                        if (inquirymonthinquiry.has("inquiry_num_series")) {
                            JSONArray inquirymonthinquiry_num_series= new JSONArray(inquirymonthinquiry.get("inquiry_num_series").toString());
                            inquirymonthseries=new String[inquirymonthinquiry_num_series.length()];
                            for(int i=0;i<inquirymonthinquiry_num_series.length();i++){
                                inquirymonthseries[i]=inquirymonthinquiry_num_series.get(i).toString();
                            }

                        }

                    // The chart is drawn even when a key is missing, using whatever the fields
                    // already hold, possibly values from an earlier report.
                    LineData  lineData=ChartUtil.getLineDataForStringX(inquirymonthcategories,inquirymonthseries,"每月询盘数量报告",getResources().getColor(R.color.chartorangered),getResources().getColor(R.color.textrad), getResources().getColor(R.color.textrad), getResources().getColor(R.color.textrad));
                    ChartUtil.showLineChart(MonthInquiryNumberSpreadLineChart,lineData,-1,"");
                        // Offsets the chart view's horizontal scroll by -5 pixels.
                        MonthInquiryNumberSpreadLineChart.setScrollX(-5);

                        // The range label starts at index 1, not 0, and each "-" becomes "."; with
                        // one category or none, both labels show the placeholder text instead.
                        if(inquirymonthcategories.length>1){
                            startyearmonth08.setText(inquirymonthcategories[1].replace("-","."));
                            endyearmonth08.setText(inquirymonthcategories[inquirymonthcategories.length-1].replace("-","."));
                        }else{
                            startyearmonth08.setText("初期报告");
                            endyearmonth08.setText("初期报告");
                        }

                    }
                        //Region报告
                    if (monthobjectjson.has("inquiry_area")) {
                        JSONObject inquiry_area= new JSONObject(monthobjectjson.get("inquiry_area").toString());
                        if (inquiry_area.has("inquiry_area_series")
                                && !"null".equals(inquiry_area.get("inquiry_area_series").toString())) {

                            // Each element's text loses its brackets and quotes and is split on
                            // the comma. Example ["Asia",40.5] gives the name Asia and the value
                            // "40.5". A name containing a comma would be cut short.
                            JSONArray inquiryareaarray= new JSONArray(inquiry_area.get("inquiry_area_series").toString());
                            String[]inquiryareastr=new String[inquiryareaarray.length()];
                            xname=new String[inquiryareaarray.length()];
                            yper=new String[inquiryareaarray.length()];
                            for(int i=0;i<inquiryareaarray.length();i++){
                                inquiryareastr[i]=inquiryareaarray.getString(i).replace("[","").replace("]","");
                                xname[i]=inquiryareastr[i].split(",")[0].replace("\"","").replace("\"","");
                                yper[i]=inquiryareastr[i].split(",")[1];
                            }

                        }

                        // The pie is drawn even when the series was null, so it then uses the
                        // earlier xname and yper, which may still be null.
                        PieData pieData=ChartUtil.getPieData(xname,yper);
                        ChartUtil.showPieChart(MonthInquiryRegionSpreadLineChart,pieData,"");
                    }
                        //--------------------------------------------------------------------------
                        //买家询盘
                        if (monthobjectjson.has("buyer_month")) {
                            // Buyer categories and series feed an orange line chart, built the
                            // same way as the monthly inquiry chart.
                            JSONObject inquiry_month= new JSONObject(monthobjectjson.get("buyer_month").toString());
                            if (inquiry_month.has("inquiry_buyer_categories")) {

                                JSONArray inquiryproduct_inquiry_buyer_categories= new JSONArray(inquiry_month.get("inquiry_buyer_categories").toString());
                                buyermonthcategories=new String[inquiryproduct_inquiry_buyer_categories.length()];
                                for(int i=0;i<inquiryproduct_inquiry_buyer_categories.length();i++){
                                    buyermonthcategories[i]=inquiryproduct_inquiry_buyer_categories.get(i).toString();
                                }
                            }
                            if (inquiry_month.has("inquiry_buyer_series")) {
                                JSONArray inquiryproduct_inquiry_buyer_series= new JSONArray(inquiry_month.get("inquiry_buyer_series").toString());
                                buyermonthseries=new String[inquiryproduct_inquiry_buyer_series.length()];
                                for(int i=0;i<inquiryproduct_inquiry_buyer_series.length();i++){
                                    buyermonthseries[i]= inquiryproduct_inquiry_buyer_series.get(i).toString();
                                }

                            }

                            LineData   buyerlineData=ChartUtil.getLineDataForStringX(buyermonthcategories,buyermonthseries,"本月询盘买家报告", getResources().getColor(R.color.chartorangecolor),getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange), getResources().getColor(R.color.textorange));
                            ChartUtil.showLineChart(MonthInquiryBuyerSpreadLineChart,buyerlineData,-1,"");
                            MonthInquiryBuyerSpreadLineChart.setScrollX(-5);
                        }

                        //--------------------------------------------------------------------------
                        //customervisit
                        if (monthobjectjson.has("uv_month")) {
                            JSONObject uv_month= new JSONObject(monthobjectjson.get("uv_month").toString());
                            if (uv_month.has("traffic_categories")) {

                                JSONArray traffic_categories= new JSONArray(uv_month.get("traffic_categories").toString());
                                trafficercategories=new String[traffic_categories.length()];
                                for(int i=0;i<traffic_categories.length();i++){
                                    trafficercategories[i]=traffic_categories.get(i).toString();
                                }
                            }
                            if (uv_month.has("traffic_series")) {
                                JSONArray traffic_series= new JSONArray(uv_month.get("traffic_series").toString());
                                // traffic_series needs at least two objects: index 0 fills the
                                // first bar set and index 1 the second. With fewer, get throws and
                                // all later month sections are skipped.
                                JSONObject trafficseries1= new JSONObject(traffic_series.get(0).toString());

                                if(trafficseries1.has("data")){
                                    JSONArray data= new JSONArray(trafficseries1.get("data").toString());
                                    hometrafficerseries=new String[data.length()];
                                    for(int i=0;i<data.length();i++){
                                        // Brackets are stripped from each element so that a
                                        // one-item array such as [5] becomes "5"; a plain number
                                        // is kept as it is.
                                        hometrafficerseries[i]= data.get(i).toString().replace("[","").replace("]","");

                                    }
                                }

                                JSONObject trafficseries01= new JSONObject(traffic_series.get(1).toString());
                                if(trafficseries01.has("data")){
                                    JSONArray data= new JSONArray(trafficseries01.get("data").toString());
                                    abroadtrafficerseries=new String[data.length()];
                                    for(int i=0;i<data.length();i++){
                                        abroadtrafficerseries[i]= data.get(i).toString().replace("[","").replace("]","");

                                    }
                                }
                            }
                            // Two bar sets share the categories, each with its own label and
                            // colour.
                            BarData barData=ChartUtil.getBarData(trafficercategories,hometrafficerseries,abroadtrafficerseries,"全部访客","国外访客", Color.rgb(114, 188, 223),Color.rgb(166, 188, 222));
                            ChartUtil.showBarChart(MonthTrafficSpreadLineChart, barData, "");
                        }
                        //----------------------------------------------------------------------
                        if (monthobjectjson.has("inquiry_cate")) {
                            // inquiry_cate is drawn as a single bar set; the second series is null
                            // and its colour 0.
                            JSONObject inquiry_cate= new JSONObject(monthobjectjson.get("inquiry_cate").toString());
                            if (inquiry_cate.has("inquiry_cate_categories")) {

                                JSONArray inquiry_cate_categories= new JSONArray(inquiry_cate.get("inquiry_cate_categories").toString());
                                inquirycatecategoriesstr=new String[inquiry_cate_categories.length()];
                                for(int i=0;i<inquiry_cate_categories.length();i++){
                                    // Both arrays are stored in reverse order, i taking element
                                    // length-1-i. Example ["a","b","c"] becomes ["c","b","a"].
                                    // Labels and counts stay paired only when both lists have the
                                    // same length.
                                    inquirycatecategoriesstr[i]= inquiry_cate_categories.get(inquiry_cate_categories.length()-1-i).toString();
                                }

                            }
                            if (inquiry_cate.has("inquiry_cate_series")) {
                                JSONArray inquiry_cate_series= new JSONArray(inquiry_cate.get("inquiry_cate_series").toString());
                                inquirycateseriesstr=new String[inquiry_cate_series.length()];
                                for(int i=0;i<inquiry_cate_series.length();i++){
                                    inquirycateseriesstr[i]= inquiry_cate_series.get(inquiry_cate_series.length()-1-i).toString();
                                }
                            }
                            BarData inquirynature=ChartUtil.getBarData(inquirycatecategoriesstr,inquirycateseriesstr,null,"每月询盘分类报告","", Color.rgb(116, 188, 222),0);
                            ChartUtil.showBarChart(MonthInquiryTypeSpreadLineChart,inquirynature,"");
                        }
                        if (monthobjectjson.has("inquiry_star")) {
                            // Star ratings are drawn as a pie; the JSON null check hides the whole
                            // star layout instead of drawing it.
                            JSONObject inquiryareaarray= new JSONObject(monthobjectjson.get("inquiry_star").toString());
                            if (inquiryareaarray.has("inquiry_star_series")) {
                                if(!"null".equals(inquiryareaarray.get("inquiry_star_series").toString())){
                                    JSONArray inquiryareaarray01= new JSONArray(inquiryareaarray.get("inquiry_star_series").toString());
                                    String inquirystarstr[]=new String[inquiryareaarray01.length()];
                                    String inquirystarxnum[]=new String[inquiryareaarray01.length()];
                                    String inquirystarypername[]=new String[inquiryareaarray01.length()];
                                    for(int i=0;i<inquiryareaarray01.length();i++){
                                        // Parsed like the region pairs: brackets and quotes are
                                        // removed and the first comma separates the label from its
                                        // value.
                                        inquirystarstr[i]=inquiryareaarray01.getString(i).replace("[","").replace("]","");
                                        inquirystarxnum[i]=inquirystarstr[i].split(",")[0].replace("\"","").replace("\"","");
                                        inquirystarypername[i]=inquirystarstr[i].split(",")[1];
                                    }
                                    PieData pieData=ChartUtil.getPieData(inquirystarxnum,inquirystarypername);
                                    ChartUtil.showPieChart(MonthInquiryStarChart,pieData,"");

                                    // The legend is changed after the chart is shown: a 10-unit
                                    // form, black text, placed below the chart and centred.
                                    Legend mLegend = MonthInquiryStarChart.getLegend();
                                    mLegend.setFormSize(10);
                                    mLegend.setTextColor(Color.BLACK);
                                    mLegend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
                                }else{
                                    starlayout.setVisibility(View.GONE);
                                }

                            }
                        }
                        //--------------------------------------------------------------------------------------------------------------
                        if (monthobjectjson.has("product_add")) {
                            // product_add fills the content-count bar chart, then a caption from
                            // the last category and last value.
                            JSONObject product_add_categories= new JSONObject(monthobjectjson.get("product_add").toString());
                            if (product_add_categories.has("site_content_num_categories")) {

                                JSONArray site_content_num_categories= new JSONArray(product_add_categories.get("site_content_num_categories").toString());
                                xsitecontentnumcategories=new String[site_content_num_categories.length()];
                                for(int i=0;i<site_content_num_categories.length();i++){
                                    xsitecontentnumcategories[i]= site_content_num_categories.get(i).toString();
                                }
                            }
                            if (product_add_categories.has("site_content_num_series")) {
                                JSONArray site_content_num_series= new JSONArray(product_add_categories.get("site_content_num_series").toString());
                                ysitecontentnumseries=new String[site_content_num_series.length()];
                                for(int i=0;i<site_content_num_series.length();i++){
                                    ysitecontentnumseries[i]= site_content_num_series.get(i).toString();
                                }
                            }
                            BarData productbarData=ChartUtil.getBarData(xsitecontentnumcategories,ysitecontentnumseries,null,"有效产品","",Color.rgb(114, 188, 223),0);
                            ChartUtil.showBarChart(monthsitecontentnumchart, productbarData, "");
                            // An empty category or series array makes the index -1 and throws,
                            // which ends the parse in the outer catch.
                            String messagestrone=xsitecontentnumcategories[xsitecontentnumcategories.length-1];
                            String messagestrtow=ysitecontentnumseries[ysitecontentnumseries.length-1];
                            String sitecontentinstructionstr="截至 "+messagestrone+"，贸易通网站上包含"+messagestrtow+"个有效产品（包括普通产品和卖点产品）。";
                            sitecontentinstruction.setText(sitecontentinstructionstr);

                        }
                        //----------------------------------------------------------------------------------------------------------------------
                        //product_details
                        if (monthobjectjson.has("product_remark")) {
                            // product_remark fills the detail-level bar chart, whose left axis is
                            // capped at 6 before the chart is shown.
                            JSONObject product_remark= new JSONObject(monthobjectjson.get("product_remark").toString());
                            if (product_remark.has("site_detail_level_categories")) {

                                JSONArray site_detail_level_categories= new JSONArray(product_remark.get("site_detail_level_categories").toString());
                                xsitedetaillevelcategories=new String[site_detail_level_categories.length()];
                                for(int i=0;i<site_detail_level_categories.length();i++){
                                    xsitedetaillevelcategories[i]= site_detail_level_categories.get(i).toString();
                                }
                            }
                            if (product_remark.has("site_detail_level_series")) {
                                JSONArray site_detail_level_series= new JSONArray(product_remark.get("site_detail_level_series").toString());
                                ysitedetaillevelseries=new String[site_detail_level_series.length()];
                                for(int i=0;i<site_detail_level_series.length();i++){
                                    ysitedetaillevelseries[i]= site_detail_level_series.get(i).toString();
                                }
                            }
                            BarData productbarData=ChartUtil.getBarData(xsitedetaillevelcategories,ysitedetaillevelseries,null,"","",Color.rgb(166, 188, 222),0);
                            monthproductremarkchart.getAxisLeft().setAxisMaxValue(6.0F);
                            ChartUtil.showBarChart(monthproductremarkchart, productbarData, "");
                            // A legend form size of 0 shrinks the colour marker of this unlabelled
                            // set to nothing; the picture and update charts do the same.
                            Legend  productremarkLegend=monthproductremarkchart.getLegend();
                            productremarkLegend.setFormSize(0);

                        }
                        //-------------------------------------------------------------------------------------------------------------------------
                        //product_picture
                        if (monthobjectjson.has("product_picture")) {
                            // product_picture fills the photo-count bar chart in the same way.
                            JSONObject product_picture= new JSONObject(monthobjectjson.get("product_picture").toString());
                            if (product_picture.has("site_photo_num_categories")) {

                                JSONArray site_photo_num_categories= new JSONArray(product_picture.get("site_photo_num_categories").toString());
                                xsitephotonumcategories=new String[site_photo_num_categories.length()];
                                for(int i=0;i<site_photo_num_categories.length();i++){
                                    xsitephotonumcategories[i]= site_photo_num_categories.get(i).toString();
                                }
                            }
                            if (product_picture.has("site_photo_num_series")) {
                                JSONArray site_photo_num_series= new JSONArray(product_picture.get("site_photo_num_series").toString());
                                ysitephotonumseries=new String[site_photo_num_series.length()];
                                for(int i=0;i<site_photo_num_series.length();i++){
                                    ysitephotonumseries[i]= site_photo_num_series.get(i).toString();
                                }
                            }
                            BarData productbarDataxx=ChartUtil.getBarData(xsitephotonumcategories,ysitephotonumseries,null,"","",Color.rgb(114, 188, 223),0);
                            ChartUtil.showBarChart(monthproductpicturechart, productbarDataxx, "");
                            Legend  productremarkLegendxx=monthproductpicturechart.getLegend();
                            productremarkLegendxx.setFormSize(0);


                        }
                        //-------------------------------------------------------------------------------------------------------------------------
                        //product_update
                        if (monthobjectjson.has("product_update")) {
                            // product_update fills the content-update bar chart, and its caption
                            // is chosen by the number of categories.
                            JSONObject product_update= new JSONObject(monthobjectjson.get("product_update").toString());
                            if (product_update.has("site_content_update_categories")) {

                                JSONArray site_content_update_categories= new JSONArray(product_update.get("site_content_update_categories").toString());
                                xsitecontentupdatecategories=new String[site_content_update_categories.length()];
                                for(int i=0;i<site_content_update_categories.length();i++){
                                    xsitecontentupdatecategories[i]= site_content_update_categories.get(i).toString();
                                }
                            }
                            if (product_update.has("site_content_update_series")) {
                                JSONArray site_content_update_series= new JSONArray(product_update.get("site_content_update_series").toString());
                                ysitecontentupdateseries=new String[site_content_update_series.length()];
                                for(int i=0;i<site_content_update_series.length();i++){
                                    ysitecontentupdateseries[i]= site_content_update_series.get(i).toString();
                                }
                            }
                            BarData productbarDataxxx=ChartUtil.getBarData(xsitecontentupdatecategories,ysitecontentupdateseries,null,"","",Color.rgb(166, 188, 222),0);
                            ChartUtil.showBarChart(monthproductupdatechart, productbarDataxxx, "");
                            Legend  productremarkLegendxxx=monthproductupdatechart.getLegend();
                            productremarkLegendxxx.setFormSize(0);
                            // With more than two categories the caption spans index 1 to the last.
                            // With exactly two it uses index 1, every "-" turned into the year
                            // character and the month character appended. With one it uses index
                            // 0. With none, index 0 throws.
                            if(xsitecontentupdatecategories.length>2){
                                String stringxy="在 "+xsitecontentupdatecategories[1]+" 至 "+xsitecontentupdatecategories[xsitecontentupdatecategories.length-1]+" 之间更新或新增的产品数量。";
                                productupdateinstruction.setText(stringxy);
                            }else if(xsitecontentupdatecategories.length==2){
                                String stringxy="在"+xsitecontentupdatecategories[1].replace("-","年")+"月期间更新或新增的产品数量。";
                                productupdateinstruction.setText(stringxy);
                            }else{
                                String stringxy="在"+xsitecontentupdatecategories[0]+"期间更新或新增的产品数量。";
                                productupdateinstruction.setText(stringxy);
                            }

                        }
                    }

                }


            }
            }
                 catch (Exception e) {
                // Any parse or drawing failure ends here; only the exception message is passed to
                // LogUtil.
                LogUtil.i(TAG, e.getMessage());
            }

    }

    /**
     * Moves leading January entries after trailing December entries in a sorted entry array.
     */
    private static void orderAcrossYearEnd(String[] entries){
        // Runs only when the sorted array starts with a January key and ends with a December key.
        // Keys still carry their opening quote, hence the "\"01-" prefix. An all-January array
        // fails the December test and stays as it is.
        if (entries.length > 1 && entries[0].startsWith("\"01-")
                && entries[entries.length - 1].startsWith("\"12-")) {
            // n counts the leading January entries.
            int n = 0;
            while (n < entries.length && entries[n].startsWith("\"01-")) {
                n++;
            }
            // Rotates the array in place: the January head is saved, the rest shifted to the front
            // and the head copied to the end. Example ["01-02":3, "12-30":5, "12-31":4] with n = 1
            // becomes ["12-30":5, "12-31":4, "01-02":3]. The caller's array is changed.
            String[] head = Arrays.copyOfRange(entries, 0, n);
            System.arraycopy(entries, n, entries, 0, entries.length - n);
            System.arraycopy(head, 0, entries, entries.length - n, n);
        }
    }

    /**
     * Strips braces and every quote from a flat object string, splits it on commas, then splits
     * each entry on ":". "key" returns the parts before the first colon and "value" the parts
     * after it; any other selector returns null. Example "{\"03-05\":12,\"02-28\":7}" gives keys
     * ["03-05","02-28"] and values ["12","7"]. An entry without a colon makes "value" throw, and a
     * key containing a colon is cut at it.
     */
    private String[] analyzeJsonToArray(String objectjsonstr,String str){
        String[] strarray=null;
        objectjsonstr=objectjsonstr.replace("}", "");
        objectjsonstr=objectjsonstr.replace("{","");
        objectjsonstr=objectjsonstr.replace("\"","");
        String[] strinquiryvaluekey=objectjsonstr.split(",");
        switch (str){
            case "key":
                 strarray=new String[strinquiryvaluekey.length];
                for(int i=0;i<strinquiryvaluekey.length;i++){
                    strarray[i]=strinquiryvaluekey[i].split(":")[0];

                }
                break;
            case "value":
                 strarray=new String[strinquiryvaluekey.length];
                for(int i=0;i<strinquiryvaluekey.length;i++){
                    strarray[i]=strinquiryvaluekey[i].split(":")[1];
                }
                break;
        }
        return strarray;
    }
    /**
     * Cancels every queued request tagged "Report", so Volley does not deliver its listeners after
     * the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.requestQueue.cancelAll("Report");
    }
    /**
     * Only passes the hidden state on; showing the fragment again does not reload the report.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
