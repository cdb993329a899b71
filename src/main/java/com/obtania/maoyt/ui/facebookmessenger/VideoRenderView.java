/*
 * Renders a video message as a text bubble showing the message's content string rather than a
 * thumbnail. The static inflater picks the outgoing or incoming layout from isMine, inflates it
 * unattached and records isMine and the parent group. onFinishInflate then binds the content
 * TextView, which render fills on each call after the base class has run. The cast in render
 * assumes the message is a VideoMessage.
 */
package com.obtania.maoyt.ui.facebookmessenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtania.maoyt.R;
import com.brivazo.tt.DB.entity.MessageEntity;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.imservice.entity.VideoMessage;

public class VideoRenderView extends BaseMsgRenderView {

    private TextView messageContent;


    public VideoRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static VideoRenderView inflater(Context context, ViewGroup viewGroup, boolean isMine) {
        int resLayout;
        if (isMine) {
            resLayout = R.layout.mine_video_messenger_item;
        } else {
            resLayout = R.layout.other_video_messenger_item;
        }
        VideoRenderView renderView = (VideoRenderView) LayoutInflater.from(context).inflate(resLayout, viewGroup, false);
        renderView.setMine(isMine);
        renderView.setParentView(viewGroup);
        return renderView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageContent = (TextView) findViewById(R.id.message_content);
    }

    @Override
    public void render(MessageEntity msg, UserEntity fromUser, Context ctx, UserEntity loginUser) {
        super.render(msg, fromUser, ctx, loginUser);

        VideoMessage videoMessage = (VideoMessage) msg;
        String path = videoMessage.getContent();

        messageContent.setText(path);
    }

    /**
     * Adds nothing beyond the base failure handling; the text stays as render last set it.
     */
    @Override
    public void msgFailure(MessageEntity msgEntity) {
        super.msgFailure(msgEntity);

    }

    public TextView getMessageContent() {
        return messageContent;
    }

    /**
     * Replacing the TextView here redirects later render calls to the new view, while the one from
     * the layout stays in the hierarchy with its old text.
     */
    public void setMessageContent(TextView messageContent) {
        this.messageContent = messageContent;
    }

    public boolean isMine() {
        return isMine;
    }

    public void setMine(boolean mine) {
        isMine = mine;
    }

    public ViewGroup getParentView() {
        return parentView;
    }

    public void setParentView(ViewGroup parentView) {
        this.parentView = parentView;
    }
}
