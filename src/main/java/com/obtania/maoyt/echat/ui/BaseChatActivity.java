/*
 * Runs one chat conversation screen. onCreate reads the intent, builds the views and adapter,
 * registers on the EventBus at priority 200, then connects to the IM service. When the service is
 * connected, onServiceReady resolves both users, asks for the first history page and reports the
 * session as read. Event handlers then prepend history, append incoming messages and update send
 * states through the subclass's adapter hooks. Sends add the message to the list at once.
 * onDestroy unregisters, disconnects and clears the shared image registry.
 */
package com.obtania.maoyt.echat.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.file.FolderDataFragment;
import com.obtania.maoyt.echat.file.MediaStoreActivity;
import com.obtania.maoyt.help.Emoparser;
import com.obtania.maoyt.mainpagefregment.FragmentChat;
import com.obtania.maoyt.ui.MaoytEmoGridView;
import com.obtania.maoyt.ui.echat.ChatMoreFunctionPopWindow;
import com.obtania.maoyt.ui.echat.MarkPopWindow;
import com.obtania.maoyt.util.PathUtil;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.PeerEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.ImageMessage;
import com.brivazo.tt.imservice.entity.RecentInfo;
import com.brivazo.tt.imservice.entity.RichTextMessage;
import com.brivazo.tt.imservice.entity.TextMessage;
import com.brivazo.tt.imservice.event.MessageEvent;
import com.brivazo.tt.imservice.event.PriorityEvent;
import com.brivazo.tt.imservice.event.RefreshHistoryMsgEvent;
import com.brivazo.tt.imservice.event.UserInfoEvent;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.manager.IMMessageManager;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.ui.adapter.album.FileInfo;
import com.brivazo.tt.ui.helper.AudioPlayerByMediaPlayerHandler;
import com.brivazo.tt.utils.CommonUtil;
import com.brivazo.tt.utils.FileUtil;
import com.brivazo.tt.utils.Logger;
import com.brivazo.tt.utils.MoGuHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * A conversation with one visitor: its history (older pages by pulling down), new messages as
 * they arrive, and sending text, emoji, pictures (camera or album), files and canned replies.
 * EChatActivity (web chat, flag 10003) and MessengerChatActivity (flag 10006) differ only in their
 * adapter and in the ids they speak with.
 */
public abstract class BaseChatActivity extends ParentActivity {

    /**
     * Also used as the request code of the camera permission request.
     */
    protected static final int REQUEST_CAPTURE = 101;
    protected static final int REQUEST_ALBUM = 102;
    protected static final int REQUEST_FILE = 103;
    /**
     * Number of messages asked for per history request.
     */
    private static final int HISTORY_PAGE = 18;
    /**
     * Emoji per grid page; the cell just past a page's emoji is its delete key.
     */
    private static final int EMO_PAGE = 27;

    protected final Logger logger = Logger.getLogger(getClass());
    protected IMService imService;
    protected UserEntity loginUser;
    protected UserEntity peerUser;

    protected String sessionKey;
    protected int peerId;
    /**
     * The event part of the session key, sent along with every message and history request.
     */
    protected int eventId;
    /**
     * Chosen by defaultFlag when the intent has none; it selects which contact lookups and events
     * apply to this screen.
     */
    protected int flag;
    protected String nickName;
    protected int noReadNum;
    protected int shieldStatus;
    protected int markId;
    protected int aiStatus;
    protected int updateTime;
    protected boolean isFromPush;
    protected boolean isFromSearch;
    protected boolean isTop;
    protected MarkPopWindow.MarkMoreBean markMore;

    private PullToRefreshListView pullToRefresh;
    protected ListView listView;
    private EditText messageEt;
    private MaoytEmoGridView emoGridView;
    private TextView titleTv;
    private TextView moreTv;
    private TextView markTv;
    /**
     * Counts history requests; it is incremented before each one, so the first request passes 1.
     */
    private int historyTimes;
    /**
     * Where the camera is told to write; read again when the capture result arrives.
     */
    private String takePhotoPath;
    /**
     * True between onResume and onPause; only then does an incoming message cancel the notice.
     */
    private boolean resumed;
    /**
     * Moves work from event and upload threads onto the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            imService = imServiceConnector.getIMService();
            // With no service, onServiceReady never runs, so the users, history and sending stay
            // unavailable.
            if (imService == null) {
                return;
            }
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    /** 10003 or 10006 */
    protected abstract int defaultFlag();

    /** The user of this app in this chat. */
    protected abstract int selfId();

    /**
     * Called once in findViews, before the service is connected; the service is supplied later
     * through setAdapterService.
     */
    protected abstract BaseAdapter createAdapter();

    protected abstract void setAdapterService(IMService imService, UserEntity loginUser);

    /**
     * Appends one message, sent or received, at the bottom of the list.
     */
    protected abstract void addItem(MessageEntity msg);

    /**
     * Adds a page of older messages; the change in adapter count decides where the list scrolls
     * afterwards.
     */
    protected abstract void loadHistory(List<MessageEntity> list);

    /**
     * Refreshes the row of a message whose send or upload state changed.
     */
    protected abstract void updateItem(MessageEntity msg);

    /**
     * The oldest message shown, or null; its id is where the next older page begins.
     */
    protected abstract MessageEntity topMessage();

    /**
     * Called from onPause to close any popup the subclass opened.
     */
    protected abstract void hidePopup();

    /** Tells the server the conversation has been read. */
    protected abstract void readSession();

    protected abstract void openPersonInfo();

    protected BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_chat_conversation;
        super.onCreate(savedInstanceState);
        // The intent must be read first: findViews sets the title from nickName, and the listeners
        // use the session fields.
        readIntent(getIntent());
        findViews();
        // Priority 200 puts this screen ahead of lower-priority subscribers, so onEvent can cancel
        // a PriorityEvent before they see it.
        EventBus.getDefault().register(this, 200);
        imServiceConnector.connect(this);
    }

    private void readIntent(Intent intent) {
        sessionKey = intent.getStringExtra("chat_session_key");
        // Id extras arrive as strings; a missing or non-numeric value becomes 0.
        peerId = toInt(intent.getStringExtra("PeerId"));
        eventId = toInt(intent.getStringExtra("Eventid"));
        nickName = intent.getStringExtra("EMAIL");
        noReadNum = intent.getIntExtra("NoReadNum", 0);
        shieldStatus = toInt(intent.getStringExtra("Shieldstatus"));
        flag = intent.getIntExtra("flag", defaultFlag());
        markId = intent.getIntExtra("markId", FragmentChat.Mark.NO_MARK.mark);
        aiStatus = intent.getIntExtra("aiStatus", 0);
        updateTime = intent.getIntExtra("updateTime", 0);
        isFromPush = intent.getBooleanExtra("isfrompush", false);
        isFromSearch = intent.getBooleanExtra("isFromSearch", false);
        isTop = intent.getBooleanExtra("isTop", false);
        Object more = intent.getSerializableExtra("markMore");
        // A missing or mistyped extra gives a fresh bean, so markMore is never null.
        markMore = more instanceof MarkPopWindow.MarkMoreBean ? (MarkPopWindow.MarkMoreBean) more : new MarkPopWindow.MarkMoreBean();
        // Messages carry "type_peer_event"; a key given without the event gets it appended.
        if (TextUtils.isEmpty(sessionKey) || sessionKey.split("_").length < 3) {
            sessionKey = "1_" + peerId + "_" + eventId;
        }
    }

    /**
     * Null, empty or non-numeric input gives 0 rather than an exception.
     */
    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private void findViews() {
        findViewById(R.id.title_left_layout).setOnClickListener(v -> finish());
        ((ImageView) findViewById(R.id.back_iv)).setBackgroundResource(R.mipmap.icon_back);
        titleTv = findViewById(R.id.title_center_tv);
        titleTv.setText(nickName);
        markTv = findViewById(R.id.chat_mark_tv);
        markTv.setOnClickListener(v -> showMarkPop());
        findViewById(R.id.chat_person_tv).setOnClickListener(v -> openPersonInfo());

        pullToRefresh = findViewById(R.id.message_list);
        // Only a pull from the top is enabled; that pull loads older history.
        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefresh.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.im_pull_down_refresh));
        pullToRefresh.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.im_release_refresh));
        pullToRefresh.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.im_loading));
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                MessageEntity top = topMessage();
                // An empty list asks from 0, which is the same request as the first page.
                reqHistory(top == null ? 0 : top.getMsgId());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up loads nothing and just ends the refresh animation.
                pullToRefresh.onRefreshComplete();
            }
        });
        listView = pullToRefresh.getRefreshableView();
        adapter = createAdapter();
        pullToRefresh.setAdapter(adapter);

        messageEt = findViewById(R.id.message_text);
        findViewById(R.id.send_message_tv).setOnClickListener(v -> sendText());
        moreTv = findViewById(R.id.chat_more_tv);
        moreTv.setOnClickListener(v -> showMorePop());
        emoGridView = findViewById(R.id.emo_gridview);
        emoGridView.setOnEmoGridViewItemClick(this::onEmoClick);
        emoGridView.setAdapter();
        // The emoji grid toggles between shown and gone on each tap.
        findViewById(R.id.chat_emo_tv).setOnClickListener(v ->
                emoGridView.setVisibility(emoGridView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    }

    private void onServiceReady() {
        // Uses the contact entry for this screen's own id first. Except for flag 10006, it falls
        // back to the logged-in user. As a last resort it builds a bare user holding only the id,
        // so messages can still be built.
        loginUser = imService.getContactManager().findContact(selfId(), flag);
        if (loginUser == null && flag != 10006) {
            loginUser = imService.getLoginManager().getLoginInfo();
        }
        if (loginUser == null) {
            loginUser = new UserEntity();
            loginUser.setPeerId(selfId());
        }
        // An unknown peer triggers a details request; the reply arrives as a UserInfoEvent. Flag
        // 10006 uses the separate lookup.
        peerUser = imService.getContactManager().findContact(peerId, flag);
        if (peerUser == null) {
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add(peerId);
            if (flag == 10006) {
                imService.getContactManager().getFbDetaillUsers(ids);
            } else {
                imService.getContactManager().reqGetDetaillUsers(ids);
            }
        }
        showPeerName();
        setAdapterService(imService, loginUser);
        adapter.notifyDataSetChanged();
        // 0 asks for the newest page; its event comes back with lastMsgId 0 and scrolls to the
        // bottom.
        reqHistory(0);
        readSession();
    }

    private void showPeerName() {
        // A nickname from the intent wins. Otherwise the peer's main name is used, or the real
        // name when the main name is empty.
        if (TextUtils.isEmpty(nickName) && peerUser != null) {
            titleTv.setText(TextUtils.isEmpty(peerUser.getMainName()) ? peerUser.getRealName() : peerUser.getMainName());
        }
    }

    /** The peer's details came in: their name and avatar show. */
    public void onEventMainThread(UserInfoEvent event) {
        // Acts only until the peer is known; later UserInfoEvents are ignored.
        if (imService == null || peerUser != null) {
            return;
        }
        peerUser = imService.getContactManager().findContact(peerId, flag);
        if (peerUser != null) {
            showPeerName();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Before the peer's details arrive, messages are addressed to a bare user carrying only
     * peerId.
     */
    private PeerEntity peer() {
        if (peerUser != null) {
            return peerUser;
        }
        UserEntity u = new UserEntity();
        u.setPeerId(peerId);
        return u;
    }

    private void reqHistory(int beginMsgId) {
        // Without a service, the pull spinner is stopped so it does not spin forever.
        if (imService == null) {
            pullToRefresh.onRefreshComplete();
            return;
        }
        historyTimes++;
        imService.getMessageManager().reqHistoryMsg(sessionKey, peerId, eventId, beginMsgId, HISTORY_PAGE, historyTimes, flag);
    }

    public void onEventMainThread(RefreshHistoryMsgEvent event) {
        // Only history for this session and flag is used; other conversations' pages are ignored.
        if (!sessionKey.equals(event.sessionKey) || event.flag != flag) {
            return;
        }
        // The spinner stops even when the page is empty or null.
        pullToRefresh.onRefreshComplete();
        if (event.listMsg == null || event.listMsg.isEmpty()) {
            return;
        }
        List<MessageEntity> list = new ArrayList<>();
        for (MessageEntity m : event.listMsg) {
            // Rows read back from the local store come as plain entities.
            list.add(m.getClass() == MessageEntity.class ? IMMessageManager.parseFromDB(m) : m);
        }
        int before = adapter.getCount();
        loadHistory(list);
        adapter.notifyDataSetChanged();
        // A first page scrolls to the newest message. For an older page, setSelection(new count −
        // old count) keeps the old top row in place: 18 shown plus 18 loaded gives 18.
        if (event.lastMsgId == 0) {
            scrollToBottom();
        } else {
            listView.setSelection(Math.max(0, adapter.getCount() - before));
        }
    }

    /**
     * Runs on the posting thread so that a message of this open conversation can stop the new
     * message notice further down the line.
     */
    public void onEvent(PriorityEvent event) {
        // Only received messages are handled here; other priority events pass through untouched.
        if (event.event != PriorityEvent.Event.MSG_RECEIVED_MESSAGE || !(event.object instanceof MessageEntity)) {
            return;
        }
        MessageEntity msg = (MessageEntity) event.object;
        if (!sessionKey.equals(msg.getSessionKey()) || event.flag != flag) {
            return;
        }
        // Cancelling only works from the posting thread, which is why this handler is onEvent;
        // while paused, the event goes on and the notice still appears.
        if (resumed) {
            EventBus.getDefault().cancelEventDelivery(event);
        }
        // The adapter is touched on the main thread, since this method runs on the poster's
        // thread.
        uiHandler.post(() -> {
            addItem(msg);
            scrollToBottom();
            readSession();
        });
    }

    public void onEventMainThread(MessageEvent event) {
        MessageEntity msg = event.getMessageEntity();
        // Messages of other sessions are skipped; only send acknowledgements and image upload
        // failures change a row.
        if (msg == null || !sessionKey.equals(msg.getSessionKey())) {
            return;
        }
        switch (event.getEvent()) {
            case ACK_SEND_MESSAGE_OK:
            case ACK_SEND_MESSAGE_FAILURE:
            case ACK_SEND_MESSAGE_TIME_OUT:
                updateItem(msg);
                break;
            case IMAGE_UPLOAD_FAILD:
                updateItem(msg);
                Toast.makeText(this, R.string.chat_image_failed, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    private void scrollToBottom() {
        // Adds the header views because setSelection counts them: 10 messages and 1 header select
        // row 10. Math.max keeps an empty list at 0.
        listView.setSelection(Math.max(0, adapter.getCount() - 1 + listView.getHeaderViewsCount()));
    }

    // ------------------------------------------------------------ sending

    private void sendText() {
        String content = messageEt.getText().toString();
        // Whitespace-only input is refused and left in the box.
        if (TextUtils.isEmpty(content.trim())) {
            Toast.makeText(this, R.string.chat_empty_message, Toast.LENGTH_SHORT).show();
            return;
        }
        if (sendText(content)) {
            // The box is cleared only when the message was handed to the service.
            messageEt.setText("");
        }
    }

    /**
     * Also used for canned replies, which do not touch the input box; it returns false, with a
     * toast, when the service is missing.
     */
    protected boolean sendText(String content) {
        if (imService == null) {
            Toast.makeText(this, R.string.im_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
        TextMessage msg = TextMessage.buildForSend(content, loginUser, peer(), eventId, flag);
        imService.getMessageManager().sendText(msg);
        addItem(msg);
        scrollToBottom();
        return true;
    }

    private void sendImage(String path) {
        // Missing service, empty path or a file that is not there all end with a toast and nothing
        // sent.
        if (imService == null || TextUtils.isEmpty(path) || !new File(path).exists()) {
            Toast.makeText(this, R.string.chat_image_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        ImageMessage msg = ImageMessage.buildForSend(path, loginUser, peer(), eventId, flag);
        imService.getMessageManager().sendImage(msg);
        addItem(msg);
        scrollToBottom();
    }

    /**
     * The file goes to the file server first; the card sent is {"subType":4,"content":{"url","name"}}.
     */
    private void sendFile(FileInfo fileInfo) {
        if (imService == null || fileInfo == null || !new File(fileInfo.getFilePath()).exists()) {
            Toast.makeText(this, R.string.chat_file_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        final String name = fileInfo.getFileName();
        // The card starts with an empty url so the row can show at once. It is stored with status
        // 1 before the upload starts.
        final RichTextMessage msg = RichTextMessage.buildForSend(fileCard("", name), loginUser, peer(), "", eventId, flag);
        msg.setPath(fileInfo.getFilePath());
        msg.setStatus(1);
        imService.getDbInterface().insertOrUpdateMessage(msg);
        addItem(msg);
        scrollToBottom();
        Toast.makeText(this, R.string.chat_sending_file, Toast.LENGTH_SHORT).show();
        // The service is captured so the upload thread keeps using this connection even if the
        // field changes.
        final IMService service = imService;
        new Thread(() -> {
            String server = SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.UPLOAD_FILE_SERVER);
            String url = new MoGuHttpClient().uploadImage3(server, FileUtil.File2byte(msg.getPath()), msg.getPath(), 1);
            // An empty url marks the message status 2, stores it, and refreshes the row on the
            // main thread.
            if (TextUtils.isEmpty(url)) {
                msg.setStatus(2);
                service.getDbInterface().insertOrUpdateMessage(msg);
                uiHandler.post(() -> {
                    updateItem(msg);
                    Toast.makeText(this, R.string.chat_file_failed, Toast.LENGTH_SHORT).show();
                });
                return;
            }
            // The card is rebuilt with the returned url before the message is actually sent.
            msg.setContent(fileCard(url, name));
            service.getMessageManager().sendMessage(msg);
        }, "chat-file-upload").start();
    }

    /**
     * fileCard("", "a.pdf") gives {"subType":4,"content":{"url":"","name":"a.pdf"}}; a JSON error
     * gives "".
     */
    private static String fileCard(String url, String name) {
        try {
            JSONObject content = new JSONObject();
            content.put("url", url);
            content.put("name", name);
            JSONObject card = new JSONObject();
            card.put("subType", 4);
            card.put("content", content);
            return card.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------------------------------------------------ emoji

    /** The last cell of each page deletes: an emoji name as a whole, else one character. */
    private void onEmoClick(int position, int page) {
        int total = Emoparser.getInstance(this).getMAOYT_EMO_RES_IDS().length;
        int start = page * EMO_PAGE;
        int end = Math.min(start + EMO_PAGE, total);
        Editable text = messageEt.getText();
        // The delete cell is the position equal to end. With 60 emoji on page 1: start 27, end 54,
        // so 54 deletes and 30 inserts emoji 30.
        if (position - start == end - start) {
            int length = text.length();
            // Deleting from an empty box does nothing.
            if (length == 0) {
                return;
            }
            int open = text.toString().lastIndexOf('[');
            // Text ending in "]" whose tail from the last "[" is an emoji name loses that whole
            // tail; anything else loses one character.
            if (text.charAt(length - 1) == ']' && open >= 0
                    && Emoparser.getInstance(this).isMessageGif(text.subSequence(open, length).toString())) {
                text.delete(open, length);
            } else {
                text.delete(length - 1, length);
            }
            return;
        }
        if (position < total) {
            // Inserts at the cursor, or at the end when there is no cursor (-1).
            text.insert(messageEt.getSelectionStart() < 0 ? text.length() : messageEt.getSelectionStart(),
                    Emoparser.getInstance(this).getEmoText(position));
        }
    }

    // ------------------------------------------------------------ more functions

    private void showMorePop() {
        ChatMoreFunctionPopWindow pop = new ChatMoreFunctionPopWindow(this);
        pop.setOnClickCallBack(type -> {
            switch (type) {
                case CAPTURE:
                    capture();
                    break;
                case ALBUM:
                    // Picks a picture from the system gallery; the returned content URI is turned
                    // into a file path in onActivityResult.
                    Intent album = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    album.setType("image/*");
                    startActivityForResult(album, REQUEST_ALBUM);
                    break;
                case FILE:
                    startActivityForResult(new Intent(this, MediaStoreActivity.class), REQUEST_FILE);
                    break;
                case COMMON:
                    showCommonTerminology();
                    break;
                default:
                    break;
            }
        });
        pop.showAsDropDown(moreTv);
    }

    private void capture() {
        // Without the camera permission this tap only asks for it; the camera opens on a later tap
        // once granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAPTURE);
            Toast.makeText(this, R.string.chat_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }
        // A timestamped file name gives each capture its own file.
        takePhotoPath = CommonUtil.getImageSavePath(System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Build.VERSION.SDK_INT >= 24
                ? FileProvider.getUriForFile(this, "com.obtania.maoyt.fileProvider", new File(takePhotoPath))
                : Uri.fromFile(new File(takePhotoPath));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result sends nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAPTURE:
                // The camera wrote to the path remembered in capture; sendImage checks that the
                // file exists.
                sendImage(takePhotoPath);
                break;
            case REQUEST_ALBUM:
                if (data != null) {
                    // A URI that cannot be turned into a path gives an empty path, which sendImage
                    // refuses.
                    sendImage(PathUtil.getPathFromUri(this, data.getData()));
                }
                break;
            case REQUEST_FILE:
                if (data != null) {
                    sendFile(data.getParcelableExtra(FolderDataFragment.FILE_INFO));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Canned replies (type 1) are asked from the server again, kept under "CommonTerminoloyList"
     * as the settings screens keep them, and offered in a list; a tap sends one.
     */
    private void showCommonTerminology() {
        // The server reply arrives off the main thread, so the list is shown through uiHandler.
        IMLoginManager.instance().reqCommonMsgs(() -> uiHandler.post(this::showTerminologyList));
    }

    private void showTerminologyList() {
        // The reply may come after the screen closed; a dialog on a finishing activity is skipped.
        if (isFinishing()) {
            return;
        }
        final List<String> contents = new ArrayList<>();
        SharedPreferences sp = getSharedPreferences("ECHAT-SET", MODE_PRIVATE);
        try {
            // Expects {"CommonTerminoloyList":[{"content":…},…]}; a missing or malformed value
            // leaves the list empty, and a toast shows.
            JSONArray array = new JSONObject(sp.getString("CommonTerminoloyList", "")).getJSONArray("CommonTerminoloyList");
            for (int i = 0; i < array.length(); i++) {
                contents.add(array.getJSONObject(i).optString("content"));
            }
        } catch (Exception e) {
            // nothing kept yet
        }
        if (contents.isEmpty()) {
            Toast.makeText(this, R.string.im_no_data, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, R.layout.item_terminnology, R.id.content_tv, contents) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_terminnology, parent, false);
                ((TextView) view.findViewById(R.id.content_tv)).setText(contents.get(position));
                return view;
            }
        };
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new AlertDialog.Builder(this)
                .setTitle(R.string.im_common_terminology)
                .setAdapter(listAdapter, (d, which) -> sendText(contents.get(which)))
                .create();
        dialog[0].show();
    }

    // ------------------------------------------------------------ mark

    private RecentInfo recentInfo() {
        // When the session is not among the recent ones, a bare RecentInfo is built from this
        // screen's ids.
        RecentInfo info = imService == null ? null : imService.getSessionManager().findRecentInfo(sessionKey, flag);
        if (info == null) {
            info = new RecentInfo();
            info.setSessionKey(sessionKey);
            info.setPeerId(peerId);
            info.setEventid(eventId);
            info.setFlag(flag);
        }
        return info;
    }

    /** Marks the conversation (high quality, wants to buy … and the four yes/no marks). */
    private void showMarkPop() {
        if (imService == null) {
            return;
        }
        MarkPopWindow pop = new MarkPopWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // Before the current marks are filled in, the popup is shown with everything gone.
        pop.setAllGone(true);
        FragmentChat.Mark current = FragmentChat.Mark.getMark(markId);
        if (current != null) {
            pop.updateMark(current);
        }
        pop.updateMarkMore(markMore);
        pop.setOnClickCallBack((mark, bean) -> {
            // Only marks from NO_MARK to USELESS replace markId; other marks keep the previous
            // one, but the more-marks bean is always taken.
            if (mark.mark >= FragmentChat.Mark.NO_MARK.mark && mark.mark <= FragmentChat.Mark.USELESS.mark) {
                markId = mark.mark;
            }
            markMore = bean;
            // Sends the main mark together with the four yes/no marks in one call.
            imService.getSessionManager().setMarkSession(recentInfo(), markId, bean.canContact, bean.goodProduct,
                    bean.canAccept, bean.b2bBuyer, flag);
        });
        pop.showAsDropDown(markTv);
    }

    // ------------------------------------------------------------ life cycle

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Popups are closed before the activity pauses.
        hidePopup();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops events from reaching a screen that is being torn down.
        EventBus.getDefault().unregister(this);
        imServiceConnector.disconnect(this);
        // Stops voice playback still running from this chat.
        if (AudioPlayerByMediaPlayerHandler.getInstance().isPlaying()) {
            AudioPlayerByMediaPlayerHandler.getInstance().stopPlayer();
        }
        // Empties the registry the picture preview reads from.
        ImageMessage.clearImageMessageList();
        super.onDestroy();
    }
}
