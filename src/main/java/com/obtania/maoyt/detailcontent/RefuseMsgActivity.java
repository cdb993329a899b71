/*
 * Shows a list of preset reasons, taken from the "msglist" extra, as checkable rows, plus a
 * free-text box. On confirm it joins the checked reasons and any typed text into one
 * semicolon-separated message and sends it by GET with the item id and type=2. onCreate binds the
 * views in initview before initdata fills the adapter and before addListener attaches handlers,
 * because both read the fields initview sets. The datalist of Mitem is shared state: the row-click
 * handler flips its flags, the adapter draws them and the confirm handler reads them. A zero
 * "result" reports result code 2 to the caller and closes the screen.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.StringUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class RefuseMsgActivity extends ParentActivity {
    TextView title;
    ImageView back;
    TextView text1;
    TextView text2;
    TextView text3;

    /**
     * Raw reason strings from the intent; initdata iterates them, so the extra must be present or
     * the loop throws.
     */
    ArrayList<String> list;
    /**
     * One Mitem per string of list, in the same order, so an adapter position is also an index
     * here.
     */
    ArrayList<Mitem> datalist;
    ListView listView;
    TextView ensure;
    EditText editText;
    LinearLayout liner1;
    String iid;
    Myadpter myadpter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_refuse_msg;
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        iid=intent.getStringExtra("iid");
        // Unchecked cast of the serializable extra; a missing extra leaves list null.
        list = (ArrayList<String>) intent.getSerializableExtra("msglist");
        initview();
        initdata();
        addListener();

    }

    private void initdata() {
        String tag=getIntent().getStringExtra("tag");
        // Only the "xunpan" tag swaps the title and hint texts and hides text1; any other tag
        // keeps the texts from the layout.
        if ("xunpan".equals(tag)){
            title.setText("拒绝询盘");
            text1.setVisibility(View.GONE);
            text2.setText("1.填写拒绝理由,有助于为您推荐更高质量询盘。");
            text3.setText("2.该信息将进入您的‘询盘回收站’，如果需要可以重新确认。");
        }
        // Every reason starts unchecked.
        datalist=new ArrayList<Mitem>();
        for (String s:list) {
            Mitem mitem=new Mitem(s,false);
            datalist.add(mitem);
        }
        myadpter=new Myadpter();
        listView.setAdapter(myadpter);
        // Must run after setAdapter, since it reads the adapter back from the ListView and returns
        // early when there is none.
        setListViewHeightBasedOnChildren(listView);
    }

    private void addListener() {
        // Touching the container moves focus onto it and away from the EditText, then hides the
        // keyboard; returning false leaves the touch unconsumed so other handling still runs.
        liner1.setOnTouchListener((View v, MotionEvent event)->{
            liner1.setFocusable(true);
            liner1.setFocusableInTouchMode(true);
            liner1.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(liner1.getWindowToken(),0);
            return false;
        });
        // Toggles the tapped row's flag and redraws through notifyDataSetChanged, then drops focus
        // and the keyboard the same way the container touch does.
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id)->{
                if (datalist.get(position).ischeck()){
                    datalist.get(position).setIscheck(false);
                }else{
                    datalist.get(position).setIscheck(true);
                }
                myadpter.notifyDataSetChanged();
                liner1.setFocusable(true);
                liner1.setFocusableInTouchMode(true);
                liner1.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(liner1.getWindowToken(),0);
        });
        back.setOnClickListener((View v)->{
                finish();
        });
        ensure.setOnClickListener((View v)->{
                // Example: with reasons A and C checked and "X" typed, msg becomes "A;C;X;", so
                // every part, the last one included, ends in a semicolon; nothing checked and an
                // empty box give "".
                String msg="";
                for (Mitem mitem:datalist) {
                    if (mitem.ischeck()){
                        msg+=mitem.getString()+";";
                    }
                }
                if (editText.getText().toString()!=null&&!"".equals(editText.getText().toString())){
                    msg+=editText.getText().toString()+";";
                }

                String url = null;
                try {
                    // Only msg is URL-encoded as UTF-8; the token and iid are appended as they
                    // are. If encoding throws, the exception is printed and url stays null.
                    url =StringUtil.SET_XUNPAN_TAG_URL+"&token=" + cache.getAsString(ParentActivity.USERTOKEN) + "&iid="+iid+"&type=2"+"&msg="+URLEncoder.encode(msg,"utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Response.Listener<JSONObject> listener = (JSONObject response) -> {
                    try {
                        int result = response.getInt("result");
                        // Only result 0 counts as success; other values, or a missing or non-int
                        // "result" caught by the empty catch, leave the screen open with no
                        // message.
                        if (result == 0) {
                            Toast toast;
                            if ("xunpan".equals(getIntent().getStringExtra("tag"))){
                                toast =Toast.makeText(RefuseMsgActivity.this, "你已拒绝该条询盘!", Toast.LENGTH_SHORT);
                            }else{
                                toast =Toast.makeText(RefuseMsgActivity.this, "你已拒绝该条采购意向!", Toast.LENGTH_SHORT);
                            }
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            // Reports result code 2 with an empty intent before closing.
                            setResult(2,new Intent());
                            finish();
                        }
                    } catch (Exception e) {
                    }
                };
                Response.ErrorListener errorListener = (VolleyError error) -> {
                    Toast toast = Toast.makeText(RefuseMsgActivity.this, getResources().getString(R.string.WEBWARN), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                };
                JsonObjectRequest request = new MyJsonObjectRequest(url, listener, errorListener);
                // The tag groups this request in the shared Volley queue so it can be cancelled by
                // tag.
                request.setTag("yixiangsettag");
                HelperVolley.getInstance().getRequestQueue().add(request);


        });

    }
    /*
             * 判断软键盘是否打开
             * */
    private boolean isSoftShowing() {
        //获取当前屏幕内容的高度
        int screenHeight = getWindow().getDecorView().getHeight();
        //获取View可见区域的bottom
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Any gap between the decor height and the visible bottom counts as shown, e.g. height
        // 1920 with bottom 1200 gives true.
        return screenHeight - rect.bottom != 0;
    }


    private void initview() {
        text3= (TextView) findViewById(R.id.text3);
        text1= (TextView) findViewById(R.id.text1);
        text2= (TextView) findViewById(R.id.text2);
        title= (TextView) findViewById(R.id.text);
        back= (ImageView) findViewById(R.id.back_iv);
        ensure= (TextView) findViewById(R.id.ensure);
        editText= (EditText) findViewById(R.id.edittext);
        listView= (ListView) findViewById(R.id.listView);
        liner1= (LinearLayout) findViewById(R.id.liner1);
    }

    /**
     * dip转为PX     */
    public int dip2px(Context context, float dipValue) {
        float fontScale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 20dp at density 2.625 gives 52.5
        // + 0.5 = 53.
        return (int) (dipValue * fontScale + 0.5f);
    }
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter  listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        //这里的宽度需要减去两边的padding
        int widthSpec = View.MeasureSpec.makeMeasureSpec( getWindowManager().getDefaultDisplay().getWidth()-dip2px(this,20), View.MeasureSpec.AT_MOST);
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // Passing null as convertView makes the adapter inflate a fresh row for each position,
            // so measuring never disturbs rows on screen.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(widthSpec , 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        //添加分割线高度
        params.height = totalHeight+(listView.getDividerHeight()*Math.max(0, listAdapter.getCount()-1));
        listView.setLayoutParams(params);
    }
    /**
     * Adapter over datalist with one row per Mitem; the position serves as the item id.
     */
    class Myadpter extends BaseAdapter{

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Myhodler myhodler;
            // A row is inflated only when none is recycled, and its holder is stored as the tag so
            // recycled rows skip findViewById.
            if (convertView==null){
                myhodler=new Myhodler();
                convertView=View.inflate(RefuseMsgActivity.this,R.layout.refuslist_items,null);
                myhodler.checkBox= (CheckBox) convertView.findViewById(R.id.rdio1);
                myhodler.textView= (TextView) convertView.findViewById(R.id.text1);
                convertView.setTag(myhodler);
            }
            myhodler= (Myhodler) convertView.getTag();
            myhodler.textView.setText(datalist.get(position).getString());
            // Set on every bind, so a recycled checkbox shows this row's flag and not the state of
            // the row it last showed.
            myhodler.checkBox.setChecked(datalist.get(position).ischeck());
            return convertView;
        }
        class Myhodler{
            CheckBox checkBox;
            TextView textView;
        }
    }
    /**
     * Pairs a reason's text with its checked flag; the confirm handler joins the text only when
     * the flag is set.
     */
    class Mitem{
        boolean ischeck;
        String string;

        public Mitem(String string, boolean ischeck) {
            this.string = string;
            this.ischeck = ischeck;
        }

        public String getString() {
            return string;
        }

        public void setString(String string) {
            this.string = string;
        }

        public boolean ischeck() {
            return ischeck;
        }

        public void setIscheck(boolean ischeck) {
            this.ischeck = ischeck;
        }
    }
}
