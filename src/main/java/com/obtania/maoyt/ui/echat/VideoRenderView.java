/*
 * Renders a video message as plain text in the chat list rather than as a thumbnail. The static
 * inflater picks the outgoing or incoming layout by isMine and records the side and the parent.
 * onFinishInflate binds the text view, and render lets the base class draw the shared parts before
 * it shows the message's content text.
 */
package com.obtania.maoyt.ui.echat;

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



    private TextView messageContent; // 视频消息的文本内容


    public VideoRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 工厂模式，方便调用inflater
     */
    public static VideoRenderView inflater(Context context, ViewGroup parent, boolean isMine) {
        // The root of either layout must be a VideoRenderView, or the cast below throws
        // ClassCastException.
        int layout = isMine ? R.layout.mine_video_echat_item : R.layout.other_video_echat_item;

        VideoRenderView simpleTextView = (VideoRenderView)LayoutInflater.from(context).inflate(layout, parent,false);
        simpleTextView.setMine(isMine);
        simpleTextView.setParentView(parent);

        return simpleTextView;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageContent = (TextView) this.findViewById(R.id.message_content);
    }

    @Override
    public void render(MessageEntity msg, UserEntity userEntity,Context context, UserEntity loginUser) {
        super.render(msg, userEntity, context, loginUser);

        // The cast is unconditional, so msg must be a VideoMessage whenever this view renders it.
        VideoMessage videoMessage = (VideoMessage) msg;

        messageContent.setText(videoMessage.getContent());

    }

    @Override
    public void msgFailure(MessageEntity entity) {
        super.msgFailure(entity);

    }

    public TextView getMessageContent() {
        return messageContent;
    }

    /**
     * Replaces the bound text view. Later render calls write into whichever view was set last.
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
