/*
 * Runs a dial pad that builds a phone number one key at a time, lets the user pick a country
 * calling code or reuse an entry from call history, and opens the call screen once a points check
 * and an audio permission check pass. onCreateView inflates the layout once and keeps it, then
 * initView wires the views and initListener wires the keypad. The fields contryCode, toPhone and
 * toName are state shared across the class. onActivityResult fills them from the country picker
 * (request 1) or from history (request 2), and onResume fills them from the host activity's
 * intent. AudioRecordTask reads them when it builds the intent for DialstateActivity.
 */
package com.obtania.maoyt.mainpagefregment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.ParentFragment;
import com.obtania.maoyt.R;
import com.obtania.maoyt.detailcontent.DialstateActivity;
import com.obtania.maoyt.detailcontent.PermissionDenyDialogActivity;
import com.obtania.maoyt.detailcontent.VoipFreeActivity;
import com.obtania.maoyt.detailcontent.VoipHistoryActivity;
import com.obtania.maoyt.detailcontent.VoipNoPointDialogActivity;
import com.obtania.maoyt.detailcontent.contry.ContryIconUtils;
import com.obtania.maoyt.detailcontent.contry.CountryActivity;
import com.obtania.maoyt.util.CheckPermissionUtils;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;

public class FragmentVoip extends ParentFragment {
    private View mRootView;
    private TextView mTitleTv;
    ImageView Icon;//国家图标
    TextView Code;//国家区号
    TextView num;//电话号码
    //拨号盘
    ImageView dial1, dial2, dial3, dial4, dial5, dial6, dial7, dial8, dial9, dialxinhao, dial0, dialjing, dialbo, dialdel;
    //拨号界面
    LinearLayout activityipdial;
    /**
     * 国家编号
     */
    private String contryCode;
    /**
     * Set only from the host intent in onResume and cleared in onStop; it is added as the name
     * extra only when it is non-empty.
     */
    private String toName;
    /**
     * Filled from a history result or the host intent; the number field's text is what gets
     * dialled, not this field.
     */
    private String toPhone;
    TextView free_tv;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and wires the layout; later calls reuse the same view, so
        // the typed number and the chosen code survive a view rebuild.
        if(mRootView==null){
            mRootView=inflater.inflate(R.layout.fragment_voip,container,false);
            initView();
            initListener();
        }else{
            // A reused root may still hang on its old parent, and Android refuses to add a view
            // that already has a parent, so it is detached first.
            ViewGroup mViewGroup=(ViewGroup)mRootView.getParent();
            if(mViewGroup!=null){
                mViewGroup.removeView(mRootView);
            }
        }
        return mRootView;
    }

    private void initView() {
        free_tv = mRootView.findViewById(R.id.free_tv);
        // The free-call entry is shown only when the cached login name equals one fixed account;
        // an empty cache or any other name hides it.
        String string = CustomApplication.cache.getAsString(StringUtil.CACHEINPUTUSERNAME);
        if(!TextUtils.isEmpty(string) && string.equals("voip.tester@mail.example")){
            free_tv.setVisibility(View.VISIBLE);
        }else{
            free_tv.setVisibility(View.GONE);
        }
        free_tv.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), VoipFreeActivity.class));
        });
        Icon = mRootView.findViewById(R.id.contry_icon);
        Code = mRootView.findViewById(R.id.contry_code);
        num = mRootView.findViewById(R.id.num);
        num.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The number row hides itself whenever the text is empty and reappears with the
                // first digit, so an empty dialer shows no blank row.
                if (TextUtils.isEmpty(num.getText().toString())) {
                    num.setVisibility(View.GONE);
                } else {
                    num.setVisibility(View.VISIBLE);
                }
            }
        });
        dial1 = (ImageView) mRootView.findViewById(R.id.dial1);
        dial2 = (ImageView) mRootView.findViewById(R.id.dial2);
        dial3 = (ImageView) mRootView.findViewById(R.id.dial3);
        dial4 = (ImageView) mRootView.findViewById(R.id.dial4);
        dial5 = (ImageView) mRootView.findViewById(R.id.dial5);
        dial6 = (ImageView) mRootView.findViewById(R.id.dial6);
        dial7 = (ImageView) mRootView.findViewById(R.id.dial7);
        dial8 = (ImageView) mRootView.findViewById(R.id.dial8);
        dial9 = (ImageView) mRootView.findViewById(R.id.dial9);
        dialxinhao = (ImageView) mRootView.findViewById(R.id.dialxinhao);
        dial0 = (ImageView) mRootView.findViewById(R.id.dial0);
        dialjing = (ImageView) mRootView.findViewById(R.id.dialjing);
        dialbo = (ImageView) mRootView.findViewById(R.id.dial_bo);
        dialdel = (ImageView) mRootView.findViewById(R.id.dialdel);
        activityipdial = (LinearLayout) mRootView.findViewById(R.id.activity_ipdial);

        mRootView.findViewById(R.id.title_left_layout).setVisibility(View.GONE);
        //初始化标题名字
        mTitleTv=(TextView)mRootView.findViewById(R.id.title_center_tv);
        mTitleTv.setText(StringUtil.VOIP);
        mRootView.findViewById(R.id.voip_contry).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.voip_record).setVisibility(View.VISIBLE);
        // Request codes 2 and 1 must match the branches in onActivityResult, which tell history
        // results from country picks.
        mRootView.findViewById(R.id.voip_record).setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), VoipHistoryActivity.class), 2));
        mRootView.findViewById(R.id.voip_contry).setOnClickListener(v -> startActivityForResult(new Intent(getActivity(), CountryActivity.class), 1));

    }

    private void initListener() {
        // Every key appends to the current text, e.g. "13" followed by key 5 gives "135".
        dial0.setOnClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"0");
            }else {
                num.setText("0");
            }

        });
        // Returning true consumes the long press, so the plain click does not also fire; the
        // result is "+" alone rather than "+0".
        dial0.setOnLongClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"+");
            }else {
                num.setText("+");
            }
            return true;
        });
        dial1.setOnClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"1");
            }else {
                num.setText("1");
            }
        });
        dial2.setOnClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"2");
            }else {
                num.setText("2");
            }
        });
        dial3.setOnClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"3");
            }else {
                num.setText("3");
            }
        });
        dial4.setOnClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"4");
            }else {
                num.setText("4");
            }
        });
        dial5.setOnClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"5");
            }else {
                num.setText("5");
            }
        });
        dial6.setOnClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"6");
            }else {
                num.setText("6");
            }
        });
        dial7.setOnClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"7");
            }else {
                num.setText("7");
            }
        });
        dial8.setOnClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"8");
            }else {
                num.setText("8");
            }
        });
        dial9.setOnClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"9");
            }else {
                num.setText("9");
            }
        });
        dialbo.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), DialstateActivity.class);
            // An empty number stops here with a prompt, before any point or permission check.
            if (num.getText() == null || "".equals(num.getText().toString())) {
                Toast.makeText(getActivity(), "请输入电话号码", Toast.LENGTH_LONG).show();
            } else {//有积分才可以进行拨号
                // The point balance is read from the FULLQUIT preferences; a missing value
                // defaults to -1, so an unset balance opens the no-points dialog just like zero
                // does.
                SharedPreferences sp = getActivity().getSharedPreferences("FULLQUIT", Context.MODE_PRIVATE);
                int point = sp.getInt(StringUtil.SP_Point, -1);
                if (point <= 0) {
                    startActivity(new Intent(getActivity(), VoipNoPointDialogActivity.class));
                } else {//有必要做权限判断
                    // The callback runs once permission is granted, and the task checks recording
                    // access again before it dials.
                    CheckPermissionUtils.checkAudioPermission(getActivity(), () -> {//同意后做的操作
                        new AudioRecordTask().execute();
                    });
                }
            }
        });
        //删除键
        dialdel.setOnClickListener(v -> {
            // Delete works in two stages: it first removes digits from the end, then on an already
            // empty number it clears the chosen country code and hides the code and the flag, e.g.
            // "12" to "1" to "" to code cleared.
            if (TextUtils.isEmpty(num.getText().toString())) {
                if (!TextUtils.isEmpty(contryCode)) {
                    contryCode = "";
                    Code.setVisibility(View.GONE);
                    Icon.setVisibility(View.GONE);
                }
                return;
            }
            String replace = num.getText().toString();
            int i = replace.length() - 1;
            String substring = replace.substring(0, i);
            num.setText(substring);
        });
        // Returning false lets the normal click still fire on release; because the text is empty
        // by then, that click also clears any chosen country code.
        dialdel.setOnLongClickListener(v -> {
           num.setText("");
            return false;
        });
        dialxinhao.setOnClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"*");
            }else {
                num.setText("*");
            }
        });
        dialjing.setOnClickListener(v -> {
            String replace = num.getText().toString();
            if (replace!=null){
                num.setText(replace+"#");
            }else {
                num.setText("#");
            }
        });

    }

    /**
     * Null or blank input is returned as it is; "86" becomes "+86" and "+1" stays "+1", so the
     * icon lookup and the label always use the plus form.
     */
    private String withPlusPrefix(String code) {
        if (code == null || code.trim().length() <= 0) {
            return code;
        }
        if (code.startsWith("+")) {
            return code;
        }
        return "+" + code;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Country picker result: the raw code is stored, and the label shows the plus form inside
        // full-width parentheses.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            //将得到的国家返回信息回显
            contryCode = data.getStringExtra("countryNumber");
            String contryCodeDisplay = withPlusPrefix(contryCode);
            Code.setText("（" + contryCodeDisplay + "）");
            Code.setVisibility(View.VISIBLE);
            //区号886不显示国家图标
            if (!contryCode.contains("+886") && !contryCode.startsWith("886")) {
                Integer resourceId = ContryIconUtils.EMPTY_ICON_MAP.get(contryCodeDisplay);
                Icon.setImageResource(resourceId != null ? resourceId :
                        R.mipmap.coutry_1);
                Icon.setVisibility(View.VISIBLE);
            } else {
                Icon.setVisibility(View.GONE);
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            //得到通话记录返回结果
            String tocall = data.getStringExtra("tocall");
            // A history entry is read as "code number" split on spaces, e.g. "86 13800000000"
            // gives code "86" and phone "13800000000"; pieces after the second are dropped, and an
            // entry without a space becomes the phone number with no code.
            if (tocall.contains(" ")) {
                contryCode = tocall.split(" ")[0];
                toPhone = tocall.split(" ")[1];
                LogUtil.d(TAG,contryCode+".."+toPhone);
            } else {
                contryCode = "";
                toPhone = tocall;
            }
            //回显国家代码对应的国家
            String contryCodeDisplay = withPlusPrefix(contryCode);
            // Same label and flag rules as the country picker branch, but an empty code hides both
            // views instead of showing empty parentheses.
            if (!TextUtils.isEmpty(contryCode)) {
                //将得到的国家返回信息回显
                Code.setText("（" + contryCodeDisplay + "）");
                Code.setVisibility(View.VISIBLE);
                //区号886不显示国家图标
                if (!contryCode.contains("+886") && !contryCode.startsWith("886")) {
                    Integer resourceId = ContryIconUtils.EMPTY_ICON_MAP.get(contryCodeDisplay);
                    Icon.setImageResource(resourceId != null ? resourceId :
                            R.mipmap.coutry_1);
                    Icon.setVisibility(View.VISIBLE);
                } else {
                    Icon.setVisibility(View.GONE);
                }
            } else {
                Code.setVisibility(View.GONE);
                Icon.setVisibility(View.GONE);
            }
            //显示拨号电话
            num.setText(!TextUtils.isEmpty(toPhone) ? toPhone : "");
        }
        super.onActivityResult(requestCode, resultCode, data);

    }
    @Override
    public void onResume() {
        super.onResume();
        // The host intent carries a one-time flag; it is reset after being read so that later
        // resumes do not overwrite what the user has typed since. The code is cleared because the
        // intent carries no separate country code.
        if ( getActivity().getIntent().getBooleanExtra("voip",false)){
            toName = getActivity().getIntent().getStringExtra("name");
            toPhone = getActivity().getIntent().getStringExtra("tocall");
            num.setText(TextUtils.isEmpty(toPhone)?"":toPhone);
            contryCode = "";
            Code.setVisibility(View.GONE);
            Icon.setVisibility(View.GONE);
            getActivity().getIntent().putExtra("voip", false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The name from the intent is dropped on stop. It is therefore attached only to a call
        // placed before the fragment is left, not to a number typed later.
        toName=null;
    }
    /**
     * Checks recording permission on a background thread, then on the UI thread either starts
     * DialstateActivity or shows the permission-denied dialog.
     */
    class AudioRecordTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean hasPermission = CheckPermissionUtils.getinstance().isHasAudioRecordingPermission(getActivity());
            return hasPermission;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            LogUtil.d(TAG, "result" + result);
            if (result) {
                Intent intent = new Intent(getActivity(), DialstateActivity.class);
                // The dialled number is the trimmed text of the number field; the code and name
                // extras are added only when they are non-empty, so the call screen must handle
                // their absence.
                intent.putExtra("num", num.getText().toString().trim());
                if (!TextUtils.isEmpty(toName)) {
                    intent.putExtra("name", toName);
                }
                if (!TextUtils.isEmpty(contryCode)) {
                    intent.putExtra("code", contryCode);
                }
                startActivity(intent);
            } else {
                startActivity(new Intent(getActivity(), PermissionDenyDialogActivity.class));
            }

        }
    }
}
