/*
 * The base render runs first and sets the delivery-state line under one's own bubble. After that,
 * the content is parsed once and exactly one area is shown: product card, file card or plain text.
 * Parse errors and unknown subtypes fall to the text area, so some area is always visible. The
 * getters give the caller the file's label view and both card layouts.
 */
package com.obtania.maoyt.ui.facebookmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtania.maoyt.R;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;

import org.json.JSONObject;

/**
 * Card of a rich-text message. Its content is JSON {"subType":..,"content":{..}}: subType 2 is a
 * product link (content.url, content.title or content.name), subType 4 a file (content.url,
 * content.name); any other content is shown as text. The file card's Download/Open label belongs
 * to the adapter.
 */
public class RichTextMsgView extends BaseMsgRenderView {

    private LinearLayout productLayout;
    private LinearLayout fileLayout;
    private TextView productTitle;
    private TextView productUrl;
    private TextView fileName;
    private TextView filedownload;
    private TextView richContent;

    public RichTextMsgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static RichTextMsgView inflater(Context context, ViewGroup parent, boolean isMine) {
        // Layout chosen by side; the cast requires the layout's root element to be a
        // RichTextMsgView.
        int layout = isMine ? R.layout.mine_rich_messenger_item : R.layout.other_rich_messenger_item;
        RichTextMsgView view = (RichTextMsgView) LayoutInflater.from(context).inflate(layout, parent, false);
        view.isMine = isMine;
        view.parentView = parent;
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        productLayout = findViewById(R.id.product_layout);
        fileLayout = findViewById(R.id.file_layout);
        productTitle = findViewById(R.id.product_title_tv);
        productUrl = findViewById(R.id.product_url_tv);
        fileName = findViewById(R.id.file_name_tv);
        filedownload = findViewById(R.id.file_download_tv);
        richContent = findViewById(R.id.rich_content_tv);
    }

    @Override
    public void render(MessageEntity entity, UserEntity userEntity, Context ctx, UserEntity loginUser) {
        super.render(entity, userEntity, ctx, loginUser);
        // Everything is hidden first, so rendering another message into this view never leaves the
        // previous card showing.
        productLayout.setVisibility(View.GONE);
        fileLayout.setVisibility(View.GONE);
        richContent.setVisibility(View.GONE);
        String text = entity.getContent();
        try {
            // Text such as hello, or JSON that is not an object at top level, throws here; the
            // catch keeps text as the raw content.
            JSONObject json = new JSONObject(text);
            // A missing or non-numeric subType yields -1, which matches no card and so ends in the
            // text area.
            int subType = json.optInt("subType", -1);
            JSONObject content = json.optJSONObject("content");
            if (subType == 2 && content != null) {
                String url = content.optString("url");
                // Title falls back from title to name to url:
                // {"subType":2,"content":{"url":"u","name":"n"}} shows "n" as the title and "u"
                // below it.
                productTitle.setText(content.optString("title", content.optString("name", url)));
                productUrl.setText(url);
                productLayout.setVisibility(View.VISIBLE);
                return;
            }
            if (subType == 4 && content != null) {
                // Only the name is set; the label text in filedownload is left to the caller.
                fileName.setText(content.optString("name"));
                fileLayout.setVisibility(View.VISIBLE);
                return;
            }
            if (content != null) {
                // Other subtypes show the content's "text", or its JSON when that key is missing;
                // {"subType":1,"content":{"text":"hi"}} shows "hi". With no content object, the
                // full raw string is shown.
                text = content.optString("text", content.toString());
            }
        } catch (Exception e) {
            // not JSON: shown as it is
        }
        richContent.setText(text);
        richContent.setVisibility(View.VISIBLE);
    }

    public TextView getFiledownload() {
        return filedownload;
    }

    public LinearLayout getProductLayout() {
        return productLayout;
    }

    public LinearLayout getFileLayout() {
        return fileLayout;
    }
}
