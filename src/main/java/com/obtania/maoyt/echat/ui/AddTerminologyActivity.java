/*
 * Lets the user add or edit one quick-reply phrase. It reads the mode, original text, id and list
 * position from the launching intent and shows the text in an editor. On save it sends an add or
 * modify request over the IM socket. When the server accepts, the phrase is inserted or replaced
 * in a list loaded from the "ECHAT-SET" preferences, the whole list is written back as JSON, and
 * the screen finishes with RESULT_OK. Types 0 and 2 use the "OffAndOnlineTerminoloyList" key and
 * list, every other type uses "CommonTerminoloyList", and leaving with unsaved edits asks whether
 * to save first.
 */
package com.obtania.maoyt.echat.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.bean.CommonTerminoloy;
import com.obtania.maoyt.echat.ui.dialog.CustomDialog;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.manager.IMSocketManager;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMLogin;
import com.brivazo.tt.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AddTerminologyActivity <br>
 * 功能描述:完成常用语添加功能 <br>
 */

public class AddTerminologyActivity extends ParentActivity {
  private LinearLayout leftTitleLayout;
  private TextView titleTv;
  private LinearLayout rightTitleLayout;
  private ImageView backIv, saveIv;
  private EditText contentEt;
  /**
   * type picks the title and which stored list is used: 0 is the offline responder, 2 the online
   * responder, anything else the plain common phrases, and it defaults to 1 when the extra is
   * absent. id is the server message id and position the index in the loaded list that a modify
   * replaces.
   */
  private int type, id, position;
  /**
   * A lable equal to "modify" sends the save button down the modify path; content holds the
   * original text and is used to tell whether the editor has unsaved changes.
   */
  private String lable, content;
  private IMSocketManager imSocketManager = IMSocketManager.instance();
  private SharedPreferences sp;
  /**
   * Both lists are filled by getCommMsg, but only the one matching type is ever used; the other
   * stays empty.
   */
  private List<CommonTerminoloy> commonTerminoloyList, offAndOnlineTerminoloyList;

  private Logger logger = Logger.getLogger(AddTerminologyActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    layoutid = R.layout.activity_add_terminology;
    super.onCreate(savedInstanceState);

    // The intent extras must be read before initViews, because initViews uses type, lable and
    // content to choose the title and the starting text.
    getIntents();
    findViews();
    initViews();
  }

  private void getIntents() {
    Intent intent = getIntent();
    lable = intent.getStringExtra("lable");
    type = intent.getIntExtra("type", 1);
    // For the responder types the id, content and position are always read; for other types they
    // are read only when lable is "modify", so an add leaves id and position at 0 and content
    // null.
    if (type == 0 || type == 2) {
      id = intent.getIntExtra("id", 0);
      content = intent.getStringExtra("content");
      position = intent.getIntExtra("position", 0);
    } else {
      if (lable.equals("modify")) {
        id = intent.getIntExtra("id", 0);
        content = intent.getStringExtra("content");
        position = intent.getIntExtra("position", 0);
      }
    }
  }

  private void findViews() {
    leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
    titleTv = (TextView) findViewById(R.id.title_center_tv);
    rightTitleLayout = (LinearLayout) findViewById(R.id.add_layout);
    backIv = (ImageView) findViewById(R.id.back_iv);
    saveIv = (ImageView) findViewById(R.id.icon_add);
    contentEt = (EditText) findViewById(R.id.et);
  }

  private void initViews() {
    leftTitleLayout.setOnClickListener((view)->{
      // An edit counts as unsaved unless the trimmed text is empty or matches the original
      // exactly. For example, original "Hi" edited to "Hi " is not equal, so the dialog appears,
      // while "   " closes without asking.
      if (TextUtils.isEmpty(contentEt.getText().toString().trim())
          || (content!=null && content.equals(contentEt.getText().toString()))){
        setResult(RESULT_CANCELED);
        finish();
      }else {
        String ts =  getResources().getString(R.string.im_ask_storage);
        CustomDialog dialog =  new CustomDialog(this, R.style.DialogTheme,ts,getResources().getString(R.string.im_ask_storage_no),getResources().getString(R.string.im_ask_storage_yes));
        dialog.setNoOnclickListener(()->{
          dialog.dismiss();
          setResult(RESULT_CANCELED);
          finish();
        });
        dialog.setYesOnclickListener(()->{
          dialog.dismiss();
          // Yes reuses the save button's click handler, so the same empty check and network path
          // run as on a direct save.
          rightTitleLayout.performClick();
        });
        dialog.show();
      }
    });
    rightTitleLayout.setVisibility(View.VISIBLE);
    if (type == 0) {
      titleTv.setText(getResources().getString(R.string.im_offline_auto_responder));
    } else if (type == 2) {
      titleTv.setText(getResources().getString(R.string.im_online_auto_responder));
    } else {
      titleTv.setText(getResources().getString(R.string.im_add));
    }
    backIv.setBackgroundResource(R.mipmap.icon_back);
    saveIv.setBackgroundResource(R.mipmap.icon_save);

    if (type == 0 || type == 2) {
      contentEt.setText(content);
    } else {
      if (lable.equals("modify")) {
        contentEt.setText(content);
      }
    }
    // Only an empty string is rejected here; whitespace-only text passes this check and is sent.
    rightTitleLayout.setOnClickListener((view)->{
      String content = contentEt.getText().toString();
      if(TextUtils.isEmpty(content)){
        Toast toast = Toast.makeText(AddTerminologyActivity.this,"the content can not be blank",Toast.LENGTH_SHORT);
        toast.setText("the content can not be blank");
        toast.show();
      }else {
        if(lable.equals("modify")){
          modifyCommonMsg(content,type,id,position);
        }else {
          addCommonMsg(content,type);
        }
      }
    });
    // The lists are created before getCommMsg fills them, and the network callbacks later change
    // them in place.
    commonTerminoloyList = new ArrayList<CommonTerminoloy>();
    offAndOnlineTerminoloyList = new ArrayList<CommonTerminoloy>();
    getCommMsg();

  }

  /**
   * 获取常用语数据
   */
  private void getCommMsg() {
    // sp is assigned here and reused by saveCommMsgByType, so saving depends on this method having
    // run first.
    sp = getSharedPreferences("ECHAT-SET", MODE_PRIVATE);
    String termnologyInfo;
    if (type == 0 || type == 2) {
      termnologyInfo = sp.getString("OffAndOnlineTerminoloyList", "");
    } else {
      termnologyInfo = sp.getString("CommonTerminoloyList", "");
    }

    // An empty or malformed stored string makes the JSONObject constructor throw; the exception is
    // caught below and the list stays empty.
    try {
      JSONObject jsonObject = new JSONObject(termnologyInfo);
      JSONArray jsonArray;
      if(type == 0 || type == 2)
        jsonArray = jsonObject.getJSONArray("OffAndOnlineTerminoloyList");
      else
        jsonArray = jsonObject.getJSONArray("CommonTerminoloyList");

      if (jsonArray == null)
        return;

      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject commonMsg = jsonArray.getJSONObject(i);
        CommonTerminoloy commonTerminoloy = new CommonTerminoloy();
        // Keys missing from a stored entry leave the bean's default values in place.
        if (commonMsg.has("content")) {
          commonTerminoloy.setContent(commonMsg.getString("content"));
        }
        if (commonMsg.has("id")) {
          commonTerminoloy.setId(commonMsg.getInt("id"));
        }
        if (commonMsg.has("type")) {
          commonTerminoloy.setType(commonMsg.getInt("type"));
        }
        if (type == 0 || type == 2)
          offAndOnlineTerminoloyList.add(commonTerminoloy);
        else
          commonTerminoloyList.add(commonTerminoloy);
      }

    } catch (JSONException e) {
      e.getMessage();
    }
  }

  /**
   * Builds a modify request from the logged-in user id, the text as UTF-8 bytes, the type mapped
   * to CommonMsgType and the existing message id, then handles the reply in the listener below.
   */
  private void modifyCommonMsg(final String content, final int type, int id, final int position){
    IMLogin.IMModifyCommonMsgReq req =IMLogin.IMModifyCommonMsgReq.newBuilder()
        .setUserId(IMLoginManager.instance().getLoginId())
        .setAppId(10003)
        .setMsgData(ByteString.copyFromUtf8(content))
        .setType(IMBaseDefine.CommonMsgType.valueOf(type))
        .setMsgId(id)
        .build();
    imSocketManager.sendRequest(req,1,280, new Packetlistener() {
      @Override
      public void onSuccess(Object response) {
        try {
          IMLogin.IMModifyCommonMsgRes res = IMLogin.IMModifyCommonMsgRes.parseFrom((CodedInputStream)response);
          // Only REFUSE_REASON_NONE counts as success; any other result code or a parse error is
          // only logged, and the screen stays open.
          if(res.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
            CommonTerminoloy commonTerminoloy = new CommonTerminoloy();
            commonTerminoloy.setContent(content);
            //这里服务器返回一个commonMsgId。可以简单认为这个Id就是这条常用语的ID
            commonTerminoloy.setId(res.getMsgId());
            commonTerminoloy.setType(res.getType().getNumber());
            // The activity's type field, not the parameter, picks the list. Remove then add at the
            // same index keeps the order: position 2 drops the third item and puts the new one
            // back at index 2.
            if (AddTerminologyActivity.this.type == 0 || AddTerminologyActivity.this.type == 2) {
              offAndOnlineTerminoloyList.remove(position);
              offAndOnlineTerminoloyList.add(position,commonTerminoloy);
            }
            else {
              commonTerminoloyList.remove(position);
              commonTerminoloyList.add(position,commonTerminoloy);
            }
            // The list is saved before setResult and finish, so the stored JSON holds the id and
            // type that the server returned.
            saveCommMsg();
            setResult(RESULT_OK);
            finish();
          }else{
            logger.e("modifyCommonMsg failed,cause by "+ res.getResultCode());
          }
        } catch (IOException e) {
          logger.e("failed,cause by "+ e.getCause());
        }
      }

      @Override
      public void onFaild() {
        // A network failure and a timeout both show a toast and close with RESULT_CANCELED, so the
        // edit is discarded.
        logger.e("onFaild modifyCommonMsg");
        Toast.makeText(AddTerminologyActivity.this,"修改失败，请稍后重试",Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
      }

      @Override
      public void onTimeout() {
        logger.e("onTimeout  modifyCommonMsg");
        Toast.makeText(AddTerminologyActivity.this,"修改失败，请稍后重试",Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
      }
    });
  }

  /**
   * Works like modifyCommonMsg but sends no message id; the id stored locally is the one returned
   * in the response.
   */
  private void addCommonMsg(final String content, final int type){
    IMLogin.IMAddCommonMsgReq req = IMLogin.IMAddCommonMsgReq.newBuilder()
        .setUserId(IMLoginManager.instance().getLoginId())
        .setAppId(10003)
        .setMsgData(ByteString.copyFromUtf8(content))
        .setType(IMBaseDefine.CommonMsgType.valueOf(type))
        .build();
    imSocketManager.sendRequest(req,1, 276, new Packetlistener() {
      @Override
      public void onSuccess(Object response) {

        try {
          IMLogin.IMAddCommonMsgRes imAddCommonMsgRes = IMLogin.IMAddCommonMsgRes.parseFrom((CodedInputStream)response);
          logger.e(imAddCommonMsgRes.getResultCode()+"ppppp");
          if(imAddCommonMsgRes.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
            CommonTerminoloy commonTerminoloy = new CommonTerminoloy();
            commonTerminoloy.setContent(content);
            //这里服务器返回一个commonMsgId。可以简单认为这个Id就是这条常用语的ID
            commonTerminoloy.setId(imAddCommonMsgRes.getMsgId());
            commonTerminoloy.setType(imAddCommonMsgRes.getType().getNumber());
            // New phrases are appended at the end of the chosen list.
            if(AddTerminologyActivity.this.type == 0 || AddTerminologyActivity.this.type == 2)
              offAndOnlineTerminoloyList.add(commonTerminoloy);
            else
              commonTerminoloyList.add(commonTerminoloy);
            saveCommMsg();
            setResult(RESULT_OK);
            finish();
          }else{
            logger.e("imAddCommonMsgRes failed,cause by "+ imAddCommonMsgRes.getResultCode());
          }
        } catch (IOException e) {
          logger.e("failed,cause by "+ e.getCause());
        }
      }

      @Override
      public void onFaild() {
        logger.e("onFaild imAddCommonMsgRes");
        Toast.makeText(AddTerminologyActivity.this,"添加失败，请稍后重试",Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
      }

      @Override
      public void onTimeout() {
        logger.e("onTimeout  imAddCommonMsgRes");
        Toast.makeText(AddTerminologyActivity.this,"添加失败，请稍后重试",Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
      }
    });
  }

  /**
   * 保存数据到本地
   */
  private void saveCommMsg() {
    // Chooses the list and preference key by type, matching the pair that getCommMsg read from.
    if (type == 0 || type == 2)
      saveCommMsgByType(offAndOnlineTerminoloyList,"OffAndOnlineTerminoloyList");
    else
      saveCommMsgByType(commonTerminoloyList,"CommonTerminoloyList");
  }

  /**
   * Rebuilds the whole array from the list and stores it as an object that wraps the array under
   * termi_type, the same name used as the preference key. For example:
   * {"CommonTerminoloyList":[{"content":"Hi","id":5,"type":1}]}. apply writes asynchronously.
   */
  private void saveCommMsgByType( List<CommonTerminoloy> list,String termi_type) {
    try {
      JSONArray jsonArray = new JSONArray();
      JSONObject jsonObject = new JSONObject();
      CommonTerminoloy commonTerminoloy;
      for (int i = 0; i < list.size(); i++) {
        commonTerminoloy = list.get(i);
        JSONObject jsonObjectNews = new JSONObject();
        jsonObjectNews.put("content", commonTerminoloy.getContent());
        jsonObjectNews.put("id", commonTerminoloy.getId());
        jsonObjectNews.put("type",commonTerminoloy.getType());
        jsonArray.put(jsonObjectNews);
      }
      jsonObject.put(termi_type,jsonArray);

      SharedPreferences.Editor editor = sp.edit();
      editor.putString(termi_type,jsonObject.toString());
      editor.apply();
    } catch (JSONException e) {
      e.getMessage();
    }
  }

  /**
   * Mirrors the title arrow: back closes at once when nothing changed, otherwise it shows the save
   * dialog. Both branches return true so the default back handling does not also finish the
   * activity; other keys go to super.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode){
      case KeyEvent.KEYCODE_BACK:
        if (TextUtils.isEmpty(contentEt.getText().toString().trim())
            || (content!=null && content.equals(contentEt.getText().toString()))) {
          setResult(RESULT_CANCELED);
          finish();
         return true;
        }else {
          String ts = getResources().getString(R.string.im_ask_storage);
          CustomDialog dialog =  new CustomDialog(this,
              R.style.DialogTheme,ts,getResources().getString(
              R.string.im_ask_storage_no),
              getResources().getString(R.string.im_ask_storage_yes));
          dialog.setNoOnclickListener(()->{
            dialog.dismiss();
            setResult(RESULT_CANCELED);
            finish();
          });
          dialog.setYesOnclickListener(()->{
            dialog.dismiss();
            rightTitleLayout.performClick();
          });
          dialog.show();
          return true;
        }
      default:break;
    }
    return super.onKeyDown(keyCode, event);
  }
}
