/*
 * Feeds a chat ListView from one mixed list: Integer entries are time headers holding a creation
 * time, and MessageEntity entries are messages, oldest first. addItem appends new messages and
 * loadHistoryList prepends older pages. Both insert a header when DateUtil.needDisplayTime says
 * the gap is large enough, then notify the list. getItemViewType turns each entry's display type,
 * sender and GIF flag into a RenderType ordinal, and getView hands the entry to one render method
 * per kind, reusing a recycled view of that kind and wiring resend, preview, playback, translation
 * and file download. Translation replies and download results arrive on background threads and go
 * through mHandler, so setImService must run before the list is drawn, since rendering reads
 * loginUser and imService.
 */
package com.obtania.maoyt.customadapter;

import android.annotation.SuppressLint;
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
import com.obtania.maoyt.detailcontent.PrivateActivity;
import com.obtania.maoyt.help.Emoparser;
import com.obtania.maoyt.ui.echat.GifImageRenderView;
import com.obtania.maoyt.ui.echat.ImageRenderView;
import com.obtania.maoyt.ui.echat.MessageOperatePopup;
import com.obtania.maoyt.ui.echat.NewVideoRenderView;
import com.obtania.maoyt.ui.echat.RenderType;
import com.obtania.maoyt.ui.echat.RichTextMsgView;
import com.obtania.maoyt.ui.echat.SysRenderView;
import com.obtania.maoyt.ui.echat.TextRenderView;
import com.obtania.maoyt.ui.echat.TimeRenderView;
import com.obtania.maoyt.ui.echat.VideoRenderView;
import com.obtania.maoyt.ui.message.AudioRenderView;
import com.obtania.maoyt.ui.message.EmojiRenderView;
import com.obtania.maoyt.ui.message.RedpackageView;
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
import com.brivazo.tt.utils.CommonUtil;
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
import java.util.MissingFormatArgumentException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class EchatAdapter extends BaseAdapter {

    /**
     * Message.what codes for translation replies, kept apart from 100 and 200, which downloadFile
     * uses for a finished or failed download.
     */
    private final int TRANSLATE_RESULT_SUCCESS = 50001;
    private final int TRANSLATE_RESULT_FAILED = 50002;

    /**
     * The popup most recently built by getPopMenu; hidePopup acts only on this one.
     */
    private MessageOperatePopup currentPop;
    /**
     * Display order, oldest at index 0. An Integer here is a time header and is drawn by
     * timeBubbleRender; every other entry is expected to be a MessageEntity subclass that matches
     * its display type.
     */
    private ArrayList<Object> msgObjectList = new ArrayList<>();
    private Context ctx;
    /**
     * False while downloadFile has a request in flight. A file click starts a download only when
     * this is true, so at most one download runs from this adapter at a time.
     */
    private boolean isDownComp =true;
    /**
     * Peer or session id given to the constructor; getView looks up the contact with it, and
     * toTranslate sends it as the session id.
     */
    private int pid;

    /**
     * Set by setImService. getItemViewType compares each sender with its peer id, so while it is
     * null every message falls into the catch and renders as MESSAGE_TYPE_INVALID.
     */
    private UserEntity loginUser;
    private IMService imService;
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    /**
     * Looked up again on each getView call and passed to every render method as the peer being
     * chatted with.
     */
    private UserEntity toUser;
    private boolean isGroup;
    private Logger logger = Logger.getLogger(EchatAdapter.class);

    /**
     * Handler.Callback that runs on the Looper of the thread that built the adapter; background
     * callbacks post here instead of touching views.
     */
    private Handler mHandler ;

    /**
     * The Handler is built with no explicit Looper, so it takes the calling thread's Looper; the
     * adapter must therefore be created on the UI thread. Code 100 redraws the list and shows a
     * toast, code 200 only shows a toast, and both translation codes mark the message translated
     * and persist it.
     */
    public EchatAdapter(boolean isGroupChat, Context _ctx, int pId){
        mHandler= new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == 100) {
                    notifyDataSetChanged();
                    Toast toast = Toast.makeText(ctx,"下载完成",Toast.LENGTH_SHORT);
                    toast.setText("下载完成");
                    toast.show();
                }else if(msg.what == 200){
                    Toast toast = Toast.makeText(ctx,"下载失败",Toast.LENGTH_SHORT);
                    toast.setText("下载失败");
                    toast.show();
                }else if(msg.what == TRANSLATE_RESULT_SUCCESS||msg.what == TRANSLATE_RESULT_FAILED){
                    final int index = msg.arg1;
                    // arg1 carries the list position captured when the request was sent; a
                    // negative value makes the message a no-op.
                    if(index<0){
                        return false;
                    }
                    final TextMessage entity = (TextMessage) msg.obj;
                    // Success and failure both set the translated flag. On success toTranslate has
                    // already stored the text with setTraContent, so the database write below
                    // saves that text as well.
                    entity.setTranslated(true);
                    updateItemState(index, entity);
                }
                // Returning false lets Handler.handleMessage run after the callback as well.
                return false;
            }
        });
        isGroup = isGroupChat;
        ctx = _ctx;
        pid = pId;
    }

    /**
     * Returns the live list, not a copy; changes made through it show only after
     * notifyDataSetChanged.
     */
    public ArrayList<Object> getMsgObjectList() {
        return msgObjectList;
    }
    /**
     * Replaces the backing list by reference; a null list makes getCount return 0.
     */
    public void setMsgObjectList(ArrayList<Object> msgObjectList) {
        this.msgObjectList = msgObjectList;
    }

    /**
     * Must run before the first getView: rendering, resend, translation and state updates all read
     * these two fields.
     */
    public void setImService(IMService imService,UserEntity loginUser){
        this.imService = imService;
        this.loginUser = loginUser;
    }

    /**
     * Appends one message and possibly a header in front of it. With an empty list a header is
     * always added. If the last entry is a message, a header is added only when
     * needDisplayTime(last created, new created) is true. If the last entry is already a header,
     * no second header is added.
     */
    public void addItem(MessageEntity msg) {
        // 在加入到 list 之前 判断 displayType
        if (msg.getDisplayType() == 1) {
            if (isMsgGif(msg)) {
                msg.setGIfEmo(true);
            } else {
                msg.setGIfEmo(false);
            }
        }
        int msgTime = msg.getCreated();
        if (getCount() > 0) {
            Object obj = msgObjectList.get(getCount() - 1);
            if (obj instanceof MessageEntity) {
                MessageEntity lastMsg = (MessageEntity) obj;
                int lastTime = lastMsg.getCreated();
                if (DateUtil.needDisplayTime(lastTime, msgTime)) {
                    msgObjectList.add(msgTime);
                }
            }

        } else {
            msgObjectList.add(msg.getCreated());
        }
        // Display type 4 is a MixMessage: its parts are added one by one and the mix itself is not
        // stored, while the header check above used the mix's own created time.
        if (msg.getDisplayType() == 4) {
            MixMessage mixMsg = (MixMessage) msg;
            msgObjectList.addAll(mixMsg.getMsgList());
        } else {
            msgObjectList.add(msg);
        }

        // Adds the image to ImageMessage's shared image list.
        if (msg instanceof ImageMessage) {
            ImageMessage.addToImageMessageList((ImageMessage) msg);
        }

        notifyDataSetChanged();
    }

    /****  用于将文本消息分类*****/
    /*****
     * 1.判断是否以 [] 包裹
     * ***/
    private boolean isMsgGif(MessageEntity msg) {
        // Only text wrapped in square brackets is sent to Emoparser. For example "[smile]" is
        // looked up, while "hello" or an empty string returns false with no lookup.
        String text = msg.getContent();
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        if (text.startsWith("[") && text.endsWith("]")) {
            boolean isGif = Emoparser.getInstance(ctx).isMessageGif(msg.getContent());
            return isGif;
        }

        return false;
    }

    // 获取第一个message 方法
    public MessageEntity getTopMsgEntity() {
        if (msgObjectList.size() <= 0) {
            return null;
        }

        // Skips leading time headers; null only when the list holds no message at all.
        for (Object entity : msgObjectList) {
            if (entity instanceof MessageEntity) {
                return (MessageEntity) entity;
            }
        }
        return null;
    }

    public MessageEntity getLatestMsgEntity() {
        if (msgObjectList.size() <= 0) {
            return null;
        }

        // Only the very last entry is checked, so the result is null when the list ends with a
        // header or is empty.
        Object entity = msgObjectList.get(msgObjectList.size() - 1);
        if (entity instanceof MessageEntity) {
            return (MessageEntity) entity;
        }
        return null;
    }

    /**
     * Prepends a page of older messages. Nothing happens for a null or empty page. The page is
     * sorted, given its own headers, put at index 0, joined to the old top, cleared of repeated
     * msgIds, and its images are registered.
     */
    public void loadHistoryList(List<MessageEntity> lsMsg) {
        if (lsMsg != null && lsMsg.size() > 0) {
            // Sorts the caller's list in place, ascending by created time and then by msgId.
            Collections.sort(lsMsg, new MessageTimeComparator());
            ArrayList<Object> newMsgObjList = new ArrayList<Object>();
            // Starts at 0, so whether the first message of the page gets a header depends on
            // needDisplayTime(0, its created time).
            int lastMsgTime = 0;
            for (MessageEntity msg : lsMsg) {
                if (msg.getDisplayType() == 1) {
                    boolean isGif = isMsgGif(msg);
                    if (isGif) {
                        msg.setGIfEmo(true);
                    } else {
                        msg.setGIfEmo(false);
                    }
                }
                int thisMsgTime = msg.getCreated();
                if (DateUtil.needDisplayTime(lastMsgTime, thisMsgTime)) {
                    newMsgObjList.add(msg.getCreated());
                }
                // Mix messages are expanded into their parts here too, matching addItem.
                if (msg.getDisplayType() == 4) {
                    MixMessage mixMessage = (MixMessage) msg;
                    newMsgObjList.addAll(mixMessage.getMsgList());
                } else {
                    newMsgObjList.add(msg);
                }
                // After the loop this holds the created time of the newest message in the page,
                // which dropHeaderAfter compares with the old top message.
                lastMsgTime = thisMsgTime;
            }
            // After this insert, index newMsgObjList.size() points at what used to be the first
            // entry of the list.
            msgObjectList.addAll(0, newMsgObjList);
            // Example: the page adds 5 entries and the old list began [header 1000, message 1000].
            // Index 5 is that header; if needDisplayTime(lastMsgTime, 1000) is false, the header
            // is removed.
            dropHeaderAfter(msgObjectList, newMsgObjList.size(), lastMsgTime);
            // Where a msgId repeats, the first occurrence in list order is kept, which is the
            // freshly prepended history copy. Time headers stay.
            removeDuplicate(msgObjectList);
            // Walks the whole list, not just the new page, to register images with ImageMessage.
            getImageList();
        }
    }

    /**
     * The header that stood at the top of the list before older messages went in above it stays
     * only if the last of them is long enough before the message it heads.
     */
    static void dropHeaderAfter(List<Object> list, int index, int lastTime) {
        // All four conditions must hold: a successor exists, the entry at index is a header, the
        // successor is a message, and the gap is too small for a header. With an empty old list
        // index equals the size, so nothing is removed.
        if (index + 1 < list.size() && list.get(index) instanceof Integer && list.get(index + 1) instanceof MessageEntity
                && !DateUtil.needDisplayTime(lastTime, ((MessageEntity) list.get(index + 1)).getCreated())) {
            list.remove(index);
        }
    }

    /**
     * De-duplicates by msgId while keeping the original order. Time headers (anything that is not
     * a MessageEntity) are kept. A null or empty list is left as it is.
     */
    public static void removeDuplicate(List<Object> list) {
        if (list == null || list.size() <= 0) {
            return;
        }

        // HashSet.add returns false for an id already seen, so a later copy is dropped. Example:
        // [header, A(7), B(8), A(7)] becomes [header, A, B].
        HashSet<Integer> h = new HashSet<Integer>(list.size());
        List<Object> resultList = new ArrayList<Object>(list.size());
        for (Object obj : list) {
            if (obj instanceof MessageEntity) {
                int msgId = ((MessageEntity) obj).getMsgId();
                if (h.add(msgId)) {
                    resultList.add(obj);
                }
            } else {
                resultList.add(obj);
            }
        }
        // Refills the same list object, so a list passed in from msgObjectList stays the adapter's
        // list.
        list.clear();
        list.addAll(resultList);
    }

    private void getImageList() {
        // Goes from the last entry to the first and passes every ImageMessage to
        // addToImageMessageList.
        for (int i = msgObjectList.size() - 1; i >= 0; i--) {
            Object obj = msgObjectList.get(i);
            if (obj instanceof ImageMessage) {
                ImageMessage.addToImageMessageList((ImageMessage) obj);
            }
        }
    }

    public void hidePopup() {
        if (null != currentPop) {
            currentPop.hidePopup();
        }
    }


    /**
     * Does not notify; the caller must call notifyDataSetChanged before the list is drawn again.
     */
    public void clearItem() {
        msgObjectList.clear();
    }

    /**
     * Writes msg to the database through imService and redraws. The list is not searched, so this
     * only shows changes made to an object that is already in the list; imService must be set.
     */
    public void updateItemState(int position, MessageEntity msg) {
        imService.getDbInterface().insertOrUpdateMessage(msg);
        notifyDataSetChanged();
    }

    public void updateItemContent(MessageEntity entity) {
        int msgIdx = entity.getMsgId();
        // Scans backward and replaces only the last entry with the same msgId.
        for (int i = msgObjectList.size() - 1; i >= 0; i--) {
            Object obj = msgObjectList.get(i);
            if (obj instanceof MessageEntity) {
                if (((MessageEntity) obj).getMsgId() == msgIdx) {
                    msgObjectList.set(i, entity);
                    break;
                }
            }
        }

        // Redraws even when no entry matched.
        notifyDataSetChanged();
    }

    /**
     * Replaces the last entry whose database id and msgId both match entity. Every ImageMessage
     * passed on the way back from the end, up to and including the match, is handed to
     * addToImageMessageList again. Nothing is written to the database here.
     */
    public void updateItemState(MessageEntity entity) {
        long msgId = entity.getId();
        int msgIdx = entity.getMsgId();
        for (int i = msgObjectList.size() - 1; i >= 0; i--) {
            Object obj = msgObjectList.get(i);
            if (obj instanceof MessageEntity) {
                MessageEntity msg = (MessageEntity) obj;
                if (obj instanceof ImageMessage) {
                    ImageMessage.addToImageMessageList((ImageMessage) obj);
                }

                if (msg.getId() == msgId && msg.getMsgId() == msgIdx) {

                    msgObjectList.set(i, entity);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Also guards against a null list given to setMsgObjectList.
        return msgObjectList == null ? 0 : msgObjectList.size();
    }

    @Override
    public int getViewTypeCount() {
        // One view type per RenderType constant, so every ordinal returned by getItemViewType is a
        // valid type for view recycling.
        return RenderType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Any exception, such as a null loginUser or a type 2 entry that is not an ImageMessage,
        // turns into MESSAGE_TYPE_INVALID.
        try {
            RenderType renderType = RenderType.MESSAGE_TYPE_INVALID;
            Object object = msgObjectList.get(position);
            if (object instanceof Integer) {
                renderType = RenderType.MESSAGE_TYPE_TIME_TITLE;
            } else if (object instanceof MessageEntity) {
                MessageEntity entity = (MessageEntity) object;
                boolean isMine = false;
                if (entity.getFromId() == loginUser.getPeerId()) {
                    isMine = true;
                } else {
                    isMine = false;
                }
                // Display types: 1 text or GIF emoji, 2 image or GIF image, 3 audio, 4 and 6 red
                // package, 7 system, 8 rich text, 9 video, 11 new video. Any other value stays
                // MESSAGE_TYPE_INVALID.
                switch (entity.getDisplayType()) {
                    case 1: {
                        if(entity.isGIfEmo()) {
                            renderType = isMine ? RenderType.MESSAGE_TYPE_MINE_GIF : RenderType.MESSAGE_TYPE_OTHER_GIF;
                        }
                        else {
                            renderType = isMine ? RenderType.MESSAGE_TYPE_MINE_TETX : RenderType.MESSAGE_TYPE_OTHER_TEXT;
                        }
                    }
                    break;
                    case 2: {
                        ImageMessage imageMessage = (ImageMessage) entity;
                        // A type 2 message is drawn as a GIF image when CommonUtil.gifCheck
                        // accepts its URL; otherwise it is a still image.
                        if (CommonUtil.gifCheck(imageMessage.getUrl())) {
                            renderType = isMine ? RenderType.MESSAGE_TYPE_MINE_GIF_IMAGE : RenderType.MESSAGE_TYPE_OTHER_GIF_IMAGE;
                        } else {
                            renderType = isMine ? RenderType.MESSAGE_TYPE_MINE_IMAGE : RenderType.MESSAGE_TYPE_OTHER_IMAGE;
                        }

                    }
                    break;
                    case 3: {
                        renderType = isMine ? RenderType.MESSAGE_TYPE_MINE_AUDIO : RenderType.MESSAGE_TYPE_OTHER_AUDIO;
                    }
                    break;
                    case 4:
                    case 6:
                        renderType = isMine ? RenderType.MESSAGE_TYPE_MINE_REDPACKAGE : RenderType.MESSAGE_TYPE_OTHER_REDPACKAGE;
                        break;
                    case 7: {
                        // System lines use one view type whoever sent them.
                        renderType = RenderType.MESSAGE_TYPE_SYS_TITLE;
                    }
                    break;
                    case 8:{
                        renderType = isMine ? RenderType.MESSAGE_TYPE_MINE_RICH : RenderType.MESSAGE_TYPE_OTHER_RICH;
                    }
                    break;
                    case 9:{
                        renderType = isMine ? RenderType.MESSAGE_TYPE_MINE_VIDEO : RenderType.MESSAGE_TYPE_OTHER_VIDEO;
                    }
                    break;
                    // Case 11 has no break, but it only falls into default, which breaks at once,
                    // so the chosen type is kept.
                    case 11:{
                        renderType = isMine ? RenderType.MESSAGE_TYPE_MINE_VIDEO_NEW : RenderType.MESSAGE_TYPE_OTHER_VIDEO_NEW;
                    }
                    default:
                        break;
                }
            }
            // The ordinal is the view type, and getView turns it back with RenderType.values().
            return renderType.ordinal();
        }catch (Exception ex){
            //异常
            logger.e(ex.getMessage());
            return RenderType.MESSAGE_TYPE_INVALID.ordinal();
        }

    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of an exception.
        if (position < getCount() && position >= 0) {
            return msgObjectList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids change whenever entries are inserted above.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Each render method casts convertView to its own view class; this works because
            // ListView recycles only views of the same view type.
            int viewType = getItemViewType(position);
            RenderType renderType = RenderType.values()[viewType];
            // Looked up on each call so renders get the current contact; a null imService throws
            // here and ends in the catch below.
            toUser = imService.getContactManager().findContact(pid);
            switch (renderType) {
                case MESSAGE_TYPE_INVALID:
                    // convertView is returned unchanged for invalid entries.
                    logger.e("[fatal erro] render type:MESSAGE_TYPE_INVALID");
                    break;
                case MESSAGE_TYPE_TIME_TITLE:
                    convertView = timeBubbleRender(position, convertView, parent);
                    break;
                case MESSAGE_TYPE_SYS_TITLE:
                    convertView = sysRender(position, convertView, parent);
                    break;
                case MESSAGE_TYPE_MINE_AUDIO:
                    convertView = audioMsgRender(position, convertView, parent, true, toUser);
                    break;
                case MESSAGE_TYPE_OTHER_AUDIO:
                    convertView = audioMsgRender(position, convertView, parent, false, toUser);
                    break;
                case MESSAGE_TYPE_MINE_GIF_IMAGE:
                    convertView = GifImageMsgRender(position, convertView, parent, true, toUser);
                    break;
                case MESSAGE_TYPE_OTHER_GIF_IMAGE:
                    convertView = GifImageMsgRender(position, convertView, parent, false, toUser);
                    break;
                case MESSAGE_TYPE_MINE_IMAGE:
                    convertView = imageMsgRender(position, convertView, parent, true, toUser);
                    break;
                case MESSAGE_TYPE_OTHER_IMAGE:
                    convertView = imageMsgRender(position, convertView, parent, false, toUser);
                    break;
                case MESSAGE_TYPE_MINE_TETX:
                    convertView = textMsgRender(position, convertView, parent, true, toUser);
                    break;
                case MESSAGE_TYPE_OTHER_TEXT:
                    convertView = textMsgRender(position, convertView, parent, false, toUser);
                    break;
                case MESSAGE_TYPE_MINE_GIF:
                    convertView = gifMsgRender(position, convertView, parent, true, toUser);
                    break;
                case MESSAGE_TYPE_OTHER_GIF:
                    convertView = gifMsgRender(position, convertView, parent, false, toUser);
                    break;
                case MESSAGE_TYPE_MINE_REDPACKAGE:
                    convertView = redpackageMsgRender(position, convertView, parent, true, toUser);
                    break;
                case MESSAGE_TYPE_OTHER_REDPACKAGE:
                    convertView = redpackageMsgRender(position, convertView, parent, false, toUser);
                    break;
                case MESSAGE_TYPE_MINE_RICH:
                    convertView = richTextMsgRender(position, convertView, parent, true, toUser);
                    break;
                case MESSAGE_TYPE_OTHER_RICH:
                    convertView = richTextMsgRender(position, convertView, parent, false, toUser);
                    break;
                case MESSAGE_TYPE_MINE_VIDEO:
                    convertView = videoMsgRender(position, convertView, parent, true, toUser);
                    break;
                case MESSAGE_TYPE_OTHER_VIDEO:
                    convertView = videoMsgRender(position, convertView, parent, false, toUser);
                    break;
                case MESSAGE_TYPE_MINE_VIDEO_NEW:
                    convertView = videoMsgNewRender(position, convertView, parent, true, toUser);
                    break;
                case MESSAGE_TYPE_OTHER_VIDEO_NEW:
                    convertView = videoMsgNewRender(position, convertView, parent, false, toUser);
                    break;
                default:

                    break;
            }
        } catch (Exception ex) {
            // Any failure while rendering gives a new system-style row with a fixed text; the
            // recycled view is dropped.
            SysRenderView textView = SysRenderView.inflater(ctx, parent);
            try {
                textView.setContent("未知消息类型");
            }catch (Exception e){

            }
            return textView;
        }
        return convertView;
    }


    /**
     * Binds a red package message. The click handler on its layout does nothing, replacing
     * whatever a recycled view had before.
     */
    private View redpackageMsgRender(final int position, View convertView, final ViewGroup parent, boolean isMine, final UserEntity entity){
        final RedpackageMessage redpackageMessage = (RedpackageMessage) msgObjectList.get(position);

        RedpackageView redpackageView = null;

        if(convertView == null){
            redpackageView = RedpackageView.inflater(ctx, parent, isMine);
        }else{
            redpackageView = (RedpackageView) convertView;
        }

        View redpackageLayout = redpackageView.getHongbaoLayout();

        redpackageLayout.setOnClickListener(view -> {});

        redpackageView.render(redpackageMessage, entity, ctx, loginUser);

        return redpackageView;
    }

    @SuppressLint("SetTextI18n")
    private View richTextMsgRender(final int position, View convertView, final ViewGroup parent, boolean isMine, final UserEntity entity){
        // The content is JSON whose subType picks the action. Subtype 2 makes the product block
        // open PrivateActivity with content.url. Subtype 4 makes the file block download the file
        // or open it. Other subtypes and content without subType add no listener.
        final RichTextMessage richTextMessage = (RichTextMessage) msgObjectList.get(position);

        RichTextMsgView richTextMsgView = null;

        if(convertView == null){
            richTextMsgView = RichTextMsgView.inflater(ctx, parent, isMine);
        }else{
            richTextMsgView = (RichTextMsgView) convertView;
        }
        TextView filedownload = richTextMsgView.getFiledownload();
        LinearLayout productLayout = richTextMsgView.getProductLayout();
        LinearLayout fileLayout = richTextMsgView.getFileLayout();
        String content = richTextMessage.getContent();
        try {
            JSONObject jb = new JSONObject(content);
            if (jb.has("subType")) {
                int subType = jb.getInt("subType");
                switch (subType){
                    case 2:
                        if (jb.has("content")){
                            JSONObject contentObj = jb.getJSONObject("content");
                            if (contentObj.has("url")){
                                String url = contentObj.getString("url");
                                productLayout.setOnClickListener(v -> {
                                    // The URL is checked on click, so an empty URL leaves the
                                    // click with no effect.
                                    if (TextUtils.isEmpty(url)) {
                                        return;
                                    }
                                    Intent intent = new Intent(ctx, PrivateActivity.class);
                                    intent.putExtra("address", url);
                                    intent.putExtra("lable", "");
                                    ctx.startActivity(intent);
                                });
                            }
                        }
                        break;
                    case 4:
                        if (jb.has("content")){
                            JSONObject contentObj = jb.getJSONObject("content");
                            if (contentObj.has("url")){
                                String url = contentObj.getString("url");
                                // getString throws JSONException if the name key is missing, and
                                // then no file listener is set for this row.
                                String filename = contentObj.getString("name");
                                String filepath = "";
                                // Above Android Q (API 30 and up) the public Downloads folder is
                                // used, below it the storage root. downloadFile picks the folder
                                // the same way, so the file checked here is the one it writes.
                                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
                                    filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                                } else {
                                    filepath = Environment.getExternalStorageDirectory().getAbsolutePath();//获取根目录
                                }
                                String fileaddress ="";
                                // The file name comes from the URL. Example: a URL ending in
                                // "&name=a.pdf" gives "a.pdf", and one ending in "/f/b.zip" gives
                                // "b.zip". With no "&name=" part, lastIndexOf gives -1, so the
                                // name starts at index 5 of the URL.
                                if (url.contains("downloadFile?md5")) {
                                    fileaddress = url.substring(url.lastIndexOf("&name=")+6);
                                } else {
                                    fileaddress = url.substring(url.lastIndexOf("/")+1);
                                }
                                File file = new File(filepath,fileaddress);
                                // Shows Open only for an existing file that also resolves inside
                                // the folder; anything else shows Download.
                                if (file.exists() && isInsideFolder(filepath, file)){
                                    filedownload.setText("Open");
                                }else {
                                    filedownload.setText("Download");
                                }

                                // The label is read at click time, so this listener switches to
                                // opening the file once a finished download has redrawn the row. A
                                // Download click while another download runs does nothing.
                                fileLayout.setOnClickListener(v->{
                                    if (filedownload.getText().equals("Download")) {
                                        if (isDownComp) {
                                            Toast toast = Toast.makeText(ctx, "正在下载...", Toast.LENGTH_SHORT);
                                            toast.setText("正在下载...");
                                            toast.show();
                                            downloadFile(url, ctx);
                                        }
                                    }else if (filedownload.getText().equals("Open")){
                                        // Opens the local copy by its full path; the name from the
                                        // JSON is passed along with it.
                                        StringUtil.openFile(filename, file.getAbsolutePath(), ctx);
                                    }
                                    });
                            }
                        }
                        break;
                    default:break;
                }
            }
        } catch (JSONException e) {
            // A malformed payload is only logged; the row is still rendered below, without file or
            // product actions.
            e.printStackTrace();
        }catch (MissingFormatArgumentException e) {
            e.getMessage();
        }

        // Rendering comes after wiring the listeners, using the same message.
        richTextMsgView.render(richTextMessage, entity, ctx, loginUser);

        return richTextMsgView;
    }

    private View timeBubbleRender(final int position, View convertView, final ViewGroup viewGroup) {
        // Time headers hold the created value of the message they head; TimeRenderView formats it.
        Integer timeTitle = (Integer) msgObjectList.get(position);
        // 只需要在此时做强转  getItem请勿做强制转化类型免去不必要的性能开销
        TimeRenderView timeRenderView = null;

        if (convertView == null) {
            timeRenderView = TimeRenderView.inflater(ctx, viewGroup);
        } else {
            timeRenderView = (TimeRenderView) convertView;
        }

        timeRenderView.setTime(timeTitle);
        return timeRenderView;
    }

    private View sysRender(final int position, View convertView, final ViewGroup viewGroup) {
        // The system text is shown as is.
        SystemMessage systemMessage = (SystemMessage) msgObjectList.get(position);
        // 只需要在此时做强转  getItem请勿做强制转化类型免去不必要的性能开销

        SysRenderView sysRenderView = null;

        if (convertView == null) {
            sysRenderView = SysRenderView.inflater(ctx, viewGroup);
        } else {
            sysRenderView = (SysRenderView) convertView;
        }

        sysRenderView.setContent(systemMessage.getContent());
        return sysRenderView;
    }

    /**
     * Binds a still image message. Tapping a failed image resends it, and tapping a sent one opens
     * the preview. Load results update the message's load status, and a long press or the failed
     * icon opens the operation popup.
     */
    private View imageMsgRender(final int position, View convertView, final ViewGroup parent, boolean isMine, final UserEntity entity) {
        final ImageMessage imageMessage = (ImageMessage) msgObjectList.get(position);
        String imgHttpPath = imageMessage.getPath();
        String imgUrl = imageMessage.getUrl();

        ImageRenderView imageRenderView = null;
        if (convertView == null) {
            imageRenderView = ImageRenderView.inflater(ctx, parent, isMine);
        } else {
            //立刻绑定
            imageRenderView = (ImageRenderView) convertView;
        }
        final ImageView contentImage = imageRenderView.getMessageImage();

        int msgId = imageMessage.getMsgId();
        // onMsgFailure sets status 1 and resends only when external storage is available.
        // onMsgSuccess opens PreviewMessageImagesActivity with the message, and its cast means ctx
        // must be an Activity.
        imageRenderView.setBtnImageListener(new ImageRenderView.BtnImageListener() {
            @Override
            public void onMsgFailure() {
                logger.e("onMsgFailure");
                if (FileUtil.isSdCardAvailuable()) {
                    imageMessage.setStatus(1);
                    if (imService != null) {
                        imService.getMessageManager().resendMessage(imageMessage);
                    }
                    // msgId goes in the position argument, which updateItemState(int,
                    // MessageEntity) does not read; it saves the message and redraws.
                    updateItemState(msgId, imageMessage);
                }
            }

            @Override
            public void onMsgSuccess() {
                logger.e("onMsgSuccess");
                Intent intent = new Intent(ctx, PreviewMessageImagesActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("CUR_MESSAGE", imageMessage);
                intent.putExtras(bundle);
                ctx.startActivity(intent);
                ((Activity) ctx).overridePendingTransition(R.anim.tt_image_enter, R.anim.tt_stay);
            }
        });

        imageRenderView.setImageLoadListener(new ImageRenderView.ImageLoadListener() {
            @Override
            public void onLoadComplete(String url) {
                // Load status 3 after loading and 4 after failure; updateItemState(entity) then
                // puts this object back at its matching list entry and redraws.
                imageMessage.setLoadStatus(3);
                updateItemState(imageMessage);
            }

            @Override
            public void onLoadFailed() {
                imageMessage.setLoadStatus(4);
                updateItemState(imageMessage);
            }
        });

        final View messageLayout = imageRenderView.getMessageLayout();

        // Popup kind 2; the third argument is true when the message has status 2 or load status 1,
        // and the last says which side the bubble is on.
        contentImage.setOnLongClickListener(view -> {
            getPopMenu(parent, new OperateItemClickListener(imageMessage, position))
                    .show(messageLayout, 2, (imageMessage.getStatus() == 2 || imageMessage.getLoadStatus() == 1), isMine);
            return true;
        });

        View messageFailed = imageRenderView.getMessageFailed();
        // The failed icon always passes true as the third argument.
        messageFailed.setOnClickListener(v -> {
            getPopMenu(parent, new OperateItemClickListener(imageMessage, position))
                    .show(messageLayout, 2, true, isMine);
        });
        imageRenderView.render(imageMessage, entity, ctx, loginUser);

        return imageRenderView;
    }

    private View GifImageMsgRender(final int position, View convertView, final ViewGroup parent, boolean isMine, final UserEntity entity) {
        // The clicked area gets a listener that does nothing; the GIF itself is drawn by
        // GifImageRenderView.render.
        final ImageMessage imageGifMessage = (ImageMessage) msgObjectList.get(position);

        GifImageRenderView gifImageRenderView = null;
        if (convertView == null) {
            gifImageRenderView = GifImageRenderView.inflater(ctx, parent, isMine);
        } else {
            gifImageRenderView = (GifImageRenderView) convertView;
        }

        View relativeLayout = gifImageRenderView.getMessageContent();

        relativeLayout.setOnClickListener(view -> {});

        gifImageRenderView.render(imageGifMessage, entity, ctx, loginUser);
        return gifImageRenderView;
    }

    private View videoMsgRender(final int position, View convertView, final ViewGroup parent, boolean isMine, final UserEntity entity){
        // Plain video rows only reuse or inflate the view and render it; no listener is set here.
        final VideoMessage videoMessage = (VideoMessage) msgObjectList.get(position);

        VideoRenderView videoRenderView = null;

        if (convertView == null) {
            videoRenderView = VideoRenderView.inflater(ctx, parent, isMine);
        } else {
            //立刻绑定
            videoRenderView = (VideoRenderView) convertView;
        }
        videoRenderView.render(videoMessage, entity, ctx, loginUser);

        return videoRenderView;
    }

    /**
     * Works like imageMsgRender: failure resends when external storage is available, success opens
     * PreviewMessageVideoActivity, and load results set status 3 or 4.
     */
    private View videoMsgNewRender(final int position, View convertView, final ViewGroup parent, boolean isMine, final UserEntity entity){
        final VideoMessage videoMessage = (VideoMessage) msgObjectList.get(position);

        NewVideoRenderView newVideoRenderView = null;

        if (convertView == null) {
            newVideoRenderView = NewVideoRenderView.inflater(ctx, parent, isMine);
        } else {
            //立刻绑定
            newVideoRenderView = (NewVideoRenderView) convertView;
        }
        newVideoRenderView.getMessageImage();

        int msgId = videoMessage.getMsgId();
        newVideoRenderView.setBtnImageListener(new NewVideoRenderView.BtnImageListener()
        {
            @Override
            public void onMsgFailure() {
                logger.e("onMsgFailure");
                if (FileUtil.isSdCardAvailuable()) {
                    videoMessage.setStatus(1);
                    if (imService != null) {
                        imService.getMessageManager().resendMessage(videoMessage);
                    }
                    // As with images, msgId goes in the position argument; the message is saved
                    // and the list redrawn.
                    updateItemState(msgId, videoMessage);
                }
            }

            @Override
            public void onMsgSuccess() {
                logger.e("onMsgSuccess");
                Intent intent = new Intent(ctx, PreviewMessageVideoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("CUR_MESSAGE", videoMessage);
                intent.putExtras(bundle);
                ctx.startActivity(intent);
                ((Activity) ctx).overridePendingTransition(R.anim.tt_image_enter, R.anim.tt_stay);
            }
        });

        newVideoRenderView.setImageLoadListener(new NewVideoRenderView.ImageLoadListener() {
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


        newVideoRenderView.render(videoMessage, entity, ctx, loginUser);

        return newVideoRenderView;
    }

    private View textMsgRender(final int position, View convertView, final ViewGroup parent, boolean isMine, final UserEntity entity) {
        // Binds a text message. A long press and the failed icon open popup kind 1, and the
        // translate icon and the status line both start a translation request.
        final TextMessage textMessage = (TextMessage) msgObjectList.get(position);
        TextRenderView textRenderView = null;
        if (convertView == null) {
            textRenderView = TextRenderView.inflater(ctx, parent, isMine);
        } else {
            textRenderView = (TextRenderView) convertView;
        }


        final TextView textView = textRenderView.getMessageContent();
        final ImageView toTranslate = textRenderView.getToTranslateIcon();
        final ProgressBar progressBar = textRenderView.getTranslateProgressBar();
        final TextView translateResult = textRenderView.getTranslatedResult();
        final LinearLayout translate_ll = textRenderView.getTranslate_ll();
        final LinearLayout translateSupport_ll = textRenderView.getTranslateSupport_ll();
        final TextView status_tv = textRenderView.getTranslate_status_tv();

        // From the failed icon the popup always gets true as its third argument; from a long press
        // only when status is 2.
        textRenderView.getMessageFailed().setOnClickListener(v -> {
            getPopMenu(parent, new OperateItemClickListener(textMessage, position))
                    .show(textView, 1, true, isMine);
        });
        textView.setOnLongClickListener(v -> {
            getPopMenu(parent, new OperateItemClickListener(textMessage, position))
                    .show(textView, 1, textMessage.getStatus() == 2, isMine);
            return true;
        });

        // Both listeners switch the row into its waiting state before sending: progress and status
        // visible, result hidden, status set to the translating text.
        toTranslate.setOnClickListener(view -> {
            translate_ll.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            status_tv.setVisibility(View.VISIBLE);
            status_tv.setText(ctx.getResources().getString(R.string.im_translating));
            status_tv.setTextColor(ctx.getResources().getColor(R.color.black1));
            // Disabling the status line stops repeat taps from sending more requests while one is
            // in flight; the row is reset when the handler redraws the list.
            status_tv.setEnabled(false);
            translateResult.setVisibility(View.GONE);
            translateSupport_ll.setVisibility(View.VISIBLE);
            toTranslate(isMine, textMessage,position);
        });

        status_tv.setOnClickListener(view -> {
            translate_ll.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            status_tv.setVisibility(View.VISIBLE);
            status_tv.setText(ctx.getResources().getString(R.string.im_translating));
            status_tv.setTextColor(ctx.getResources().getColor(R.color.black1));
            status_tv.setEnabled(false);
            translateResult.setVisibility(View.GONE);
            translateSupport_ll.setVisibility(View.VISIBLE);
            toTranslate(isMine,textMessage,position);
        });
        textRenderView.render(textMessage, entity, ctx,loginUser);
        return textRenderView;
    }
    private View gifMsgRender(final int position, View convertView, final ViewGroup parent, boolean isMine, final UserEntity entity) {
        // Type 1 messages that isMsgGif accepted land here; popup kind 5, with the same
        // true/status 2 rule as text.
        final TextMessage textMessage = (TextMessage) msgObjectList.get(position);
        EmojiRenderView textRenderView = null;
        if (convertView == null) {
            textRenderView = EmojiRenderView.inflater(ctx, parent, isMine);
        } else {
            textRenderView = (EmojiRenderView) convertView;
        }

        ImageView imageView = textRenderView.getMessageContent();
        ImageView failed = textRenderView.getMessageFailed();

        failed.setOnClickListener(v -> {
            getPopMenu(parent, new OperateItemClickListener(textMessage, position))
                    .show(imageView, 5, true, isMine);
        });

        imageView.setOnLongClickListener(v -> {
            getPopMenu(parent, new OperateItemClickListener(textMessage, position))
                    .show(imageView, 5, textMessage.getStatus() == 2, isMine);
            return true;
        });
        // A plain tap on the emoji does nothing, replacing any listener a recycled view had.
        imageView.setOnClickListener(v -> {});
        textRenderView.render(textMessage, entity, ctx,loginUser);
        return textRenderView;
    }

    private View audioMsgRender(final int position, View convertView, final ViewGroup parent, boolean isMine, final UserEntity entity) {
        // Binds an audio message. A tap plays or stops it, the failed icon opens popup kind 3, and
        // clicking an unread message saves it through imService.
        final AudioMessage audioMessage = (AudioMessage) msgObjectList.get(position);
        AudioRenderView audioRenderView = null;
        if (convertView == null) {
            audioRenderView = AudioRenderView.inflater(ctx, parent, isMine);
        } else {
            //立刻绑定
            audioRenderView = (AudioRenderView) convertView;
        }
        final String audioPath = audioMessage.getAudioPath();
        final String audioUrl  = audioMessage.getUrl();
        final View view = audioRenderView.getMessageLayout();
        final View audioAnimationView = audioRenderView.getAudioAnttView();
        view.setOnClickListener(v -> {
            // Gives up with a toast only when the local file is missing and there is no URL
            // either.
            if (!(new File(audioPath).exists()) && TextUtils.isEmpty(audioMessage.getUrl())) {
                Toast.makeText(ctx, "该语音文件已丢失", Toast.LENGTH_LONG).show();
                return;
            }
            // Any clip that is playing is stopped first. If it is this same clip, by local path or
            // URL, the tap only stops it, so tapping twice toggles playback.
            if (AudioPlayerByMediaPlayerHandler.getInstance().isPlaying()) {
                // 当前是否有语音在播放都会停止
                AudioPlayerByMediaPlayerHandler.getInstance().stopPlayer();
                String cruPath = AudioPlayerByMediaPlayerHandler.getInstance().getCurrentPlayPath();
                // 但是如果是点击的同时一个音频，则不再重新启动
                if (null != cruPath && null != audioPath && null != audioUrl && (cruPath.equals(audioPath) || cruPath.equals(audioUrl))) {
                    return;
                }
            }
            // The listener stops the row's animation and goes back to frame 0.
            final AnimationDrawable animationDrawable = (AnimationDrawable) audioAnimationView.getBackground();
            AudioPlayerByMediaPlayerHandler.getInstance().setAudioListener(() -> {
                if (animationDrawable != null && animationDrawable.isRunning()) {
                    animationDrawable.stop();
                    animationDrawable.selectDrawable(0);
                }
            });
            //延迟播放
            new Thread() {
                @Override
                public void run() {
                    // Playback starts after 200 ms on a new thread. The local path wins over the
                    // URL when it is non-empty, and the animation start is posted back to the
                    // view's UI thread.
                    try {
                        Thread.sleep(200);
                        if (!TextUtils.isEmpty(audioPath)) {
                            AudioPlayerByMediaPlayerHandler.getInstance().startPlay(audioPath);
                        } else {
                            AudioPlayerByMediaPlayerHandler.getInstance().startPlay(audioUrl);
                        }

                        audioAnimationView.post(animationDrawable::start);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }.start();

        });
        View messageFailed = audioRenderView.getMessageFailed();
        // Popup kind 3 anchored on the whole message layout, with true as the third argument.
        messageFailed.setOnClickListener(v -> getPopMenu(parent, new OperateItemClickListener(audioMessage, position))
                .show(view, 3, true, isMine));
        audioRenderView.setBtnImageListener(new AudioRenderView.BtnImageListener() {
            @Override
            public void onClickUnread() {
                logger.d("chat#audio#set audio meessage read status");
                // Saves the message through imService; the render view handles the click itself,
                // and a null imService throws here.
                imService.getDbInterface().insertOrUpdateMessage(audioMessage);
            }

            @Override
            public void onClickReaded() {

            }
        });
        audioRenderView.render(audioMessage, entity, ctx, loginUser);
        return audioRenderView;
    }

    @SuppressLint("SetTextI18n")
    private void toTranslate(boolean isMine, final TextMessage textMessage, int position) {
        // Builds and sends one translation request for textMessage. The reply is handled on the
        // socket's callback thread and passed to mHandler with the position captured now.
        int uid = IMLoginManager.instance().getLoginId();
        final String s = textMessage.getSessionKey();
        String local = SharePreferencesUtil.getInstance().getStringValue(s);
        IMBaseDefine.TranslateType type;
        // Display type 1 is sent as text, anything else as audio.
        if (textMessage.getDisplayType() == 1){
            type= IMBaseDefine.TranslateType.TRANSLATE_TYPE_TEXT;
        }else {
            type= IMBaseDefine.TranslateType.TRANSLATE_TYPE_AUDIO;
        }
        IMMessage.IMTranslateReq.Builder builder = IMMessage.IMTranslateReq.newBuilder();
        builder.setUserId(uid)
                .setToSessionId(textMessage.getToId())
                .setSessionId(pid)
                .setMsgId(textMessage.getMsgId())
                .setFromUserId(textMessage.getFromId())
                .setType(type)
                .setMsgData(ByteString.copyFromUtf8(textMessage.getContent()));
        // For the user's own messages the target language is fixed to Chinese and flag 1 is set;
        // other messages leave both unset.
        if (isMine){
            builder.setToLang("Chinese");
            builder.setFlag(1);
        }
        IMMessage.IMTranslateReq imTranslateReq = builder.build();

        imSocketManager.sendRequest(imTranslateReq, 3,
                801,
                10003,
                new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            // The reply is expected as a CodedInputStream; a wrong type or a parse
                            // error falls into the catch and is reported as a failure.
                            IMMessage.IMTranslateRsp imTranslateRsp = IMMessage.IMTranslateRsp.parseFrom((CodedInputStream) response);
                            int resultCode = imTranslateRsp.getResultCode();
                            String content = imTranslateRsp.getMsgForTranslate().toStringUtf8();
                            // Any non-zero result code is a failure, whatever content came back.
                            if (resultCode != 0){
                                translateFailed();
                                return;
                            }
                            // The reply's target language is saved under the session key plus
                            // "default". An empty value or Chinese is stored as English.
                            String local = imTranslateRsp.getToLang();
                            if (TextUtils.isEmpty(local)||local.equals("Chinese")){
                                local = "English";
                            }
                            SharePreferencesUtil.getInstance().savaKeyValue(s+"default",local);
                            // An empty translation still fails, but only after the language above
                            // has been saved.
                            if (TextUtils.isEmpty(content)){
                                translateFailed();
                                return;
                            }
                            // The text is stored on the entity before posting, so the handler's
                            // database write keeps it.
                            textMessage.setTraContent(content);
                            Message message = new Message();
                            message.what = TRANSLATE_RESULT_SUCCESS;
                            message.obj = textMessage;
                            message.arg1 = position;
                            // Delivered on mHandler's thread, where the entity is marked
                            // translated, saved and the list redrawn.
                            mHandler.sendMessage(message);
                        }catch (Exception ex){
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
                    // Shared by the error paths: posts the failure code with the same entity and
                    // position, so the handler marks it translated and redraws without new text.
                    private void translateFailed() {
                        Message message = new Message();
                        message.what = TRANSLATE_RESULT_FAILED;
                        message.obj = textMessage;
                        message.arg1 = position;
                        mHandler.sendMessage(message);
                    }
                });

    }

    private MessageOperatePopup getPopMenu(ViewGroup parent, MessageOperatePopup.OnItemClickListener listener) {
        // Kept in currentPop so hidePopup can close the popup that was shown last.
        currentPop = MessageOperatePopup.instance(ctx, parent);
        currentPop.setOnItemClickListener(listener);
        return currentPop;
    }


    /*** popmenu 的点击事件*****/
    private class OperateItemClickListener implements MessageOperatePopup.OnItemClickListener {
        /**
         * mType is read once from the message when the listener is built; mPosition is stored with
         * it.
         */
        private int mType;
        private int mPosition;
        private MessageEntity mMsgInfo;

        public OperateItemClickListener(MessageEntity msgInfo, int positon) {
            mMsgInfo = msgInfo;
            mType = msgInfo.getDisplayType();
            mPosition = positon;
        }

        @Override
        public void onCopyClick() {
            // Copies the message content to the clipboard as plain text; errors are only logged.
            try {
                ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData
                        .newPlainText("data", mMsgInfo.getContent());
                cmb.setPrimaryClip(clipData);
            } catch (Exception ex) {
                logger.e(ex.getMessage());
            }
        }

        /**
         * Resends a failed message. An audio message with fewer than 4 bytes of send content is
         * not resent, and neither is an image with no local path. The message is removed from the
         * list, then appended again with status 1. It can
         * therefore get a new time header and move to the bottom of the list.
         */
        @Override
        public void onResendClick() {
            // 重发处理
            try {

                // Types 1 and 3 share this branch, but only audio is checked: its send content
                // must be at least 4 bytes. Text always passes.
                if (mType == 3 || mType == 1) {
                    if (mMsgInfo.getDisplayType() == 3) {
                        // A null send content throws here, which the outer catch logs, and nothing
                        // is resent.
                        byte[] storInByte = mMsgInfo.getSendContent();
                        int storInINt = storInByte.length;
                        if (storInINt < 4) {
                            //语音方面。
                            return;
                        }
                    }
                } else if (mType == 2) {
                    // Images need a local path to be resent.
                    String path = ((ImageMessage) mMsgInfo).getPath();
                    if (TextUtils.isEmpty(path)) {
                        //找不到图片 不允许发送
                        return;
                    }
                }
                // Order: status 1, removal of this object, re-append through addItem (which may
                // add a header and redraws), then the actual resend. The header that stood before
                // the removed entry stays where it was.
                mMsgInfo.setStatus(1);
                msgObjectList.remove(mMsgInfo);
                addItem(mMsgInfo);
                // Without imService the message is only moved in the list, not sent.
                if (imService != null) {
                    imService.getMessageManager().resendMessage(mMsgInfo);
                }

            } catch (Exception e) {
                logger.e("chat#exception:" + e.toString());
            }
        }

        @Override
        public void onSpeakerClick() {
            // 扬声器播放
            AudioPlayerHandler audioPlayerHandler = AudioPlayerHandler.getInstance();
            // Each tap switches between normal and in-call audio mode, whichever the current mode
            // is not.
            int currentMode = audioPlayerHandler.getAudioMode(ctx);
            if (currentMode == AudioManager.MODE_NORMAL) {
                audioPlayerHandler.setAudioMode(AudioManager.MODE_IN_CALL, ctx);
            } else {
                audioPlayerHandler.setAudioMode(AudioManager.MODE_NORMAL, ctx);
            }
        }
    }

    public static class MessageTimeComparator implements Comparator<MessageEntity> {
        @Override
        public int compare(MessageEntity entity1, MessageEntity entity2) {
            // Created time first, msgId to break ties. Example: both created at 100 with msgIds 5
            // and 3 gives 2, so msgId 3 comes first.
            int result = entity1.getCreated() == entity2.getCreated() ? entity1.getMsgId() - entity2.getMsgId() : entity1.getCreated() - entity2.getCreated();
            return result;
        }

    }

    private static boolean isInsideFolder(String folder, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before comparing.
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            // A separator is appended so "/a/bc" is not taken as inside "/a/b". A name that
            // resolves to the folder itself, such as an empty one, also fails, since the folder
            // plus separator is longer than the folder. Example: folder /x/Download and name
            // "../y" give /x/y, which is refused.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void downloadFile(String url, Context context) {
        // Cleared before the request and set back to true by every completion path below.
        isDownComp = false;
        Request request = new Request.Builder().url(url).build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        // enqueue runs the call asynchronously; both callbacks run on OkHttp's threads, so they
        // report only through mHandler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors reset the flag and post 200, the failure toast.
                e.printStackTrace();
                isDownComp = true;
                mHandler.sendEmptyMessage(200);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BufferedSink sink = null;
                try {
                    // Same folder choice and name rule as richTextMsgRender, so a finished file is
                    // found there and shows Open.
                    String filepath = "";
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                    } else {
                        filepath = Environment.getExternalStorageDirectory().getAbsolutePath();//获取根目录
                    }
                    String fileaddress;
                    if (url.contains("downloadFile?md5")) {
                        fileaddress = url.substring(url.lastIndexOf("&name=")+6);
                    } else {
                        fileaddress = url.substring(url.lastIndexOf("/")+1);
                    }
                    File file = new File(filepath,fileaddress);
                    // A name taken from the URL that resolves outside the target folder is refused
                    // before anything is written. The exception is caught below, which shows the
                    // toast for a failed download.
                    if (!isInsideFolder(filepath, file)) {
                        throw new IOException("invalid file name: " + fileaddress);
                    }
                    // A non-2xx status is refused before the file is created and reported through
                    // the catch as a failure.
                    if (!response.isSuccessful()) {
                        throw new IOException("download failed with code " + response.code());
                    }
                    // Okio.sink(File) opens the file for writing without append, so an existing
                    // file of that name is overwritten.
                    sink = Okio.buffer(Okio.sink(file));
                    sink.writeAll(response.body().source());
                    sink.close();
                    // The flag reset and the 100 message run on a new thread; the message is still
                    // delivered on mHandler's thread, which redraws the list and shows the success
                    // toast.
                    new Thread(() -> {
                        isDownComp = true;
                        mHandler.sendEmptyMessage(100);
                    }).start();
                } catch (Exception e) {
                    isDownComp = true;
                    e.printStackTrace();
                    logger.e("download exception by " + e.getMessage());
                    mHandler.sendEmptyMessage(200);
                } finally {
                    // Runs on every path, success and failure alike, freeing the response body and
                    // any open sink and leaving the adapter ready for the next download.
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
