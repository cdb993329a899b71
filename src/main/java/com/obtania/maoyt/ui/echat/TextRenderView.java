/*
 * render puts the message text, with emoji drawn inline, into the bubble and then sets the
 * translation block below it to one of three states chosen from the entity: translated text
 * present, translation flagged but empty, or neither. The getters expose every part of that block,
 * including the progress bar and status line that render touches only in the failed state, so the
 * caller can change them between renders.
 */
package com.obtania.maoyt.ui.echat;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtania.maoyt.R;
import com.obtania.maoyt.help.Emoparser;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.TextMessage;

/**
 * Text bubble with its translation underneath. A translation that came back is shown below the
 * bubble; one that was asked for and failed leaves a line to tap for another try.
 */
public class TextRenderView extends BaseMsgRenderView {

    private TextView messageContent;
    private ImageView toTranslateIcon;
    private ProgressBar translateProgressBar;
    private TextView translatedResult;
    private LinearLayout translate_ll;
    private LinearLayout translateSupport_ll;
    private TextView translate_status_tv;

    public TextRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static TextRenderView inflater(Context context, ViewGroup parent, boolean isMine) {
        // Picks the layout by side; the cast requires the layout's root element to be a
        // TextRenderView.
        int layout = isMine ? R.layout.mine_text_echat_item : R.layout.other_text_echat_item;
        TextRenderView view = (TextRenderView) LayoutInflater.from(context).inflate(layout, parent, false);
        view.isMine = isMine;
        view.parentView = parent;
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageContent = findViewById(R.id.message_content);
        toTranslateIcon = findViewById(R.id.to_translate_iv);
        translateProgressBar = findViewById(R.id.translate_progress);
        translatedResult = findViewById(R.id.translated_result_tv);
        translate_ll = findViewById(R.id.translate_ll);
        translateSupport_ll = findViewById(R.id.translate_support_ll);
        translate_status_tv = findViewById(R.id.translate_status_tv);
    }

    @Override
    public void render(MessageEntity entity, UserEntity userEntity, Context ctx, UserEntity loginUser) {
        super.render(entity, userEntity, ctx, loginUser);
        String content = entity.getContent();
        // Emoji images are sized at 1.3 times the text size in pixels, so a 40 px font gets 52 px
        // emoji, a little taller than the letters.
        messageContent.setText(Emoparser.getInstance(ctx).emoCharsequence(content,
                (int) (messageContent.getTextSize() * 1.3f)));
        // Only TextMessage carries the translated flag; any other entity type counts as not
        // translated.
        boolean translated = entity instanceof TextMessage && ((TextMessage) entity).isTranslated();
        // Translated text wins over the flag: a non-empty getTraContent() shows the result even
        // when isTranslated() is false.
        if (!TextUtils.isEmpty(entity.getTraContent())) {
            translate_ll.setVisibility(View.VISIBLE);
            translateSupport_ll.setVisibility(View.GONE);
            translatedResult.setVisibility(View.VISIBLE);
            translatedResult.setText(entity.getTraContent());
        } else if (translated) {
            // Flag set but no text means a translation was asked for and nothing came back. The
            // status line is enabled so it can take a tap, and the progress bar is hidden.
            translate_ll.setVisibility(View.VISIBLE);
            translateSupport_ll.setVisibility(View.VISIBLE);
            translateProgressBar.setVisibility(View.GONE);
            translatedResult.setVisibility(View.GONE);
            translate_status_tv.setVisibility(View.VISIBLE);
            translate_status_tv.setEnabled(true);
            translate_status_tv.setText(R.string.chat_translate_failed);
            translate_status_tv.setTextColor(getResources().getColor(R.color.textrad));
        } else {
            // With neither, the whole block is hidden and its children keep whatever state they
            // had.
            translate_ll.setVisibility(View.GONE);
        }
    }

    /**
     * These getters return null until onFinishInflate has found the views.
     */
    public TextView getMessageContent() {
        return messageContent;
    }

    public ImageView getToTranslateIcon() {
        return toTranslateIcon;
    }

    public ProgressBar getTranslateProgressBar() {
        return translateProgressBar;
    }

    public TextView getTranslatedResult() {
        return translatedResult;
    }

    public LinearLayout getTranslate_ll() {
        return translate_ll;
    }

    public LinearLayout getTranslateSupport_ll() {
        return translateSupport_ll;
    }

    public TextView getTranslate_status_tv() {
        return translate_status_tv;
    }
}
