/*
 * Dial-pad screen that builds a phone number in `num` by appending digits, `+`, `*` and `#`, then
 * opens the call screen for it. A country code can come from CountryActivity (request 1) or from a
 * history entry picked in VoipHistoryActivity (request 2). It is kept in `contryCode` and shown as
 * a label and flag icon, while a launching intent with a true "voip" extra prefills the number and
 * name in onResume. Pressing the call key checks the stored points balance, then the audio
 * permission. After that, AudioRecordTask probes recording on a background thread and starts
 * DialstateActivity with the number, name and code, or a denial dialog. `toName`, `contryCode` and
 * `toPhone` are the state shared between these lifecycle callbacks and click handlers.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.detailcontent.contry.ContryIconUtils;
import com.obtania.maoyt.detailcontent.contry.CountryActivity;
import com.obtania.maoyt.util.CheckPermissionUtils;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;

public class VoipFreeActivity extends ParentActivity {

    ImageView Icon;
    TextView Code;
    TextView num;
    ImageView dial1;
    ImageView dial2;
    ImageView dial3;
    ImageView dial4;
    ImageView dial5;
    ImageView dial6;
    ImageView dial7;
    ImageView dial8;
    ImageView dial9;
    ImageView dial0;
    ImageView dialdel;
    ImageView dialxinhao;
    ImageView dialjing;
    LinearLayout activityipdial;
    TextView free_tv;
    ImageView dialbo;
    private TextView mTitleTv;
    /**
     * Caller name sent as the "name" extra. It is set only from a "voip" launch intent and cleared
     * in onPause, so after any pause, calls carry no name until a new "voip" intent arrives.
     */
    private String toName;
    /**
     * Selected country calling code. It starts as null and is set to "" when cleared; either empty
     * form hides the label and icon and leaves out the "code" extra.
     */
    private String contryCode;
    private String toPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id is assigned before the parent's onCreate runs, and the view lookups in
        // initView come only after it.
        layoutid = R.layout.activity_voip_free;
        super.onCreate(savedInstanceState);
        initView();
        initListener();

    }

    private void initView() {
        Icon = (ImageView) findViewById(R.id.contry_icon);
        Code = (TextView) findViewById(R.id.contry_code);

        num = (TextView) findViewById(R.id.num);
        num.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Collapses the number row while the text is empty. A hidden view still takes setText,
            // so the next key press makes it visible again.
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(num.getText().toString())) {
                    num.setVisibility(View.GONE);
                } else {
                    num.setVisibility(View.VISIBLE);
                }
            }
        });

        dial1 = (ImageView) findViewById(R.id.dial1);
        dial2 = (ImageView) findViewById(R.id.dial2);
        dial3 = (ImageView) findViewById(R.id.dial3);

        dial4 = (ImageView) findViewById(R.id.dial4);
        dial5 = (ImageView) findViewById(R.id.dial5);
        dial6 = (ImageView) findViewById(R.id.dial6);

        dial7 = (ImageView) findViewById(R.id.dial7);
        dial8 = (ImageView) findViewById(R.id.dial8);
        dial9 = (ImageView) findViewById(R.id.dial9);

        dialxinhao = (ImageView) findViewById(R.id.dialxinhao);
        dial0 = (ImageView) findViewById(R.id.dial0);
        dialjing = (ImageView) findViewById(R.id.dialjing);

        dialbo = (ImageView) findViewById(R.id.dial_bo);
        dialdel = (ImageView) findViewById(R.id.dialdel);
        activityipdial = (LinearLayout) findViewById(R.id.activity_ipdial);

        findViewById(R.id.title_left_layout).setVisibility(View.VISIBLE);

        mTitleTv = ((TextView) findViewById(R.id.title_center_tv));
        mTitleTv.setText(StringUtil.VOIP);

        findViewById(R.id.voip_contry).setVisibility(View.VISIBLE);
        findViewById(R.id.voip_record).setVisibility(View.VISIBLE);

        // Request codes 2 and 1 here are the ones onActivityResult matches to tell a history pick
        // from a country pick.
        findViewById(R.id.voip_record).setOnClickListener(view -> startActivityForResult(new Intent(VoipFreeActivity.this, VoipHistoryActivity.class), 2));
        findViewById(R.id.voip_contry).setOnClickListener(view -> startActivityForResult(new Intent(VoipFreeActivity.this, CountryActivity.class), 1));

        findViewById(R.id.title_left_layout).setOnClickListener(view -> finish());

    }

    private void initListener() {
        // Each digit key appends its digit to the current text. An empty field gives "", so the
        // first press yields just that digit, e.g. "" then 0 gives "0".
        dial0.setOnClickListener(arg0 -> {
            String nowNum1 = num.getText().toString();
            if (nowNum1 != null) {
                num.setText(nowNum1 + "0");
            } else {
                num.setText("0");
            }
        });
        // Long press on 0 appends "+" instead. Returning true consumes the event, so the plain "0"
        // click does not also fire on release.
        dial0.setOnLongClickListener(view -> {
            String nowNum1 = num.getText().toString();
            if (nowNum1 != null) {
                num.setText(nowNum1 + "+");
            } else {
                num.setText("+");
            }
            return true;
        });
        dial1.setOnClickListener(view -> {
            String nowNum1 = num.getText().toString();
            if (nowNum1 != null) {
                num.setText(nowNum1 + "1");
            } else {
                num.setText("1");
            }
        });
        dial2.setOnClickListener(view -> {
            String nowNum1 = num.getText().toString();
            if (nowNum1 != null) {
                num.setText(nowNum1 + "2");
            } else {
                num.setText("2");
            }
        });
        dial3.setOnClickListener(view -> {
            String nowNum1 = num.getText().toString();
            if (nowNum1 != null) {
                num.setText(nowNum1 + "3");
            } else {
                num.setText("3");
            }
        });
        dial4.setOnClickListener(view -> {
            String nowNum1 = num.getText().toString();
            if (nowNum1 != null) {
                num.setText(nowNum1 + "4");
            } else {
                num.setText("4");
            }
        });
        dial5.setOnClickListener(view -> {
            String nowNum1 = num.getText().toString();
            if (nowNum1 != null) {
                num.setText(nowNum1 + "5");
            } else {
                num.setText("5");
            }
        });
        dial6.setOnClickListener(view -> {
            String nowNum1 = num.getText().toString();
            if (nowNum1 != null) {
                num.setText(nowNum1 + "6");
            } else {
                num.setText("6");
            }
        });
        dial7.setOnClickListener(view -> {
            String nowNum1 = num.getText().toString();
            if (nowNum1 != null) {
                num.setText(nowNum1 + "7");
            } else {
                num.setText("7");
            }
        });
        dial8.setOnClickListener(view -> {
            String nowNum1 = num.getText().toString();
            if (nowNum1 != null) {
                num.setText(nowNum1 + "8");
            } else {
                num.setText("8");
            }
        });
        dial9.setOnClickListener(view -> {
            String nowNum1 = num.getText().toString();
            if (nowNum1 != null) {
                num.setText(nowNum1 + "9");
            } else {
                num.setText("9");
            }
        });
        // The call key needs a non-empty number. The points balance defaults to -1 when never
        // stored, so a missing value counts as no points. For example, 0 opens
        // VoipNoPointDialogActivity, while 5 goes on to the permission check.
        dialbo.setOnClickListener(view -> {
            Intent intent = new Intent(VoipFreeActivity.this, DialstateActivity.class);

            if (num.getText() != null && !"".equals(num.getText().toString())) {
                int points = getSharedPreferences("FULLQUIT", Context.MODE_PRIVATE).getInt(StringUtil.SP_Point, -1);
                if (points <= 0) {
                    startActivity(new Intent(VoipFreeActivity.this, VoipNoPointDialogActivity.class));
                } else {

                    // The callback given to the permission helper starts AudioRecordTask, which
                    // does the recording probe off the main thread before any call screen opens.
                    CheckPermissionUtils.checkAudioPermission(VoipFreeActivity.this, () -> new AudioRecordTask().execute());
                }


            } else {
                Toast.makeText(VoipFreeActivity.this, "请输入电话号码", Toast.LENGTH_LONG).show();
            }

        });

        // With text present, the delete key removes the last character, e.g. "123" becomes "12".
        // With the field empty, a press clears the selected country code and hides its label and
        // icon instead.
        dialdel.setOnClickListener(v -> {
            if (TextUtils.isEmpty(num.getText().toString())) {
                if (!TextUtils.isEmpty(contryCode)) {
                    contryCode = "";
                    Code.setVisibility(View.GONE);
                    Icon.setVisibility(View.GONE);
                }
            } else {
                String temp = num.getText().toString();
                temp = temp.substring(0, temp.length() - 1);
                num.setText(temp);
            }
        });
        // Long press empties the number. Returning false leaves the event unconsumed, so the
        // normal click can still fire on release; with the text now empty, that click also clears
        // the country code.
        dialdel.setOnLongClickListener(v -> {
            num.setText("");
            return false;
        });
        // The dialxinhao key appends "*" and the dialjing key below appends "#", following the
        // same rule as the digit keys.
        dialxinhao.setOnClickListener(v -> {
            String s = num.getText().toString();
            if (s != null) {
                num.setText(s + "*");
            } else {
                num.setText("*");
            }
        });
        dialjing.setOnClickListener(v -> {
            String s = num.getText().toString();
            if (s != null) {
                num.setText(s + "#");
            } else {
                num.setText("#");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prefill from a caller that launched this screen with "voip" true. A number from the
        // intent replaces the field and any country code is dropped.
        if (getIntent().getBooleanExtra("voip", false)) {
            toName = getIntent().getStringExtra("name");
            toPhone = getIntent().getStringExtra("tocall");
            num.setText(TextUtils.isEmpty(toPhone) ? "" : toPhone);
            contryCode = "";
            Code.setVisibility(View.GONE);
            Icon.setVisibility(View.GONE);
            // Resetting the flag on the stored intent keeps later resumes, such as returning from
            // the call screen, from overwriting a number typed or picked since.
            getIntent().putExtra("voip", false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        toName = null;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Country picker result: "countryNumber" is shown in full-width parentheses, and its flag
        // is looked up in EMPTY_ICON_MAP.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            contryCode = data.getStringExtra("countryNumber");
            Code.setText("（" + contryCode + "）");
            Code.setVisibility(View.VISIBLE);
            Icon.setImageResource(ContryIconUtils.EMPTY_ICON_MAP.get(contryCode));
            Icon.setVisibility(View.VISIBLE);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // History pick: a space separates code and number, e.g. "44 12345" gives code "44" and
            // phone "12345". Only the first two tokens are used, so "a b c" gives "a" and "b".
            // Without a space, the whole string is the number and the code is cleared.
            String s = data.getStringExtra("tocall");
            if (s.contains(" ")) {
                contryCode = s.split(" ")[0];
                toPhone = s.split(" ")[1];
                LogUtil.d(TAG, contryCode + ".." + toPhone);
            } else {
                contryCode = "";
                toPhone = s;
            }
            if (!TextUtils.isEmpty(contryCode)) {
                Code.setText("（" + contryCode + "）");
                Code.setVisibility(View.VISIBLE);
                // A code that is not in the icon map falls back to R.mipmap.coutry_1, so the icon
                // is still shown.
                Icon.setImageResource(
                        ContryIconUtils.EMPTY_ICON_MAP.containsKey(contryCode)
                                ? ContryIconUtils.EMPTY_ICON_MAP.get(contryCode)
                                : R.mipmap.coutry_1
                );
                Icon.setVisibility(View.VISIBLE);
            } else {
                Code.setVisibility(View.GONE);
                Icon.setVisibility(View.GONE);
            }
            num.setText(TextUtils.isEmpty(toPhone) ? "" : toPhone);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 录音权限检查
     */
    class AudioRecordTask extends AsyncTask<Void, Void, Boolean> {


        /**
         * Runs on the main thread with the probe result. True opens DialstateActivity with the
         * trimmed number, adding "name" and "code" only when non-empty; false opens
         * PermissionDenyDialogActivity.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            LogUtil.d(TAG, "result" + aBoolean);
            if (aBoolean) {
                Intent intent = new Intent(VoipFreeActivity.this, DialstateActivity.class);
                intent.putExtra("num", num.getText().toString().trim());
                if (!TextUtils.isEmpty(toName)) {
                    intent.putExtra("name", toName);
                }
                if (!TextUtils.isEmpty(contryCode)) {
                    intent.putExtra("code", contryCode);
                }
                startActivity(intent);
            } else {
                startActivity(new Intent(VoipFreeActivity.this, PermissionDenyDialogActivity.class));
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The recording permission probe runs here on the worker thread, and its result is
            // handed to onPostExecute.
            return CheckPermissionUtils.getinstance().isHasAudioRecordingPermission(VoipFreeActivity.this);
        }
    }


}
