/*
 * Renders a message whose text names an emoji. The base render sets the avatar and send state.
 * Then Emoparser maps the whole content to a drawable id for the picture.
 */
package com.obtania.maoyt.ui.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtania.maoyt.R;
import com.obtania.maoyt.help.Emoparser;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;

/**
 * A text message that is one emoji ("[smile]"), shown as the emoji picture without a bubble.
 */
public class EmojiRenderView extends BaseMsgRenderView {

    private ImageView messageContent;

    public EmojiRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * isMine and parentView are set on the inflated view before any render, which reads them.
     */
    public static EmojiRenderView inflater(Context context, ViewGroup parent, boolean isMine) {
        int layout = isMine ? R.layout.mine_emoji_message_item : R.layout.other_emoji_message_item;
        EmojiRenderView view = (EmojiRenderView) LayoutInflater.from(context).inflate(layout, parent, false);
        view.isMine = isMine;
        view.parentView = parent;
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageContent = findViewById(R.id.emoji_image);
    }

    @Override
    public void render(MessageEntity entity, UserEntity userEntity, Context ctx, UserEntity loginUser) {
        super.render(entity, userEntity, ctx, loginUser);
        int resId = Emoparser.getInstance(ctx).getResIdByText(entity.getContent());
        // A result of 0 means no drawable was found, so the error picture is shown instead.
        messageContent.setImageResource(resId != 0 ? resId : R.drawable.tt_message_image_error);
    }

    public ImageView getMessageContent() {
        return messageContent;
    }
}
