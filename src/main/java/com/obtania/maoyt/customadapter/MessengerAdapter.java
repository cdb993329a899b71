/*
 * Backs a chat ListView whose rows come from one mixed list of Integer time headers and
 * MessageEntity objects. Each entry is mapped to a RenderType, and a matching row view is inflated
 * or recycled for it. Live messages are appended through addItem, and history is sorted, prepended
 * and de-duplicated through loadHistoryList. The update methods find rows by message id, replace
 * or patch them, and refresh the list. Row handlers open previews, play audio, download files with
 * OkHttp and send translation requests over the IM socket, and their background results return
 * through mHandler. setImService must run before any row is drawn, because rendering reads both
 * imService and loginUser.
 */
package com.obtania.maoyt.customadapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.obtania.maoyt.R;
import com.obtania.maoyt.detailcontent.PreviewMessageImagesActivity;
import com.obtania.maoyt.detailcontent.PreviewMessageVideoActivity;
import com.obtania.maoyt.help.Emoparser;
import com.obtania.maoyt.ui.facebookmessenger.AudioRenderView;
import com.obtania.maoyt.ui.facebookmessenger.GifImageRenderView;
import com.obtania.maoyt.ui.facebookmessenger.ImageRenderView;
import com.obtania.maoyt.ui.facebookmessenger.MessageOperatePopup;
import com.obtania.maoyt.ui.facebookmessenger.NewVideoRenderView;
import com.obtania.maoyt.ui.facebookmessenger.RenderType;
import com.obtania.maoyt.ui.facebookmessenger.RichTextMsgView;
import com.obtania.maoyt.ui.facebookmessenger.SysRenderView;
import com.obtania.maoyt.ui.facebookmessenger.TextRenderView;
import com.obtania.maoyt.ui.facebookmessenger.TimeRenderView;
import com.obtania.maoyt.ui.facebookmessenger.VideoRenderView;
import com.obtania.maoyt.ui.message.EmojiRenderView;
import com.obtania.maoyt.ui.message.RedpackageView;
import com.obtania.maoyt.util.ImageUtil;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.entity.AudioMessage;
import com.brivazo.tt.imservice.entity.ImageMessage;
import com.brivazo.tt.imservice.entity.MixMessage;
import com.brivazo.tt.imservice.entity.RedpackageMessage;
import com.brivazo.tt.imservice.entity.RichTextMessage;
import com.brivazo.tt.imservice.entity.SystemMessage;
import com.brivazo.tt.imservice.entity.TextMessage;
import com.brivazo.tt.imservice.entity.VideoMessage;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.manager.IMSocketManager;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMMessage;
import com.brivazo.tt.ui.helper.AudioPlayerByMediaPlayerHandler;
import com.brivazo.tt.ui.helper.AudioPlayerHandler;
import com.brivazo.tt.utils.DateUtil;
import com.brivazo.tt.utils.FileUtil;
import com.brivazo.tt.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class MessengerAdapter extends BaseAdapter {
  private Context ctx;
  /**
   * Message.what codes for translation results. They are kept apart from the 100 and 200 codes
   * that downloadFile uses, so one handler can serve both.
   */
  private final int TRANSLATE_RESULT_SUCCESS = 50001;
  private final int TRANSLATE_RESULT_FAILED = 50002;
  private Logger logger = Logger.getLogger(MessengerAdapter.class);
  /**
   * Display order of the list. An Integer entry is a time header holding a created value, and
   * every other entry is a MessageEntity. getItemViewType and every render method branch or cast
   * on this split.
   */
  private ArrayList<Object> msgObjectList = new ArrayList<Object>();
  /**
   * The popup most recently built by getPopMenu, kept so hidePopup can close it.
   */
  private MessageOperatePopup currentPop;
  private boolean isGroup;
  private IMService imService;
  private UserEntity loginUser;
  /**
   * Passed to findContact to get the contact shown on every row, and sent as the session id in
   * translate requests.
   */
  private int pid;
  private UserEntity toUser;
  /**
   * Passed to each renderer and rich text message through setFlag.
   */
  private int flag;
  /**
   * False while a downloadFile request is in flight. The file click handlers check it, so a second
   * tap starts nothing until the first download ends.
   */
  private boolean isDownComp = true;

  private IMSocketManager imSocketManager = IMSocketManager.instance();


  /**
   * The Handler is created without an explicit Looper, so it binds to the constructing thread's
   * Looper. Build the adapter on the UI thread, since its callback calls notifyDataSetChanged and
   * shows toasts.
   */
  public MessengerAdapter(boolean isGroup, Context context, int pid, int flag) {
    this.isGroup = isGroup;
    this.ctx = context;
    this.pid = pid;
    this.flag = flag;
    mHandler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message message) {
        // 100 is sent by downloadFile once the file is written. It refreshes the list so the row
        // can switch its label from "Download" to "Open". 200 is sent when a download fails.
        if (message.what == 100) {
          notifyDataSetChanged();
            Toast toast=Toast.makeText(ctx,"Download completed", Toast.LENGTH_SHORT);
            toast.setText("Download completed");
            toast.show();

        }else if (message.what == 200){
          Toast.makeText(ctx, "Download failed", Toast.LENGTH_SHORT).show();
        }else if (message.what == TRANSLATE_RESULT_SUCCESS || message.what == TRANSLATE_RESULT_FAILED){
          // Success and failure both take this branch. The message is marked translated and saved
          // through updateItemState, which writes it to the database and refreshes the list. A
          // negative position skips both steps.
          int position = message.arg1;

          if (position < 0){
            return false;
          }
          TextMessage tm = (TextMessage) message.obj;
          tm.setTranslated(true);
          updateItemState(position, tm);
        }
        return false;
      }
    });
  }


  /**
   * Assigned in the constructor. downloadFile and toTranslate post to it from background threads.
   */
  private Handler mHandler;

  /**
   * Returns the live list, not a copy. A caller that changes it must call notifyDataSetChanged
   * itself.
   */
  public ArrayList<Object> getMsgObjectList() {
    return msgObjectList;
  }

  /**
   * Swaps the backing list without refreshing. A null list makes getCount return 0.
   */
  public void setMsgObjectList(ArrayList<Object> msgObjectList) {
    this.msgObjectList = msgObjectList;
  }

  /**
   * Must be called before getView or any updateItemState call, because both dereference imService
   * and loginUser.
   */
  public void setImService(IMService imService, UserEntity loginUser) {
    this.imService = imService;
    this.loginUser = loginUser;
  }

  /**
   * Appends one message and adds a time header first when one is needed. If the list is empty, a
   * header is always added. If the last entry is a message created at 1000 and the new one at
   * 1300, DateUtil.needDisplayTime(1000, 1300) decides. If the last entry is already a header, no
   * second header is added.
   */
  public void addItem(MessageEntity msgInfo){


    // GIF emoji detection runs only for display type 1. The flag set here later chooses the GIF
    // render types over the text ones in getItemViewType.
    if (msgInfo.getDisplayType() == 1) {
      //是不是一个gif表情
      if (isMsgGif(msgInfo)) {
        msgInfo.setGIfEmo(true);
      } else {
        msgInfo.setGIfEmo(false);
      }
    }
    int currentTime = msgInfo.getCreated();
    int lastIndex = getCount() - 1;
    if (getCount() > 0) {
      Object object = msgObjectList.get(lastIndex);
      if(object instanceof MessageEntity){
        boolean need = DateUtil.needDisplayTime(((MessageEntity) object).getCreated() , currentTime);
        if(need){
          Integer showTime = currentTime;
          msgObjectList.add(showTime);
        }
      }
    }else{
      Integer showTime = msgInfo.getCreated();
      msgObjectList.add(showTime);
    }


      // A display type 4 entry is cast to MixMessage and its sub-messages are added one by one
      // instead. Later lookups by msgId therefore find the sub-messages, not the container.
      if (msgInfo.getDisplayType() == 4) {
          MixMessage mixMessage = (MixMessage) msgInfo;
          msgObjectList.addAll(mixMessage.getMsgList());
      } else {
          msgObjectList.add(msgInfo);
      }

    // Registers images in ImageMessage's list, which the preview screen can page through.
    if (msgInfo instanceof ImageMessage) {
      ImageMessage.addToImageMessageList((ImageMessage) msgInfo);
    }
    notifyDataSetChanged();
  }

  /**
   * Only content wrapped in square brackets reaches Emoparser. For example "[smile]" is checked,
   * while "hi" or an empty string returns false at once.
   */
  private boolean isMsgGif(MessageEntity msgInfo) {
    String content = msgInfo.getContent();
    if (!TextUtils.isEmpty(content) && content.startsWith("[") && content.endsWith("]")) {
      Emoparser parser = Emoparser.getInstance(ctx);
      return parser.isMessageGif(msgInfo.getContent());
    }

    return false;
  }

  /**
   * Scans from newest to oldest and replaces only the first entry with the same msgId. If nothing
   * matches, the list is unchanged but is still refreshed.
   */
  public void updateItemContent(MessageEntity msgInfo) {
    int msgId = msgInfo.getMsgId();
    int begin = msgObjectList.size() - 1;
    for(int i = begin;i>=0;i--){
      Object object = msgObjectList.get(i);
      if(object instanceof MessageEntity){
        MessageEntity messageEntity = (MessageEntity) object;
        if(messageEntity.getMsgId() == msgId) {
          msgObjectList.set(i, msgInfo);
          break;
        }
      }
    }
    notifyDataSetChanged();
  }

  /**
   * Skips leading time headers and returns the first message in display order, which is the oldest
   * one shown. Returns null when the list holds only headers.
   */
  public MessageEntity getTopMsgEntity(){
    if(msgObjectList.size() <= 0)
      return null;

    for(Object object:msgObjectList){
      if(object instanceof MessageEntity){
        return (MessageEntity)object;
      }
    }
    return null;
  }

  /**
   * Looks only at the very last entry. It returns null when that entry is a time header and does
   * not search further back.
   */
  public MessageEntity getLatestMsgEntity(){
    if(msgObjectList.size() <= 0)
      return null;

    int begin = msgObjectList.size() - 1;

    Object object = msgObjectList.get(begin);
    if(object instanceof MessageEntity){
      return (MessageEntity)object;
    }

    return null;
  }

  /**
   * Sorts the batch in ascending order with MessageTimeComparator, builds its own header and
   * message sequence, and puts it in front of the current rows. It does not call
   * notifyDataSetChanged, so the caller must refresh. A null or empty batch changes nothing.
   */
  public void loadHistoryList(final List<MessageEntity> entityList) {

    if(entityList!=null && entityList.size()>0) {
      Collections.sort(entityList, new MessageTimeComparator());
      List<Object> historyMsgObjectList = new ArrayList<Object>();
      // lastTime starts at 0, so the first history message is compared against 0 when deciding its
      // header. After that, each message is compared with the one before it.
      int lastTime = 0;

      for (MessageEntity msgInfo : entityList) {

        if (msgInfo.getDisplayType() == 1) {
          //是不是一个gif表情
          if (isMsgGif(msgInfo)) {
            msgInfo.setGIfEmo(true);
          } else {
            msgInfo.setGIfEmo(false);
          }
        }
        int currentTime = msgInfo.getCreated();

        boolean need = DateUtil.needDisplayTime(lastTime, currentTime);
        if(need){
          Integer showTime = currentTime;
          historyMsgObjectList.add(showTime);

        }

        if (msgInfo.getDisplayType() == 4) {
            MixMessage mixMessage = (MixMessage) msgInfo;
            historyMsgObjectList.addAll(mixMessage.getMsgList());
        } else {
            historyMsgObjectList.add(msgInfo);
        }

        // Updated for mix messages too, so the next header decision uses the container's created
        // value.
        lastTime = currentTime;
      }

      // History goes in at index 0. EchatAdapter.dropHeaderAfter then receives the boundary index,
      // which is the prepended count, and the newest history timestamp.
      msgObjectList.addAll(0, historyMsgObjectList);
      EchatAdapter.dropHeaderAfter(msgObjectList, historyMsgObjectList.size(), lastTime);
      // removeDuplicate keeps the first copy of each id. A message present both in history and in
      // the existing rows therefore survives at its history position.
      removeDuplicate(msgObjectList);
      getImageList();
    }
  }
  /**
   * Keeps the first occurrence of each message id and drops later ones, preserving order; time
   * headers stay. The list is rewritten in place, so callers keep the same list object.
   */
  public static void removeDuplicate(List<Object> data) {
    // 避免消息加载出现重复
    if (data != null && data.size() > 0) {
      HashSet<Integer> set = new HashSet<>(data.size());
      List<Object> result = new ArrayList<>(data.size());
      for (Object obj : data) {
        if(obj instanceof MessageEntity){
          // Set.add returns false for an id already seen. For example, ids [5, header, 5, 6]
          // become [5, header, 6].
          if (set.add((((MessageEntity) obj).getMsgId()))) {
            result.add(obj);
          }
        } else {
          result.add(obj);
        }
      }
      data.clear();
      data.addAll(result);
    }
  }

  /**
   * Walks the whole list from newest to oldest and registers every ImageMessage, so history images
   * become available for preview.
   */
  private void getImageList(){

    int begin = msgObjectList.size() - 1;

    for(int i = begin;i>=0;i--){
      Object object = msgObjectList.get(i);
      if(object instanceof ImageMessage){
        ImageMessage.addToImageMessageList(((ImageMessage) object));
      }
    }
  }

  public void hidePopup(){
    if(currentPop != null){
      currentPop.hidePopup();
    }
  }

  /**
   * Empties the list without refreshing. The caller must call notifyDataSetChanged.
   */
  public void clearItem() {
    msgObjectList.clear();
  }

  /**
   * The position argument is not read, and the image and video handlers pass a msgId there. This
   * overload only persists the entity through the database interface and then refreshes, without
   * touching msgObjectList.
   */
  public void updateItemState(int position,MessageEntity msgInfo) {
    imService.getDbInterface().insertOrUpdateMessage(msgInfo);

    notifyDataSetChanged();
  }

  /**
   * An entry matches only when both the database id and the msgId equal the given message's. The
   * matching row is replaced by the given object.
   */
  public void updateItemState(MessageEntity msgInfo) {

    long updateId = msgInfo.getId();
    int msgId = msgInfo.getMsgId();

    int begin = msgObjectList.size() - 1;

    for(int i = begin;i>=0;i--){
      Object object = msgObjectList.get(i);
      if(object instanceof MessageEntity){
        MessageEntity messageEntity = (MessageEntity)object;
        // Every image passed on the way back to the match is registered again, not only the
        // matched one.
        if(object instanceof ImageMessage){
          ImageMessage.addToImageMessageList(((ImageMessage) object));
        }

        if(messageEntity.getId().longValue() == updateId && messageEntity.getMsgId() == msgId ){

          msgObjectList.set(i,msgInfo);
          break;
        }
      }
    }

    notifyDataSetChanged();
  }

  /**
   * The state argument is not read. Only the status is copied onto the entity already in the list,
   * so the displayed object keeps all its other fields.
   */
  public void updateItemState(MessageEntity info,int state) {
    int msgId = info.getMsgId();

    int begin = msgObjectList.size() - 1;
    for(int i = begin;i>=0;i--){
      Object object = msgObjectList.get(i);
      if(object instanceof MessageEntity){
        MessageEntity messageEntity = (MessageEntity)object;

        if(object instanceof ImageMessage){
          ImageMessage.addToImageMessageList(((ImageMessage) object));
        }

        if(messageEntity.getMsgId() == msgId ){
          messageEntity.setStatus(info.getStatus());
          msgObjectList.set(i,messageEntity);
          break;
        }
      }
    }

    notifyDataSetChanged();
  }

  /**
   * adapter required implements methods
   */
  @Override
  public int getCount() {
    // Guards against a null list set through setMsgObjectList.
    if (msgObjectList == null) {
      return 0;
    }
    return msgObjectList.size();
  }

  @Override
  public int getViewTypeCount() {
    // The view type is a RenderType ordinal, so the count must cover every enum constant or
    // ListView's recycler rejects the type.
    return RenderType.values().length;
  }

  @Override
  public int getItemViewType(int position) {

    // An item whose class does not fit its display type, for example display type 2 held by a
    // non-ImageMessage, throws inside this try. The item is then reported as MESSAGE_TYPE_INVALID.
    try {
      RenderType renderType = RenderType.MESSAGE_TYPE_INVALID;
      Object object = msgObjectList.get(position);


      if(object instanceof Integer){
        renderType = RenderType.MESSAGE_TYPE_TIME_TITLE;
      }else if(object instanceof MessageEntity){

        try {
          // Logs every message's content and display type at error level on each call.
          logger.e(((MessageEntity)object).getContent()+"  "+((MessageEntity)object).getDisplayType());
        } catch (Exception e) {
          e.printStackTrace();
        }

        MessageEntity entity = (MessageEntity)object;
        // Mine versus other is decided by comparing the sender id with the login user's peer id.
        // It needs loginUser from setImService.
        boolean isMine = entity.getFromId() == loginUser.getPeerId();

        switch (entity.getDisplayType()){
          case 1:
            if(entity.isGIfEmo()){
              renderType = isMine ?
                      RenderType.MESSAGE_TYPE_MINE_GIF : RenderType.MESSAGE_TYPE_OTHER_GIF;
            }else{
              renderType = isMine ?
                      RenderType.MESSAGE_TYPE_MINE_TETX : RenderType.MESSAGE_TYPE_OTHER_TEXT;
            }

            break;
          case 3:
            renderType = isMine ?
                    RenderType.MESSAGE_TYPE_MINE_AUDIO : RenderType.MESSAGE_TYPE_OTHER_AUDIO;
            break;

          case 9:
            renderType = isMine ?
                    RenderType.MESSAGE_TYPE_MINE_VIDEO : RenderType.MESSAGE_TYPE_OTHER_VIDEO;
            break;
          case 11:
            renderType = isMine ?
                    RenderType.MESSAGE_TYPE_MINE_VIDEO_NEW : RenderType.MESSAGE_TYPE_OTHER_VIDEO_NEW;
            break;
          case 8:
            renderType = isMine ?
                    RenderType.MESSAGE_TYPE_MINE_RICH : RenderType.MESSAGE_TYPE_OTHER_RICH;
            break;
          case 2:

            ImageMessage imageMessage = (ImageMessage)entity;

            String imageUrl = imageMessage.getUrl();
            // A display type 2 message whose URL passes either the GIF check or the GIF-WebP check
            // uses the animated image renderer, and all other images use the static one.
            if (ImageUtil.gifCheck(imageUrl) || ImageUtil.isGifWebpCheck(imageUrl)){
              renderType = isMine ?
                      RenderType.MESSAGE_TYPE_MINE_GIF_IMAGE : RenderType.MESSAGE_TYPE_OTHER_GIF_IMAGE;
            }else{
              renderType = isMine ?
                      RenderType.MESSAGE_TYPE_MINE_IMAGE : RenderType.MESSAGE_TYPE_OTHER_IMAGE;
            }


            break;

          case 7:
            renderType = RenderType.MESSAGE_TYPE_SYS_TITLE;
            break;

          // Display types 4 and 6 both map to the red package render types.
          case 4:
              case 6:
            renderType = isMine ?
                    RenderType.MESSAGE_TYPE_MINE_REDPACKAGE : RenderType.MESSAGE_TYPE_OTHER_REDPACKAGE;
            break;

          // Any other display type stays MESSAGE_TYPE_INVALID. getView then sends it to sysRender,
          // which casts the entry to SystemMessage.
          default:
            break;
        }
      }
      return renderType.ordinal();
    } catch (Exception e) {
      logger.e(e.getMessage());
      return RenderType.MESSAGE_TYPE_INVALID.ordinal();
    }
  }

  @Override
  public Object getItem(int position) {
    // Out-of-range positions return null instead of throwing.
    if (position < getCount()&&position>=0) {
      return msgObjectList.get(position);
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they shift whenever history is prepended.
    return position;
  }


  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    try {
      int viewType = getItemViewType(position);
      RenderType renderType = RenderType.values()[viewType];

      // The contact is looked up again on every getView call and passed to each renderer as the
      // other party.
      toUser = imService.getContactManager().findContact(pid, 10006);
      logger.e("renderType: "+renderType);

      switch (renderType) {
        case MESSAGE_TYPE_INVALID:
          logger.e("[fatal erro] render type:MESSAGE_TYPE_INVALID");
          // If the invalid entry is not a SystemMessage, the cast in sysRender throws. The catch
          // below then builds a plain system row instead.
          convertView = sysRender(position, convertView, parent);
          break;
        case MESSAGE_TYPE_TIME_TITLE:
          convertView = timeBubbleRender(position, convertView, parent);
          break;
        case MESSAGE_TYPE_SYS_TITLE:
          convertView = sysRender(position, convertView, parent);
          break;
        case MESSAGE_TYPE_MINE_AUDIO:
          convertView = audioMsgRender(position, convertView, parent,true,toUser);
          break;
        case MESSAGE_TYPE_OTHER_AUDIO:
          convertView = audioMsgRender(position, convertView, parent,false,toUser);
          break;
        case MESSAGE_TYPE_MINE_GIF_IMAGE:
          convertView = GifImageMsgRender(position, convertView, parent,true,toUser);
          break;
        case MESSAGE_TYPE_OTHER_GIF_IMAGE:
          convertView = GifImageMsgRender(position, convertView, parent,false,toUser);
          break;
        case MESSAGE_TYPE_MINE_IMAGE:
          convertView = imageMsgRender(position, convertView, parent,true,toUser);
          break;
        case MESSAGE_TYPE_OTHER_IMAGE:
          convertView = imageMsgRender(position, convertView, parent,false,toUser);
          break;
        case MESSAGE_TYPE_MINE_TETX:
          convertView = textMsgRender(position, convertView, parent,true,toUser);
          break;
        case MESSAGE_TYPE_OTHER_TEXT:
          convertView = textMsgRender(position, convertView, parent,false,toUser);
          break;
        case MESSAGE_TYPE_MINE_RICH:
          convertView = richTextMsgRender(position, convertView, parent,true,toUser);
          break;
        case MESSAGE_TYPE_OTHER_RICH:
          convertView = richTextMsgRender(position, convertView, parent,false,toUser);
          break;
        case MESSAGE_TYPE_MINE_VIDEO:
          convertView = videoMsgRender(position, convertView, parent,true,toUser);
          break;
        case MESSAGE_TYPE_OTHER_VIDEO:
          convertView = videoMsgRender(position, convertView, parent,false,toUser);
          break;
        case MESSAGE_TYPE_MINE_VIDEO_NEW:
          convertView = videoMsgNewRender(position, convertView, parent,true,toUser);
          break;
        case MESSAGE_TYPE_OTHER_VIDEO_NEW:
          convertView = videoMsgNewRender(position, convertView, parent,false,toUser);
          break;
        case MESSAGE_TYPE_MINE_GIF:
          convertView = gifMsgRender(position, convertView, parent,true,toUser);
          break;
        case MESSAGE_TYPE_OTHER_GIF:
          convertView = gifMsgRender(position, convertView, parent,false,toUser);
          break;
        case MESSAGE_TYPE_MINE_REDPACKAGE:
          convertView = redpackageMsgRender(position, convertView, parent,true,toUser);
          break;
        case MESSAGE_TYPE_OTHER_REDPACKAGE:
          convertView = redpackageMsgRender(position, convertView, parent,false,toUser);
          break;
        default:
          break;
      }
      return convertView;

    } catch (Exception e) {
      logger.e("chat#%s", e);
      SysRenderView cr = SysRenderView.inflater(ctx, parent);
      try{
        cr.setContent("未知消息类型");
      } catch (Exception ex){

      }
      return cr;
    }
  }

  /**
   * historyView is the recycled row. ListView supplies one only for the same view type, which
   * makes the cast to RedpackageView hold.
   */
  private View redpackageMsgRender(final int position, final View historyView, final ViewGroup parent, final boolean isMine, UserEntity entity) {
    final RedpackageMessage redpackageMessage = (RedpackageMessage) msgObjectList.get(position);
    RedpackageView  redpackageView;
    if (historyView == null) {
        redpackageView = RedpackageView.inflater(ctx, parent, isMine);

    } else {
        redpackageView = (RedpackageView)historyView;
    }

      redpackageView.getHongbaoLayout().setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {

          }
      });

    redpackageView.render(redpackageMessage,entity,ctx,loginUser);


    return redpackageView;
  }
  /**
   * Rich text content is parsed as JSON, and its subType chooses extra click handling before
   * render runs. Malformed JSON is only logged, and the row is still rendered.
   */
  private View richTextMsgRender(final int position, final View historyView, final ViewGroup parent, final boolean isMine, UserEntity entity) {
    final RichTextMessage richTextMessage = (RichTextMessage) msgObjectList.get(position);
    RichTextMsgView richTextView;
    if (historyView == null) {
        richTextView = RichTextMsgView.inflater(ctx, parent, isMine);

    } else {
        richTextView = (RichTextMsgView)historyView;
    }
    richTextMessage.setFlag(flag);
    TextView filedownload = richTextView.getFiledownload();
    LinearLayout mProductLayout = richTextView.getProductLayout();
    LinearLayout mFileLayout = richTextView.getFileLayout();

    String content = richTextMessage.getContent();
    try {
      JSONObject jsonObject = new JSONObject(content);

      if (jsonObject.has("subType")){
        int subType = jsonObject.getInt("subType");

        switch (subType){
          case 2:
            if (jsonObject.has("content")){
              JSONObject contentJson = jsonObject.getJSONObject("content");
              if (contentJson.has("url")){
                contentJson.getString("url");

                mProductLayout.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                  }
                });

              }
            }

            break;
          // For a subType 4 file entry, content.url is the download address and content.name is
          // handed to StringUtil.openFile when the file is opened.
          case 4:
            if (jsonObject.has("content")){
              JSONObject contentJson = jsonObject.getJSONObject("content");
              if (contentJson.has("url")){
                final String url = contentJson.getString("url");
                final String name = contentJson.getString("name");


                String savePath = "";
                // This save-path rule is repeated in downloadFile and must stay identical there,
                // or the Open label will look for the file in a different folder. On API levels
                // above Q the public Downloads folder is used, otherwise the external storage
                // root.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){

                   savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                }else {

                   savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }

                String _fileName = "";
                // Example: a URL containing downloadFile?md5=…&name=report.pdf gives report.pdf. A
                // URL ending in /files/a.zip gives a.zip. If "&name=" is missing from an md5 URL,
                // lastIndexOf returns -1 and the substring starts at index 5.
                if (url.contains("downloadFile?md5")){
                  _fileName = url.substring(url.lastIndexOf("&name=")+6);
                }else {
                  _fileName = url.substring(url.lastIndexOf("/")+1);
                }

                final String fileName = _fileName;
                final File f = new File(savePath,fileName);
                // Open is shown only when the file exists and its canonical path lies inside the
                // save folder. Once a download finishes, handler message 100 refreshes the list,
                // and this check runs again and switches the label.
                if (f.exists() && isInsideDirectory(new File(savePath), f)){
                  filedownload.setText("Open");
                }else {
                  filedownload.setText("Download");
                }

                mFileLayout.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    // The label text doubles as the row state. Changing either label string means
                    // changing every equals check in both listeners.
                    if (filedownload.getText().equals("Download")){
                          // isDownComp gates the start of a new request. This listener also shows
                          // a progress toast, while the one on the label itself does not.
                          if(isDownComp) {
                              Toast toast=Toast.makeText(ctx,"正在下载...", Toast.LENGTH_SHORT);
                              toast.setText("正在下载...");
                              toast.show();
                              downloadFile(url, ctx);
                          }
                    }else if (filedownload.getText().equals("Open")){
                      StringUtil.openFile(name,f.getAbsolutePath(),ctx);
                    }
                  }
                });

                filedownload.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    if (filedownload.getText().equals("Download")){
                      if (isDownComp) {
                        downloadFile(url, ctx);
                      }
                    }else if (filedownload.getText().equals("Open")){
                      StringUtil.openFile(name,f.getAbsolutePath(),ctx);
                    }
                  }
                });

              }
            }
            break;
          default:
            break;
        }
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }


    richTextView.render(richTextMessage,entity,ctx,loginUser);
    return richTextView;
  }

  private View timeBubbleRender(int position, View convertView, ViewGroup parent) {
    // The header entry is the created value stored by addItem or loadHistoryList, and it is handed
    // to TimeRenderView as is.
    Integer showTime = (Integer) msgObjectList.get(position);
    TimeRenderView timeTitle;

    if (convertView == null) {
      timeTitle = TimeRenderView.inflater(ctx, parent);
    } else {
      timeTitle = (TimeRenderView)convertView;
    }

    timeTitle.setTime(showTime);
    return timeTitle;
  }

  private View sysRender(int position, View convertView, ViewGroup parent) {
    SystemMessage systemMessage = (SystemMessage)msgObjectList.get(position);
    SysRenderView sysRenderView;

    if(convertView == null){
      sysRenderView = SysRenderView.inflater(ctx, parent);
    }else{
      sysRenderView = (SysRenderView)convertView;
    }
    sysRenderView.setContent(systemMessage.getContent());
    return sysRenderView;
  }

  /**
   * Renders a static image row. Listeners are attached again on every bind, because a recycled
   * view still holds closures over an earlier message and position.
   */
  private View imageMsgRender(final int position, View historyView, final ViewGroup parent, final boolean isMine, UserEntity entity) {
    final ImageMessage imageMessage = (ImageMessage) msgObjectList.get(position);
    imageMessage.getPath();
    imageMessage.getUrl();

    final ImageRenderView imageView;

    if (historyView == null) {
      imageView = ImageRenderView.inflater(ctx, parent, isMine);
    }else{
      imageView = (ImageRenderView)historyView;
    }
    imageView.setFlag(flag);

    final ImageView messageImage = imageView.getMessageImage();


    final int _msgId = imageMessage.getMsgId();
      imageView.setBtnImageListener(new ImageRenderView.BtnImageListener() {
          @Override
          public void onMsgFailure() {
              logger.e("onMsgFailure");
              if(FileUtil.isSdCardAvailuable()){
                  imageMessage.setStatus(2);
                  if(imService != null)
                      imService.getMessageManager().resendMessage(imageMessage);
                  updateItemState(_msgId,imageMessage);
              }
          }

          @Override
          public void onMsgSuccess() {
              logger.e("onMsgSuccess");
              Intent imageIntent = new Intent(ctx,PreviewMessageImagesActivity.class);
              Bundle imageBundle = new Bundle();
              imageBundle.putSerializable("CUR_MESSAGE", imageMessage);
              imageIntent.putExtras(imageBundle);
              ctx.startActivity(imageIntent);
              ((Activity)ctx).overridePendingTransition(R.anim.tt_image_enter,R.anim.tt_stay);

          }
      });

      imageView.setImageLoadListener(new ImageRenderView.ImageLoadListener() {
          @Override
          public void onLoadComplete(String url) {
              imageMessage.setLoadStatus(3);
              updateItemState(imageMessage);
          }

          @Override
          public void onLoadFailed() {

            imageMessage.setLoadStatus(4);
            updateItemState(imageMessage);

          }
      });


    final View messageLayout = imageView.getMessageLayout();

    // long click event
    messageImage.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        MessageOperatePopup popPreView = getPopMenu(parent, new OperateItemClickListener(imageMessage,position));
        // Popup kind 2 is used for images. The third argument is true when the status is 4 or the
        // load status is 1.
        popPreView.show(messageLayout,2,
                imageMessage.getStatus() == 4 || imageMessage.getLoadStatus() == 1,isMine);
        return true;
      }
    });


    imageView.getMessageFailed().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MessageOperatePopup popPreView = getPopMenu(parent, new OperateItemClickListener(imageMessage, position));
            popPreView.show(messageLayout, 2, true, isMine);
        }
    });



    // Bind Data
    imageView.render(imageMessage,entity,ctx,loginUser);
    return imageView;

  }


  /**
   * Tapping an animated image opens the same preview screen as static images, with the same
   * CUR_MESSAGE extra and the same Activity cast.
   */
  private View GifImageMsgRender(final int position, View historyView, final ViewGroup parent, final boolean isMine, UserEntity entity) {
    final ImageMessage imageMessage = (ImageMessage) msgObjectList.get(position);
    GifImageRenderView gifImageRenderView;
    if (historyView == null) {
      gifImageRenderView = GifImageRenderView.inflater(ctx, parent, isMine);
    }else{
      gifImageRenderView = (GifImageRenderView)historyView;
    }
    gifImageRenderView.setFlag(flag);

    gifImageRenderView.getMessageContent().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
              Intent imageIntent = new Intent(ctx, PreviewMessageImagesActivity.class);
            Bundle imageBundle = new Bundle();
            imageBundle.putSerializable("CUR_MESSAGE", imageMessage);
            imageIntent.putExtras(imageBundle);
            ctx.startActivity(imageIntent);
            ((Activity)ctx).overridePendingTransition(R.anim.tt_image_enter,R.anim.tt_stay);

        }
    });

    gifImageRenderView.render(imageMessage,entity,ctx,loginUser);
    return gifImageRenderView;
  }

  private View audioMsgRender(final int position, View historyView, final ViewGroup parent, final boolean isMine, UserEntity entity) {

    final AudioMessage audioMessage = (AudioMessage)msgObjectList.get(position);

    AudioRenderView audioRenderView;

    if (historyView == null) {
      audioRenderView = AudioRenderView.inflater(ctx, parent, isMine);


    }else{
      audioRenderView = (AudioRenderView)historyView;
    }

    final String audioPath = audioMessage.getAudioPath();
    final String audioUrl = audioMessage.getUrl();

    final View messageLayout = audioRenderView.getMessageLayout();
    final View audioAnttView = audioRenderView.getAudioAnttView();

    messageLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Playback is refused only when the local file is missing and there is also no URL. A
        // missing file with a URL still plays from the URL.
        if (!new File(audioPath).exists() && TextUtils.isEmpty(audioMessage.getUrl())) {
          Toast.makeText(ctx, "该语音文件已丢失", Toast.LENGTH_LONG).show();
          return;
        }

        // A tap during playback always stops the current clip. If that clip was this row's path or
        // URL, the method returns, so a second tap acts as stop. The toggle check needs both the
        // path and the URL to be non-null.
        if (AudioPlayerByMediaPlayerHandler.getInstance().isPlaying()) {
          AudioPlayerByMediaPlayerHandler.getInstance().stopPlayer();
          String playingPath = AudioPlayerByMediaPlayerHandler.getInstance().getCurrentPlayPath();
          if (playingPath != null
              && (audioPath !=null && audioUrl != null)
              && (playingPath.equals(audioPath) || playingPath.equals(audioUrl))) {
            return;
          }
        }
        // The row's background must be an AnimationDrawable. The listener set below stops it and
        // resets it to the first frame when playback reports back.
        final AnimationDrawable animationDrawable = (AnimationDrawable) audioAnttView.getBackground();

        AudioPlayerByMediaPlayerHandler.getInstance().setAudioListener(()-> {

          if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
            animationDrawable.selectDrawable(0);
          }
        });


        // Playback starts on a new thread after a 200 ms pause and prefers the local path over the
        // URL. The animation is started through post so it runs on the view's UI thread.
        new Thread() {
          @Override
          public void run() {
            try {
              Thread.sleep(200L);
              if (!TextUtils.isEmpty(audioPath)) {
                AudioPlayerByMediaPlayerHandler.getInstance().startPlay(audioPath);
              } else {
                AudioPlayerByMediaPlayerHandler.getInstance().startPlay(audioUrl);
              }

              audioAnttView.post(animationDrawable::start);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }.start();
      }
    });



    audioRenderView.getMessageFailed().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Tapping the failed icon opens popup kind 3, with the third argument forced to true.
        MessageOperatePopup popPreView = getPopMenu(parent, new OperateItemClickListener(audioMessage, position));
        popPreView.show(messageLayout,3,true,isMine);
      }
    });

     // bind click event
      audioRenderView.setBtnImageListener(new AudioRenderView.BtnImageListener() {
          @Override
          public void onClickUnread() {
              logger.d("chat#audio#set audio meessage read status");
              // 更改已读状态
              audioMessage.setReadStatus(2);
              imService.getDbInterface().insertOrUpdateMessage(audioMessage);
          }

          @Override
          public void onClickReaded() {
          }

      });
      // Bind Data
      audioRenderView.render(audioMessage,entity,ctx,loginUser);
      return audioRenderView;
  }

  /**
   * Older video rows only get the flag and data bound. No click or long-click handlers are
   * attached here.
   */
  private View videoMsgRender(final int position, View historyView, final ViewGroup parent, final boolean isMine, UserEntity entity) {
    final VideoMessage videoMessage = (VideoMessage) msgObjectList.get(position);
    VideoRenderView videoRenderView;
    if (historyView == null) {
        videoRenderView = VideoRenderView.inflater(ctx, parent, isMine);

    } else {
        videoRenderView = (VideoRenderView)historyView;
    }
      videoRenderView.setFlag(flag);
      videoRenderView.render(videoMessage,entity,ctx,loginUser);
      return videoRenderView;

  }


  /**
   * Works like imageMsgRender, but retry sets status 1 and success opens the video preview screen.
   * The long-click popup's third argument is true when the status is 2 or the load status is 1.
   */
  private View videoMsgNewRender(final int position, View historyView, final ViewGroup parent, final boolean isMine, UserEntity entity) {
    final VideoMessage videoMessage = (VideoMessage) msgObjectList.get(position);
    NewVideoRenderView videoView;
    if (historyView == null) {
      videoView = NewVideoRenderView.inflater(ctx, parent, isMine);
    } else {
      videoView = (NewVideoRenderView)historyView;
    }

      final ImageView messageImage = videoView.getMessageImage();

      final int _msgId = videoMessage.getMsgId();
      videoView.setBtnImageListener(new NewVideoRenderView.BtnImageListener() {
          @Override
          public void onMsgFailure() {
              logger.e("onMsgFailure");
              if(FileUtil.isSdCardAvailuable()){
                  videoMessage.setStatus(1);
                  if(imService != null)
                      imService.getMessageManager().resendMessage(videoMessage);
                  updateItemState(_msgId,videoMessage);
              }
          }

          @Override
          public void onMsgSuccess() {
              logger.e("onMsgSuccess");

              Intent previewIntent = new Intent(ctx, PreviewMessageVideoActivity.class);
              Bundle previewBundle = new Bundle();
              previewBundle.putSerializable("CUR_MESSAGE", videoMessage);
              previewIntent.putExtras(previewBundle);
              ctx.startActivity(previewIntent);
              ((Activity)ctx).overridePendingTransition(R.anim.tt_image_enter,R.anim.tt_stay);

          }
      });

      videoView.setImageLoadListener(new NewVideoRenderView.ImageLoadListener() {
          @Override
          public void onLoadComplete(String url) {
              videoMessage.setLoadStatus(3);
              updateItemState(videoMessage);
          }

          @Override
          public void onLoadFailed() {

            videoMessage.setLoadStatus(4);
            updateItemState(videoMessage);

          }
      });


    final View messageLayout = videoView.getMessageLayout();

    // long click event
    messageImage.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        MessageOperatePopup popPreView = getPopMenu(parent, new OperateItemClickListener(videoMessage,position));
        popPreView.show(messageLayout,2,videoMessage.getStatus()==2 || videoMessage.getLoadStatus() == 1,isMine);
        return true;
      }
    });

    videoView.getMessageFailed().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        MessageOperatePopup popPreView = getPopMenu(parent, new OperateItemClickListener(videoMessage, position));
        popPreView.show(messageLayout, 2,true,isMine);
      }
    });



    // Bind Data
    videoView.render(videoMessage,entity,ctx,loginUser);
    return videoView;

  }

  /**
   * Binds a text row. The translate icon and the status text both reset the row to a "translating"
   * state and call toTranslate. The result comes back later as a list refresh driven by mHandler.
   */
  private View textMsgRender(final int position, View historyView, final ViewGroup parent, final boolean isMine, UserEntity entity) {

    final TextMessage textMessage = (TextMessage) msgObjectList.get(position);
    TextRenderView textRenderView;

    if (historyView == null) {
        textRenderView = TextRenderView.inflater(ctx, parent, isMine);
    }else{
      textRenderView = (TextRenderView)historyView;
    }
    textRenderView.setFlag(flag);
    final TextView messageContent = textRenderView.getMessageContent();

    ImageView toTranslateIcon = textRenderView.getToTranslateIcon();
    ProgressBar translateProgressBar = textRenderView.getTranslateProgressBar();
    TextView translatedResult = textRenderView.getTranslatedResult();
    LinearLayout translate_ll = textRenderView.getTranslate_ll();
    LinearLayout translateSupport_ll = textRenderView.getTranslateSupport_ll();
    TextView translate_status_tv = textRenderView.getTranslate_status_tv();



    textRenderView.getMessageFailed().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        MessageOperatePopup popPreView = getPopMenu(parent, new OperateItemClickListener(textMessage, position));
        popPreView.show(messageContent,1,true,isMine);
      }
    });


    messageContent.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        MessageOperatePopup popPreView = getPopMenu(parent, new OperateItemClickListener(textMessage,position));
        // The long press passes true as the popup's third argument only when the status is 2.
        // Tapping the failed icon always passes true.
        popPreView.show(messageContent,1,textMessage.getStatus() == 2 ,isMine);
        return true;
      }
    });

    toTranslateIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        translate_ll.setVisibility(View.VISIBLE);
        translateProgressBar.setVisibility(View.VISIBLE);
        translate_status_tv.setVisibility(View.VISIBLE);
        translate_status_tv.setText(ctx.getResources().getString(R.string.im_translating));
        translate_status_tv.setTextColor(ctx.getResources().getColor(R.color.black1));
        // The status text is disabled while a request runs, so it cannot start a second
        // translation until the row is bound again.
        translate_status_tv.setEnabled(false);
        translatedResult.setVisibility(View.GONE);
        translateSupport_ll.setVisibility(View.VISIBLE);
        toTranslate(isMine, textMessage, position);
      }
    });

    translate_status_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        translate_ll.setVisibility(View.VISIBLE);
        translateProgressBar.setVisibility(View.VISIBLE);
        translate_status_tv.setVisibility(View.VISIBLE);
        translate_status_tv.setText(ctx.getResources().getString(R.string.im_translating));
        translate_status_tv.setTextColor(ctx.getResources().getColor(R.color.black1));
        translate_status_tv.setEnabled(false);
        translatedResult.setVisibility(View.GONE);
        translateSupport_ll.setVisibility(View.VISIBLE);
        toTranslate(isMine, textMessage, position);
      }
    });

    textRenderView.render(textMessage,entity,ctx,loginUser);
    return textRenderView;
  }

  /**
   * Builds an IMTranslateReq and sends it through IMSocketManager. The type is TEXT for display
   * type 1 and AUDIO otherwise. The content is sent as UTF-8 bytes. Messages the user sent also
   * set toLang to "Chinese" and flag 1. Each outcome is posted to mHandler instead of touching
   * views here.
   */
  private void toTranslate (boolean isMine, TextMessage textMessage, int position){
    int loginId = IMLoginManager.instance().getFbLoginId();
    String sessionKey = textMessage.getSessionKey();
    SharePreferencesUtil.getInstance().getStringValue(sessionKey);

    IMBaseDefine.TranslateType translateType = IMBaseDefine.TranslateType.TRANSLATE_TYPE_AUDIO;
    if (textMessage.getDisplayType() == 1) {
      translateType = IMBaseDefine.TranslateType.TRANSLATE_TYPE_TEXT;
    }
    IMMessage.IMTranslateReq.Builder translateReq = IMMessage.IMTranslateReq.newBuilder()
            .setUserId(loginId)
            .setToSessionId(textMessage.getToId())
            .setSessionId(pid)
            .setMsgId(textMessage.getMsgId())
            .setFromUserId(textMessage.getFromId())
            .setType(translateType)
            .setMsgData(ByteString.copyFromUtf8(textMessage.getContent()));
    if (isMine){
      translateReq.setToLang("Chinese");
      translateReq.setFlag(1);
    }
    IMMessage.IMTranslateReq translate = translateReq.build();
    imSocketManager.sendRequest(translate, 3,
            801,
            10006, new Packetlistener() {
              @Override
              public void onSuccess(Object response) {
                try {
                  // The listener is handed a CodedInputStream for the response packet, and the
                  // cast relies on that. Any parse error is reported as a failed translation.
                  IMMessage.IMTranslateRsp translateRsp = IMMessage.IMTranslateRsp.parseFrom((CodedInputStream) response);
                  int resultCode = translateRsp.getResultCode();
                  String translateStr = translateRsp.getMsgForTranslate().toStringUtf8();
                  // A nonzero result code or an empty translated string counts as failure. Only
                  // success stores the text in traContent.
                  if (resultCode != 0) {
                    translateFailed();
                    return;
                  }
                  String toLang = translateRsp.getToLang();
                  // The language returned by the server is saved as the session default under
                  // sessionKey plus "default". An empty value or "Chinese" is saved as "English"
                  // instead.
                  if (TextUtils.isEmpty(toLang) || toLang.equals("Chinese")) {
                    toLang = "English";
                  }
                  SharePreferencesUtil.getInstance().savaKeyValue(sessionKey + "default",toLang);

                  if (TextUtils.isEmpty(translateStr)) {
                    translateFailed();
                  } else {
                    textMessage.setTraContent(translateStr);
                    Message m = new Message();
                    m.what = TRANSLATE_RESULT_SUCCESS;
                    m.obj = textMessage;
                    m.arg1 = position;
                    mHandler.sendMessage(m);
                  }
                } catch (Exception e) {
                  translateFailed();
                }

              }

              @Override
              public void onFaild() {
                translateFailed();
              }

              @Override
              public void onTimeout() {
                translateFailed();
              }

              private void translateFailed(){
                Message m = new Message();
                m.what = TRANSLATE_RESULT_FAILED;
                m.obj = textMessage;
                m.arg1 = position;
                mHandler.sendMessage(m);
              }

            });
  }

  /**
   * Renders a GIF emoji row. The long-press and failed-icon handlers use popup kind 5, and a plain
   * tap is given a listener that does nothing.
   */
  private View gifMsgRender(final int position, View historyView, final ViewGroup parent, final boolean isMine, UserEntity entity) {
    final TextMessage textMessage = (TextMessage) msgObjectList.get(position);

    EmojiRenderView emojiView;
    if (historyView == null) {
      emojiView = EmojiRenderView.inflater(ctx, parent, isMine);
    }else{
      emojiView = (EmojiRenderView)historyView;
    }

    final ImageView messageContent = emojiView.getMessageContent();
    ImageView messageFailed = emojiView.getMessageFailed();

    // Bind Event
    messageFailed.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MessageOperatePopup popPreView = getPopMenu(parent, new OperateItemClickListener(textMessage, position));
        popPreView.show(messageContent,5,true,isMine);
      }
    });
    messageContent.setOnLongClickListener(new View.OnLongClickListener() {

      @Override
      public boolean onLongClick(View v) {

        MessageOperatePopup popPreView = getPopMenu(parent, new OperateItemClickListener(textMessage,position));
        popPreView.show(messageContent,5,textMessage.getStatus() == 2,isMine);

        return true;
      }
    });

    messageContent.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    });

    emojiView.render(textMessage,entity,ctx,loginUser);
    return emojiView;
  }

  /**
   * Every popup goes through here so currentPop always points to the last one shown, which
   * hidePopup then closes.
   */
  private MessageOperatePopup getPopMenu(ViewGroup parent, MessageOperatePopup.OnItemClickListener listener){
    MessageOperatePopup popPreView = MessageOperatePopup.instance(ctx,parent);
    currentPop = popPreView;
    popPreView.setOnItemClickListener(listener);
    return popPreView;
  }


  /**
   * Binds popup actions to the message and position captured when the row was bound. mType keeps
   * the display type read at that moment.
   */
  private class OperateItemClickListener implements MessageOperatePopup.OnItemClickListener{

    private MessageEntity mMsgInfo;
    private int mType;
    private int mPosition;
    public OperateItemClickListener(MessageEntity info,int position) {
      this.mMsgInfo = info;
      this.mType = info.getDisplayType();
      this.mPosition = position;
    }

    /**
     * Copies the raw message content, not any translation, as plain text labelled "data".
     */
    @Override
    public void onCopyClick() {
      try {

          ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Activity.CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText("data", mMsgInfo.getContent());
          clipboard.setPrimaryClip(clip);
      } catch (Exception e) {
        logger.e(e.getMessage());
      }

    }


    @Override
    public void onResendClick() {
      try{
        // Audio needs at least 4 bytes of send content and images need a non-empty local path,
        // otherwise resend stops here. Text and other types go straight on.
        if(mType == 3|| mType == 1){
          if(mType == 3){
            if(mMsgInfo.getDisplayType() == 3 &&
                    mMsgInfo.getSendContent().length<4){
              return;
            }
          }
        }else if(mType == 2){
          if(TextUtils.isEmpty(((ImageMessage) mMsgInfo).getPath())){
            return;
          }
        }
        // The message is set to status 1 and re-added through addItem. It therefore moves to the
        // end of the list, possibly with a new time header, before the resend request goes out.
        mMsgInfo.setStatus(1);
         // The message's current row is removed before addItem so the message does not appear
         // twice.
         msgObjectList.remove(mMsgInfo);
        addItem(mMsgInfo);
        if(imService !=null)
             imService.getMessageManager().resendMessage(mMsgInfo);
      }catch(Exception e){
        logger.e("chat#exception:" + e.toString());
      }
    }

    /**
     * Switches the audio mode between MODE_NORMAL and MODE_IN_CALL. Any mode other than normal
     * switches back to normal.
     */
    @Override
    public void onSpeakerClick() {
      AudioPlayerHandler handler = AudioPlayerHandler.getInstance();
      int currMode = handler.getAudioMode(ctx);
      if (currMode == AudioManager.MODE_NORMAL) {
        handler.setAudioMode(AudioManager.MODE_IN_CALL,ctx);
      } else {
        handler.setAudioMode(AudioManager.MODE_NORMAL,ctx);
      }
    }
  }


  /**
   * Orders messages by created time in ascending order, with msgId breaking ties. For example, two
   * messages both created at 10 with ids 7 and 3 sort as 3 then 7.
   */
  public static class MessageTimeComparator implements Comparator<MessageEntity> {


    @Override
    public int compare(MessageEntity entity1, MessageEntity entity2) {

      int _compare;
      if (entity1.getCreated() == entity2.getCreated()){
        _compare = entity1.getMsgId() - entity2.getMsgId();
      }else{
        _compare = entity1.getCreated() - entity2.getCreated();
      }
      return  _compare;
    }
  }





    /**
     * Compares canonical paths, so "." and ".." segments and symlinks are resolved first. A name
     * like "../x" under Download therefore fails. The trailing separator keeps a sibling such as
     * Download2 from matching Download. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts an asynchronous OkHttp download with a new client on every call. isDownComp stays
     * false until a callback finishes. OkHttp runs the callbacks off the UI thread, so they report
     * through mHandler with 100 for success and 200 for failure.
     */
    private void downloadFile(String url,Context context) {
        isDownComp = false;
        Request request = new Request.Builder().url(url).build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient httpClient = builder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
              isDownComp = true;
                e.printStackTrace();
                logger.e("download failed: "+url);
                mHandler.sendEmptyMessage(200);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BufferedSink sink = null;
                try {

                    String savePath = "";
                    // Repeats the save-path and file-name rules from richTextMsgRender exactly, so
                    // the file is written where that method looks for it.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){

                         savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                    }else {

                         savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }

                    String fileName = "";
                    if (url.contains("downloadFile?md5")){
                        fileName = url.substring(url.lastIndexOf("&name=")+6);
                    }else {
                        fileName = url.substring(url.lastIndexOf("/")+1);
                    }
                    File file = new File(savePath, fileName);
                    // A name that resolves outside the save folder is logged and nothing is
                    // written. The finally block still resets the flag and closes the response.
                    if (!isInsideDirectory(new File(savePath), file)) {
                        logger.e("download failed: "+url);
                        return;
                    }
                    // A non-2xx status is turned into an IOException. The catch below then reports
                    // failure code 200.
                    if (!response.isSuccessful()) {
                        throw new IOException("download failed with code " + response.code());
                    }
                    sink = Okio.buffer(Okio.sink(file));
                    sink.writeAll(response.body().source());
                    sink.close();
                    // Success is signalled from a separate thread that clears the flag and posts
                    // 100. The handler then refreshes the list and the row's label switches to
                    // Open.
                    new Thread(()->{
                      isDownComp = true;
                      mHandler.sendEmptyMessage(100);

                    }).start();
                } catch (Exception e) {
                    isDownComp = true;
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(200);
                    return;
                } finally {
                  // Runs on every exit path, so the download gate always reopens and the response
                  // is released.
                  isDownComp = true;
                    response.close();
                    if (sink != null) {
                        sink.close();
                    }
                }
            }
        });
    }

}
