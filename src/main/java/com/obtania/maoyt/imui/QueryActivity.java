/*
 * Search screen that keeps a per-user history of submitted queries and returns the entered text to
 * the calling activity. The history is loaded from cache under the ALIASUID value plus
 * "QUREYLIST", offered as autocomplete suggestions, and saved back after every change. Submitting
 * with the button or the keyboard's search action appends the text, puts it in a "BUNDLE" extra
 * under "QUERYCONTENT" and finishes; the back area returns the string "null" instead.
 */
package com.obtania.maoyt.imui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.customadapter.AutoCompleteTextViewAdapter;

import java.util.ArrayList;

/**
 * 聊天搜索页
 *
 */
public class QueryActivity extends ParentActivity {

    AutoCompleteTextView auto;
    Button querybutton;
    //autocomplete的数据列表（搜索记录）
    private ArrayList<String> mOriginalValues = new ArrayList<String>();
    private ImageView close;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so the layout id and the
        // no-title flag are set ahead of super.onCreate.
        layoutid = R.layout.activity_query;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//请求无标题栏
        super.onCreate(savedInstanceState);

        String aliasuid = (String) cache.getAsString("ALIASUID");
        // With nothing cached the empty list is stored; otherwise the cached list replaces it.
        // This runs before the adapter is built, so the suggestions show the stored history.
        if (cache.getAsObject(aliasuid + "QUREYLIST") == null) {
            cache.put(aliasuid + "QUREYLIST", mOriginalValues);
        } else {
            mOriginalValues = (ArrayList<String>) cache.getAsObject(aliasuid + "QUREYLIST");
        }

        //获取autoCompleteTextView实例
        auto = (AutoCompleteTextView) findViewById(R.id.autocompletetextview);
        auto.setDropDownBackgroundResource(R.color.white);
        //设置与用户交互问多少个字符是开始筛选（默认是两个字符才开始筛选）
        auto.setThreshold(1);

        close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(view -> auto.setText(""));

        //创建自动完成的适配器
        AutoCompleteTextViewAdapter adapter =
                new AutoCompleteTextViewAdapter(this, mOriginalValues, 8);

        auto.setAdapter(adapter);
        auto.setOnItemClickListener((adapterView, view, i, l) -> {
            String content = ((TextView) view).getText().toString();
            //选择的是清空搜索记录项
            if ("清空搜索记录".equals(content)) {
                // Clearing empties the history list and saves the empty list under the same key.
                mOriginalValues.clear();
                auto.setText("");
                cache.put(aliasuid + "QUREYLIST", mOriginalValues);
            }
        });
        auto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The close icon that clears the field is shown only while the field has text.
                if (auto.getText() != null && !"".equals(auto.getText().toString())) {
                    close.setVisibility(View.VISIBLE);
                } else {
                    close.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // querybutton is assigned further down, but this listener runs only after onCreate, so the
        // search action goes through the button's checks; returning false leaves default handling
        // in place.
        auto.setOnEditorActionListener((view, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                querybutton.performClick();
            }
            return false;
        });
        TextView tvTitleCenter = findViewById(R.id.title_center_tv);
        tvTitleCenter.setText(getResources().getString(R.string.search));
        LinearLayout llTitleLeft = findViewById(R.id.title_left_layout);
        llTitleLeft.setOnClickListener(view -> {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Back still sends result code 0 with a "QUERYCONTENT" entry, holding the literal
            // "null".
            bundle.putString("QUERYCONTENT", "null");
            intent.putExtra("BUNDLE", bundle);
            setResult(0, intent);
            finish();
        });

        querybutton = (Button) findViewById(R.id.querybutton);
        querybutton.setOnClickListener(v -> {
            String querystr = auto.getText().toString();
            if ("".equals(querystr) || auto.getText() == null) {
                Toast.makeText(QueryActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
            } else {
                //非空内容加入搜索记录
                if (!"".equals(auto.getText().toString()) && auto.getText() != null) {
                    mOriginalValues.add(auto.getText().toString());
                    cache.put(aliasuid + "QUREYLIST", mOriginalValues);
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("QUERYCONTENT", auto.getText() != null ? auto.getText().toString() : "");
                intent.putExtra("BUNDLE", bundle);
                setResult(0, intent);
                finish();
            }
        });
    }
}
