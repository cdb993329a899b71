/*
 * Shows a chat between the seller account stored in the cache under "WEBIM" and one buyer passed
 * in the launching Intent. A header of buyer and product details is built from Intent extras.
 * History comes from ChatDbUtil in pages of chatnum rows. Sending text or picked images builds an
 * ECMessage, hands it to the ECDevice chat manager, and on success stores it through ChatDbUtil
 * and reloads the list. Incoming messages arrive through onReciveMessage once onResume registers
 * with YuntxUtil. chatList is the state the adapter renders; the send callbacks, mHandler and the
 * receiver replace it wholesale.
 */
package com.obtania.maoyt.imui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.TMessage2;
import com.obtania.maoyt.detailcontent.WebActivity;
import com.obtania.maoyt.model.ImageModel;
import com.obtania.maoyt.pictruecenter.SendImageActivity;
import com.obtania.maoyt.pictruecenter.ShowImageActivity;
import com.obtania.maoyt.util.ChatDbUtil;
import com.obtania.maoyt.util.ImageLoaderUtil;
import com.obtania.maoyt.util.ImageUtil;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.StringUtil;
import com.obtania.maoyt.util.YuntxUtil;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Implements YuntxUtil.MessageReciveListener so YuntxUtil can notify this screen of incoming
 * messages; onReciveMessage then reloads the page from the database.
 */
public class ConversationActivity extends ParentActivity implements YuntxUtil.MessageReciveListener {

    private SharedPreferences preferences;
    /**
     * Opened from the "IMLOGIN" file; onCreate writes LOGINFLAG=false into it every time the
     * screen is created.
     */
    private SharedPreferences preferences0;
    private TextView buyercompany;
    private TextView productname;
    private SimpleDraweeView sdv;
    private LinearLayout productlinearlayout;
    private ListView chatListView;
    private MyChatAdapter adapter;
    private LinearLayout buyermessage;
    private Button chatSendButton;
    private EditText editText;
    /**
     * Buyer account taken from the "BUYER" extra. It is the recipient, the session id and the
     * database query key. It stays null when the extra is null, empty or the literal "null".
     */
    private String buyer;
    /**
     * Seller account read from the cache under "WEBIM". It is re-read before every text or image
     * send, so a cache change takes effect on the next send.
     */
    private String seller;
    private View outlayout;
    private String imcontent;
    /**
     * TYPE value marking messages sent from this side. The adapter picks the "me" layout (layout
     * index 1) for it and treats every other TYPE as the other party.
     */
    public static final int SELLER = 1;
    private String buyeremailstr;
    private String buyercompanystr;
    private String productnamestr;
    private String buyernamestr;
    private String picurl;
    private TextView buyerip;
    private String buyerusedevice;
    private String buyercountry;
    private String pid;
    private String sendtime;
    /**
     * Toast text shown when a file download finishes with a null error or a code other than 200.
     */
    private static String warnNetwork = "亲，网络不给力，请重新加载！";
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Handler message code posted by the pull-to-refresh listener. It shares the value 100 with
     * IMAGE_REQUEST_CODE, but one goes through mHandler and the other through onActivityResult, so
     * they never meet.
     */
    private static final int REFRESH_COMPLETE = 100;
    private static final String SHAREDPREFERENCES_NAME = "FULLQUIT";
    private static final String SHAREDPREFERENCES_NAME0 = "IMLOGIN";
    private ImageView mIvSendImade;
    /**
     * Request code for SendImageActivity; onActivityResult also requires result code 101 before it
     * reads the returned image list.
     */
    public static final int IMAGE_REQUEST_CODE = 100;
    /**
     * Last image list returned by SendImageActivity, passed straight to sendImage.
     */
    private ArrayList<ImageModel> imageList;
    private RequestQueue requestQueue;

    /**
     * Fills the header from Intent extras, loads the first page of history and wires input, list,
     * send, back and image-upload handlers. Statements that call findViewById run after
     * super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the parent's onCreate
        // runs.
        layoutid = R.layout.activity_conversation;
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        preferences0 = getSharedPreferences(SHAREDPREFERENCES_NAME0, MODE_PRIVATE);
        SharedPreferences.Editor editor0 = preferences0.edit();
        // Clears LOGINFLAG each time the conversation opens. apply() writes asynchronously without
        // blocking onCreate.
        editor0.putBoolean("LOGINFLAG", false);
        editor0.apply();

        outlayout = findViewById(R.id.outlayout);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Waits 600 ms, then lets mHandler load ten more rows and stop the spinner; see
                // handleMessage.
                mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 600);
            }
        });

        TextView title = (TextView) findViewById(R.id.title_center_tv);

        TextView buyermail = (TextView) findViewById(R.id.buyeremail);
        TextView buyername = (TextView) findViewById(R.id.buyername);
        TextView buyerphone = (TextView) findViewById(R.id.mobile);
        buyercompany = (TextView) findViewById(R.id.buyercompany);
        productname = (TextView) findViewById(R.id.productname);
        sdv = (SimpleDraweeView) findViewById(R.id.user_avator);
        productlinearlayout = (LinearLayout) findViewById(R.id.productlinearlayout);

        Intent intent = getIntent();

        // Extras are treated as absent when null, empty or the literal string "null"; this check
        // repeats for most extras below. Here an absent phone hides its row with GONE.
        if (intent.getStringExtra("BUYER_PHONE") == null || "".equals(intent.getStringExtra("BUYER_PHONE"))
                || "null".equals(intent.getStringExtra("BUYER_PHONE"))) {
            buyerphone.setVisibility(View.GONE);
        } else {
            buyerphone.setText(intent.getStringExtra("BUYER_PHONE"));
        }

        if (intent.getStringExtra("BUYER") == null || "".equals(intent.getStringExtra("BUYER"))
                || "null".equals(intent.getStringExtra("BUYER"))) {
        } else {
            buyer = intent.getStringExtra("BUYER");
        }

        if (intent.getStringExtra("EMAIL") == null || "".equals(intent.getStringExtra("EMAIL"))
                || "null".equals(intent.getStringExtra("EMAIL"))) {
        } else {
            buyeremailstr = intent.getStringExtra("EMAIL");
            buyermail.setText(buyeremailstr);
        }
        buyerip = (TextView) findViewById(R.id.buyerip);
        String ip = intent.getStringExtra("BUYER_IP");
        // Only TextUtils.isEmpty is checked here, so a literal "null" IP would be shown as text.
        if (!TextUtils.isEmpty(ip)) {
            buyerip.setText(ip);
        } else {
            buyerip.setVisibility(View.GONE);
        }
        if (intent.getStringExtra("PRODUCT_DEVICE") == null || "".equals(intent.getStringExtra("PRODUCT_DEVICE"))
                || "null".equals(intent.getStringExtra("PRODUCT_DEVICE"))) {
        } else {
            buyerusedevice = intent.getStringExtra("PRODUCT_DEVICE");
        }

        if (intent.getStringExtra("BUYER_COUNTRY") == null || "".equals(intent.getStringExtra("BUYER_COUNTRY"))
                || "null".equals(intent.getStringExtra("BUYER_COUNTRY"))) {
        } else {
            buyercountry = intent.getStringExtra("BUYER_COUNTRY");
        }

        // When no usable BUYERNAME arrives, the name row is collapsed to 0x0 layout params at the
        // end of this branch.
        if ((intent.getStringExtra("BUYERNAME") == null || "".equals(intent.getStringExtra("BUYERNAME"))
                || "null".equals(intent.getStringExtra("BUYERNAME")))) {

            if (intent.getStringExtra("BUYERNAME") == null
                    || !(intent.getStringExtra("BUYERNAME").split(" ").length > 1)
                    || "null".equals(intent.getStringExtra("BUYERNAME").split(" ")[1])) {
            } else if (intent.getStringExtra("EMAIL") == null || "".equals(intent.getStringExtra("EMAIL"))
                    || "null".equals(intent.getStringExtra("EMAIL"))) {

            } else {
                title.setText("消息" + "(" + intent.getStringExtra("EMAIL") + ")");
            }
            // A 0x0 LayoutParams hides the row while leaving its visibility VISIBLE; later code
            // restores the row by giving it full-width params.
            buyername.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        } else {
            buyernamestr = intent.getStringExtra("BUYERNAME");
            if (!(intent.getStringExtra("BUYERNAME").replace("null", "").split(" ").length > 1)) {
                if (intent.getStringExtra("EMAIL") == null || "".equals(intent.getStringExtra("EMAIL"))
                        || "null".equals(intent.getStringExtra("EMAIL"))) {

                } else {
                    title.setText("消息" + "(" + intent.getStringExtra("EMAIL").split("@")[0] + ")");
                }

                buyername.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            } else {
                // The second space-separated token of the unchanged extra; "Li Wei" gives "Wei".
                // When it is non-blank, the full name fills both the name row and the title.
                String firstname = intent.getStringExtra("BUYERNAME").split(" ")[1];
                if (!"null".equals(firstname) && !"".equals(firstname)) {
                    buyername.setText(intent.getStringExtra("BUYERNAME"));
                    title.setText("消息" + "(" + intent.getStringExtra("BUYERNAME") + ")");
                } else if (intent.getStringExtra("EMAIL") == null || "".equals(intent.getStringExtra("EMAIL"))
                        || "null".equals(intent.getStringExtra("EMAIL"))) {

                } else {
                    title.setText("消息" + "(" + intent.getStringExtra("EMAIL").split("@")[0] + ")");
                }
                // Restores the name row to full width and wrap height, undoing any earlier 0x0
                // collapse.
                buyername.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

        }

        // A missing company collapses its row to 0x0; a present one is shown at full width.
        if (intent.getStringExtra("COMPANY") == null || "".equals(intent.getStringExtra("COMPANY"))
                || "null".equals(intent.getStringExtra("COMPANY"))) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
            buyercompany.setLayoutParams(layoutParams);
        } else {
            buyercompanystr = intent.getStringExtra("COMPANY");
            buyercompany.setText(buyercompanystr);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buyercompany.setLayoutParams(layoutParams);
        }

        if (intent.getStringExtra("PRODUCT_H5_URL") == null || "".equals(intent.getStringExtra("PRODUCT_H5_URL"))
                || "null".equals(intent.getStringExtra("PRODUCT_H5_URL"))) {
        } else {
            // A relative page path, later appended to the mobile company domain when the product
            // row is tapped.
            productweburl = intent.getStringExtra("PRODUCT_H5_URL");
        }

        productlinearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ConversationActivity.this, WebActivity.class);
                intent.putExtra("URL", "http://m."+cache.getAsString("COMPANYDOMAIN") + productweburl);
                intent.putExtra("COMPANYDOMAIN",cache.getAsString("COMPANYDOMAIN"));
                startActivity(intent);
            }
        });
        LogUtil.e("conversation", intent.getStringExtra("PICURL") + "..");
        // A usable PICURL is parsed into a Uri for the Fresco drawee; otherwise the view keeps
        // whatever the layout gives it.
        if (intent.getStringExtra("PICURL") == null || "".equals(intent.getStringExtra("PICURL"))
                || "null".equals(intent.getStringExtra("PICURL"))) {

        } else {
            picurl = intent.getStringExtra("PICURL");
            LogUtil.i(TAG, picurl);
            sdv.setImageURI(Uri.parse(picurl));
        }

        // A PRODUCT_ID of "0" collapses the product row and any other id shows it. pid is later
        // sent as the message user data.
        if (intent.getStringExtra("PRODUCT_ID") == null || "".equals(intent.getStringExtra("PRODUCT_ID"))
                || "null".equals(intent.getStringExtra("PRODUCT_ID"))) {
        } else {
            pid = intent.getStringExtra("PRODUCT_ID");
            if ("0".equals(pid)) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
                productlinearlayout.setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                productlinearlayout.setLayoutParams(layoutParams);
            }
        }

        // Runs after the PRODUCT_ID check, so a missing NAME collapses the product row even when a
        // non-zero pid just expanded it.
        if (intent.getStringExtra("NAME") == null || "".equals(intent.getStringExtra("NAME"))
                || "null".equals(intent.getStringExtra("NAME"))) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
            productlinearlayout.setLayoutParams(layoutParams);
        } else {
            productnamestr = intent.getStringExtra("NAME");
            productname.setText(productnamestr);
            // The product name is drawn underlined in blue with anti-aliasing, marking it as a
            // tappable link to the web page.
            productname.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            productname.setTextColor(Color.BLUE);
            productname.getPaint().setAntiAlias(true);
        }


        // seller must be set before the first query. The query returns at most chatnum (initially
        // 10) rows for this buyer/seller pair.
        seller = cache.getAsString("WEBIM");
        chatList = ChatDbUtil.imPageQueryMessageByBuyer(buyer, seller, chatnum);

        editText = (EditText) findViewById(R.id.sendtext);

        chatSendButton = (Button) findViewById(R.id.sendbutton);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // Focusing the input hides the buyer details panel, leaving more room for the
                    // list and keyboard.
                    buyermessage.setVisibility(View.GONE);
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged sees the text before the edit and onTextChanged sees it after.
                // Both run the same toggle, so the final state follows the new text: empty
                // disables the button with a gray look, non-empty enables it with a green one.
                if (editText.getText() == null || "".equals(editText.getText().toString())) {
                    chatSendButton.setEnabled(false);
                    // View.setBackground needs API 16; older devices get a plain colour instead of
                    // the bordered drawable.
                    if (Build.VERSION.SDK_INT >= 16) {
                        chatSendButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.buttonbordergray));
                    } else {
                        chatSendButton.setBackgroundColor(getResources().getColor(R.color.gray));
                    }

                } else {
                    chatSendButton.setEnabled(true);
                    if (Build.VERSION.SDK_INT >= 16) {
                        chatSendButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.buttonbordergreen));
                    } else {
                        chatSendButton.setBackgroundColor(getResources().getColor(R.color.mainlinecolor));
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getText() == null || "".equals(editText.getText().toString())) {
                    chatSendButton.setEnabled(false);
                    if (Build.VERSION.SDK_INT >= 16) {
                        chatSendButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.buttonbordergray));
                    } else {
                        chatSendButton.setBackgroundColor(getResources().getColor(R.color.gray));
                    }
                } else {
                    chatSendButton.setEnabled(true);
                    if (Build.VERSION.SDK_INT >= 16) {
                        chatSendButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.buttonbordergreen));
                    } else {
                        chatSendButton.setBackgroundColor(getResources().getColor(R.color.mainlinecolor));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // When the editor action id equals the KEYCODE_BACK constant, the send button is
                // clicked programmatically. Returning false lets the default editor handling
                // continue.
                if (actionId == KeyEvent.KEYCODE_BACK) {

                    chatSendButton.performClick();
                }

                return false;
            }
        });


        adapter = new MyChatAdapter(this);
        chatListView = (ListView) findViewById(R.id.chat_list);
        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press copies the row's IM_CONTENT to the clipboard; for image rows that
                // is the file name. Returning false does not consume the event.
                myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData myClip;
                String text = chatList.get(position).getIM_CONTENT();
                myClip = ClipData.newPlainText("text", text);
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(ConversationActivity.this, "已复制此条信息到剪贴板。",
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        chatListView.setAdapter(adapter);
        // Selecting a position equal to the count scrolls to the bottom; ListView clamps the index
        // to the last row.
        chatListView.setSelection(adapter.getCount());


        buyermessage = (LinearLayout) findViewById(R.id.buyermessage);


        chatSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the soft keyboard so it is hidden after tapping send.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                seller = cache.getAsString("WEBIM");
                imcontent = editText.getText().toString();
                // Empty input only shows a toast; nothing is added or sent.
                if (imcontent == null || "".equals(imcontent)) {
                    Toast.makeText(ConversationActivity.this,
                            "亲,内容不能为空,请输入内容！",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Clearing the input triggers the TextWatcher, which disables the button
                    // again.
                    editText.setText("");

                    // Adds a local row right away. It has no TIME, so the adapter shows the
                    // spinning indicator until a database reload replaces chatList.
                    TMessage2 message = new TMessage2();
                    message.setIM_CONTENT(imcontent);
                    message.setTYPE(SELLER);

                    chatList.add(message);

                    adapter.notifyDataSetChanged();
                    chatListView.setSelection(chatList.size() - 1);

                    Date date = new Date();
                    // Formats the send time with pattern "yyyyMMdd HH:mm:ss" in the China locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);
                    sendtime = sdf.format(date);
                    try {
                        // 创建一个文本消息体，并添加要发送的内容
                        final ECMessage msg = ECMessage.createECMessage(ECMessage.Type.TXT);
                        // The seller is sender, the buyer is receiver, and the buyer id doubles as
                        // the session id.
                        msg.setForm(seller);// 设置发送者的账号
                        msg.setMsgTime(System.currentTimeMillis());
                        msg.setTo(buyer);// 设置消息接收者
                        msg.setSessionId(buyer);// 会话Id
                        msg.setDirection(ECMessage.Direction.SEND);

                        ECTextMessageBody msgBody = new ECTextMessageBody(
                                imcontent);
                        msg.setBody(msgBody);
                        // 如果不是从商品过来的 为0
                        if (pid == null || "".equals(pid) || "null".equals(pid)) {
                            msg.setUserData("0");
                        } else {
                            msg.setUserData(pid);
                        }

                        ECDevice.getECChatManager().sendMessage(msg, new ECChatManager.OnSendMessageListener() {
                            @Override
                            public void onSendMessageComplete(ECError error, ECMessage ecMessage) {
                                // Success needs both code 200 and a non-null returned message;
                                // every other outcome shows the failure toast and leaves the local
                                // row in place.
                                if (error.errorCode == 200) {
                                    if (ecMessage == null) {
                                        Toast.makeText(ConversationActivity.this,
                                                "亲，发送失败，请重新发送",
                                                Toast.LENGTH_SHORT).show();
                                    } else {

                                        // Removes the class-name prefix from the body's toString,
                                        // then drops the first and last characters of what
                                        // remains; a remainder of "(hello)" becomes "hello".
                                        String tempText = ecMessage.getBody().toString().replace("ECTextMessageBody:", "");
                                        tempText = tempText.substring(1, tempText.length() - 1);
                                        // Stores the text with content type 0 and no file URL.
                                        // chatnum then grows by one so the new row does not push
                                        // the oldest loaded row out of the page.
                                        ChatDbUtil.imPageInsertSendMessage(seller, buyer, tempText, 0,null);
                                        chatnum++;
                                        // The reload replaces the local row with the stored one.
                                        // The adapter reads the chatList field on every call, so
                                        // notifyDataSetChanged is enough.
                                        chatList = ChatDbUtil.imPageQueryMessageByBuyer(buyer, seller, chatnum);
                                        adapter.notifyDataSetChanged();
                                        chatListView.setSelection(chatList.size() - 1);
                                    }
                                } else {
                                    Toast.makeText(ConversationActivity.this,
                                            "亲，发送失败，请重新发送",
                                            Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onProgress(String s, int i, int i1) {

                            }
                        });
                    } catch (Exception e) {
                        LogUtil.i(TAG, "send message fail , e=" + e.getMessage());
                        Toast.makeText(ConversationActivity.this,
                                "亲，发送失败，请重新发送",
                                Toast.LENGTH_SHORT).show();
                        // The local row was never stored, so reloading with the unchanged chatnum
                        // drops it from the list.
                        chatList = ChatDbUtil.imPageQueryMessageByBuyer(buyer, seller, chatnum);
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        });

        LinearLayout back = (LinearLayout) findViewById(R.id.title_left_layout);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                // Back returns RESULT_CANCELED with an empty Intent to the caller.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        outlayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A shrinking bottom edge, e.g. 1800 to 1100 when the keyboard opens (difference
                // 700 > 0), scrolls to the newest message; growth is ignored.
                if (oldBottom - bottom > 0) {
                    chatListView.setSelection(chatList.size() - 1);
                }
            }
        });


        mIvSendImade = (ImageView) findViewById(R.id.upload_image);
        mIvSendImade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent upLoad = new Intent(ConversationActivity.this, SendImageActivity.class);
                // SendImageActivity reports back through onActivityResult with result code 101 and
                // an "imageLists" extra.
                startActivityForResult(upLoad, IMAGE_REQUEST_CODE);
            }
        });


    }

    /**
     * Handles REFRESH_COMPLETE by asking for chatnum+10 rows, loading older history above the
     * current page.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH_COMPLETE) {
                chatList = ChatDbUtil.imPageQueryMessageByBuyer(buyer, seller, chatnum + 10);
                adapter.notifyDataSetChanged();

                // Only when more than chatnum rows come back is chatnum raised. For example, with
                // chatnum 10 and 20 rows returned, the selection becomes 20-10-1 = 9, close to
                // where the old top row now sits, and chatnum becomes 20. With 10 or fewer rows
                // nothing changes, and the spinner stops in both cases.
                if (chatList.size() > chatnum) {
                    chatListView.setSelection(chatList.size() - chatnum - 1);
                    chatnum += 10;
                }
                mSwipeLayout.setRefreshing(false);

            }
        }
    };

    /**
     * Page size for database queries. It starts at 10, grows by 10 on each refresh that finds
     * older rows, and by 1 on each successful send or received message.
     */
    private int chatnum = 10;

    /**
     * 收到消息后，
     */
    @Override
    public void onReciveMessage(String msgObj) {
        // Reloads only when the notified value equals the current buyer id; messages from other
        // buyers leave this list untouched. chatnum grows first so the new row fits the page.
        if (msgObj != null && msgObj.equals(buyer)) {
            ++chatnum;
            chatList = ChatDbUtil.imPageQueryMessageByBuyer(buyer, seller, chatnum);
            adapter.notifyDataSetChanged();
            chatListView.setSelection(chatList.size() - 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers on every resume so incoming messages reach onReciveMessage while this screen
        // is in front.
        YuntxUtil.getInstance().setMessageListener(this);
    }

    /**
     * 图片显示
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs both this request code and result code 101; any other result, including back-out,
        // sends nothing.
        if ((requestCode) == IMAGE_REQUEST_CODE && resultCode == 101) {
            imageList = (ArrayList<ImageModel>) data.getSerializableExtra("imageLists");
            sendImage(imageList);
        }
    }

    /**
     * 发送图片
     */
    private boolean sendImage(ArrayList<ImageModel> imageList) {
        // Each picked image gets its own local row and its own send, in list order. Null entries
        // only show a toast and are skipped.
        for (int i = 0; i < imageList.size(); i++) {
            final ImageModel imageModel = imageList.get(i);
            seller = cache.getAsString("WEBIM");
            if (imageModel != null) {
                final String url = imageModel.getUrl();
                final String name = imageModel.getName();
                TMessage2 message = new TMessage2();
                message.setIM_CONTENT(name);
                message.setTYPE(SELLER);
                message.setFILE_URL(url);
                // Content type 1 makes the adapter show the image layout; with TYPE SELLER the
                // image loads from local storage via FILE_URL.
                message.setIM_CONTENT_TYPE(1);

                chatList.add(message);

                adapter.notifyDataSetChanged();
                chatListView.setSelection(chatList.size() - 1);

                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);
                sendtime = sdf.format(date);
                try {
                    // 创建一个图片消息体，并添加要发送的内容
                    final ECMessage msg = ECMessage.createECMessage(ECMessage.Type.IMAGE);

                    msg.setForm(seller);// 设置发送者的账号
                    msg.setMsgTime(System.currentTimeMillis());
                    msg.setTo(buyer);// 设置消息接收者
                    msg.setSessionId(buyer);// 会话Id
                    msg.setDirection(ECMessage.Direction.SEND);

                    // File name, local path and extension come from the picked ImageModel; the SDK
                    // is given a local file to upload.
                    ECImageMessageBody msgBody = new ECImageMessageBody();
                    msgBody.setFileName(imageModel.getName());
                    msgBody.setLocalUrl(imageModel.getUrl());
                    msgBody.setFileExt(imageModel.getType());
                    msg.setBody(msgBody);
                    // 如果不是从商品过来的 为0
                    if (pid == null || "".equals(pid) || "null".equals(pid)) {
                        msg.setUserData("0");
                    } else {
                        msg.setUserData(pid);
                    }

                    ECDevice.getECChatManager().sendMessage(msg, new ECChatManager.OnSendMessageListener() {
                        @Override
                        public void onSendMessageComplete(ECError error, ECMessage ecMessage) {
                            LogUtil.i(TAG, error.toString() + "." + error.errorCode);
                            // As in the text path, only code 200 with a non-null message is
                            // stored as sent. Every other result counts as failure.
                            if (ecMessage == null || error.errorCode != 200) {
                                Toast.makeText(ConversationActivity.this,
                                        "亲，发送失败，请重新发送",
                                        Toast.LENGTH_SHORT).show();

                                // On failure, reloading with the unchanged chatnum removes the
                                // unsent local row.
                                chatList = ChatDbUtil.imPageQueryMessageByBuyer(buyer, seller, chatnum);
                                adapter.notifyDataSetChanged();
                                chatListView.setSelection(chatList.size() - 1);
                            } else {
                                // Stores the image with content type 1 and the local url as file
                                // URL, then grows the page by one as in the text path.
                                ChatDbUtil.imPageInsertSendMessage(seller, buyer, name, 1, url);
                                chatnum += 1;
                                chatList = ChatDbUtil.imPageQueryMessageByBuyer(buyer, seller, chatnum);
                                adapter.notifyDataSetChanged();
                                chatListView.setSelection(chatList.size() - 1);
                            }
                        }

                        @Override
                        public void onProgress(String s, int i, int i1) {

                        }
                    });
                } catch (Exception e) {
                    LogUtil.i(TAG, "send message fail , e=" + e.getMessage());
                    Toast.makeText(ConversationActivity.this,
                            "亲，发送失败，请重新发送",
                            Toast.LENGTH_SHORT).show();
                    // An exception while building or sending also reloads from the database, which
                    // drops the local row for this image.
                    chatList = ChatDbUtil.imPageQueryMessageByBuyer(buyer, seller, chatnum);
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(ConversationActivity.this,
                        "亲,请选择发送的图片",
                        Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }


    /**
     * Column names in the style of a SimpleAdapter mapping.
     */
    private String[] from = {"image", "text"};
    /**
     * View ids in pairs per side: indexes 0 and 1 are the other party's image and text, and 2 and
     * 3 are this side's. getView indexes them with who*2 and who*2+1, so TYPE 0 uses 0 and 1, and
     * TYPE 1 uses 2 and 3.
     */
    private int[] to = {R.id.chatlist_image_other, R.id.chatlist_text_other,
            R.id.chatlist_image_me, R.id.chatlist_text_me};
    /**
     * Row layouts: index 0 for the other party and index 1 for this side (TYPE == SELLER).
     */
    private int[] layout = {R.layout.chat_listitem_other, R.layout.chat_listitem_me};

    /**
     * Shared message list. The adapter reads it and database reloads replace it; the send paths
     * also append local rows to it.
     */
    private ArrayList<TMessage2> chatList = new ArrayList<TMessage2>();

    /**
     * Defaults to "", so without PRODUCT_H5_URL the product link is just the mobile domain.
     */
    private String productweburl = "";
    private ClipboardManager myClipboard;

    /**
     * Renders chatList through the outer field, so every reassignment of chatList followed by
     * notifyDataSetChanged shows the new list.
     */
    private class MyChatAdapter extends BaseAdapter {

        Context context = null;

        public MyChatAdapter(Context context) {
            super();
            this.context = context;

        }

        @Override
        public int getCount() {
            return chatList.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position in chatList.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final TMessage2 message = chatList.get(position);
            LogUtil.i(TAG, message.getIM_CONTENT_TYPE() + ".");
            int who = message.getTYPE();

            ViewHolder holder = new ViewHolder();
            // Inflates a new row on every call and ignores convertView, so no holder or click
            // listener carries over from a recycled row.
            convertView = LayoutInflater.from(context).inflate(layout[who == SELLER ? 1 : 0], null);
            holder.imageView = (ImageView) convertView.findViewById(to[who * 2]);
            holder.textView = (TextView) convertView.findViewById(to[who * 2 + 1]);
            // holder.imageView ends up bound to the R.id.round view, which is the indicator the
            // TIME check below shows or hides.
            holder.imageView = (ImageView) convertView.findViewById(R.id.round);

            holder.textLayout = (LinearLayout) convertView.findViewById(R.id.text_layout);
            holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.image_layout);
            holder.image = (ImageView) convertView.findViewById(R.id.user_avator);
            holder.fileLayout = (LinearLayout) convertView.findViewById(R.id.file_layout);
            holder.fileSize = (TextView) convertView.findViewById(R.id.chat_item_filesize);
            holder.fileStatus = (TextView) convertView.findViewById(R.id.chat_item_filestatus);
            holder.fileName = (TextView) convertView.findViewById(R.id.chat_item_filename);

            // Rows without TIME, such as the local rows added by the send paths, show the looping
            // loading animation; rows with TIME hide it.
            if (message.getTIME() != null) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
                holder.imageView.startAnimation(operatingAnim);
            }

            // Chooses the body by content type: 0 is text, 1 is image, 2 is file, and any other
            // value falls back to text.
            int IM_CONTENT_TYPE = message.getIM_CONTENT_TYPE();
            final String url = message.getFILE_URL();
            final String msg = message.getIM_CONTENT();
            if (IM_CONTENT_TYPE == 0) {
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.fileLayout.setVisibility(View.GONE);
                holder.textView.setText(message.getIM_CONTENT());
            } else if (1 == IM_CONTENT_TYPE) {
                holder.textLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.fileLayout.setVisibility(View.GONE);

                // The other party's images (who 0) load from the network; this side's images (who
                // 1) load from the local path.
                if (who == 0) {
                    ImageLoaderUtil.getInstance().displayFromInternet(url, holder.image);
                } else if (1 == who) {
                    ImageLoaderUtil.getInstance().displayFromSDCard(url, holder.image);
                }
            } else if (2 == IM_CONTENT_TYPE) {
                holder.textLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.fileLayout.setVisibility(View.VISIBLE);
                holder.fileName.setText(msg);
                long filesize = message.getFILE_SIZE();
                LogUtil.i(TAG, "filsie" + filesize);

                // Size label in binary units. 1572864 bytes gives 1.5, shown as "1.5M | ". 2500000
                // gives 2.38..., cut to four characters as "2.38M | ". 5000 bytes uses integer
                // division, 5000/1024 = 4, shown as "4KB | ". Exactly 1048576 is not greater than
                // 1024*1024, so it shows "1024KB | ". 800 bytes shows "800B | ".
                if (filesize > (1024 * 1024)) {
                    LogUtil.i(TAG, "filsie1" + (double) filesize / 1024 / 1024);
                    String filsz = String.valueOf((double) filesize / 1024 / 1024);
                    LogUtil.i(TAG, "filsie2" + filsz);
                    holder.fileSize.setText((filsz.length() > 4 ? filsz.substring(0, 4) : filsz) + "M | ");
                } else if (filesize > 1024) {
                    String filsz = String.valueOf(filesize / 1024);
                    holder.fileSize.setText((filsz.length() > 4 ? filsz.substring(0, 4) : filsz) + "KB | ");
                } else {
                    holder.fileSize.setText(filesize + "B | ");
                }

                // A stored FILE_PATH means the file was already downloaded, so the button offers
                // "打开" (open); otherwise it offers "下载" (download).
                if (!TextUtils.isEmpty(message.getFILE_PATH())) {
                    holder.fileStatus.setText("打开");
                } else {
                    holder.fileStatus.setText("下载");
                }
                holder.fileStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action depends on the current label text. While a percentage is
                        // displayed neither branch matches, so further taps do nothing until the
                        // download ends.
                        if (holder.fileStatus.getText().equals("打开")) {
                            StringUtil.openFile(msg, message.getFILE_PATH(), context);
                        } else if (holder.fileStatus.getText().equals("下载")) {
                            ECMessage downloadMessage = ECMessage.createECMessage(ECMessage.Type.FILE);
                            ECFileMessageBody body = new ECFileMessageBody();
                            body.setRemoteUrl(message.getFILE_URL());
                            // Makes sure the chat file directory exists. If a plain file occupies
                            // that path, it is deleted and replaced by a directory.
                            File parent = new File(ImageUtil.CHAT_FILE_DIR);
                            if (!parent.exists()) {
                                parent.mkdirs();
                            } else if (parent.isFile()) {
                                parent.delete();
                                parent.mkdirs();
                            }
                            // The local name is directory + "/" + current epoch millis + base
                            // name. Millis 12345 and content "docs\\report.pdf" give
                            // CHAT_FILE_DIR/12345report.pdf, so repeated downloads of the same
                            // name do not overwrite each other.
                            final String localPath = ImageUtil.CHAT_FILE_DIR + "/"
                                    + new Date().getTime() + baseName(message.getIM_CONTENT());
                            body.setLocalUrl(localPath);
                            downloadMessage.setBody(body);

                            ECDevice.getECChatManager().downloadMediaMessage(
                                    downloadMessage,
                                    new ECChatManager.OnDownloadMessageListener() {
                                        @Override
                                        public void onDownloadMessageComplete(ECError error, ECMessage ecMessage) {
                                            // A null error or any code other than 200 restores the
                                            // download label and shows the network warning; no
                                            // path is recorded.
                                            if (error == null || error.errorCode != 200) {
                                                holder.fileStatus.setText("下载");
                                                Toast.makeText(context, warnNetwork, Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            // On success the path is set on the message, persisted
                                            // through ChatDbUtil.setFileLoaded, and the label
                                            // switches to open, so a later rebind also shows open.
                                            message.setFILE_PATH(localPath);
                                            ChatDbUtil.setFileLoaded(message);
                                            holder.fileStatus.setText("打开");
                                        }

                                        @Override
                                        public void onProgress(String key, int progress, int totalProgress) {
                                            LogUtil.i(TAG, "onProgress" + key + ".." + progress + ".." + totalProgress);
                                            // The label is totalProgress*100/progress in integer
                                            // arithmetic; for example progress 200 and
                                            // totalProgress 50 give 5000/200 = 25, shown as "25%".
                                            holder.fileStatus.setText((totalProgress * 100) / progress + "%");
                                        }
                                    });
                        }
                    }
                });

            } else {
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.fileLayout.setVisibility(View.GONE);
                holder.textView.setText(message.getIM_CONTENT());
            }
            // Tapping the image opens ShowImageActivity with the row's FILE_URL and who (0 or 1);
            // other TYPE values open nothing.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (who == 1) {
                        Intent intent = new Intent(ConversationActivity.this, ShowImageActivity.class);
                        intent.putExtra("imageUrl", url);
                        intent.putExtra("who", 1);
                        startActivity(intent);
                    } else if (who == 0) {
                        Intent intent = new Intent(ConversationActivity.this, ShowImageActivity.class);
                        intent.putExtra("imageUrl", url);
                        intent.putExtra("who", 0);
                        startActivity(intent);
                    }
                }

            });


            return convertView;

        }

        /**
         * Turns backslashes into slashes before taking the last path segment, so "a\\b\\c.png"
         * gives "c.png". Null input returns null.
         */
        private String baseName(String name) {
            if (name == null) {
                return null;
            }
            return new File(name.replace('\\', '/')).getName();
        }

        /**
         * Holds the views looked up for one row. A new holder is built on every getView call and
         * never stored as a view tag.
         */
        class ViewHolder {
            public ImageView imageView = null;
            public TextView textView = null;
            public ImageView image = null;
            public LinearLayout textLayout = null;
            public LinearLayout imageLayout = null;
            public LinearLayout fileLayout = null;
            public TextView fileSize = null;
            public TextView fileStatus = null;
            public TextView fileName = null;

        }

    }

}
