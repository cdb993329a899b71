/*
 * Shows the conversation's pictures full screen in a pager. They come from the ImageMessage
 * registry, which BaseChatActivity clears in onDestroy. The list is sorted, and the tapped message
 * is found by its message id. If the registry lacks it, the tapped message is appended so it can
 * still be shown. The index label follows the pager, and each page loads the local file when it
 * exists, else the URL.
 */
package com.obtania.maoyt.detailcontent;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.brivazo.tt.imservice.entity.ImageMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pictures of the conversation, opened at the one tapped (Bundle "CUR_MESSAGE"). The
 * other pictures of the conversation are a swipe away; a tap closes the screen.
 */
public class PreviewMessageImagesActivity extends ParentActivity {

    /**
     * Every picture the pager shows; its size is the page count and the index label's total.
     */
    private final List<ImageMessage> images = new ArrayList<>();
    private TextView indexTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_preview_message_images;
        super.onCreate(savedInstanceState);
        ImageMessage current = null;
        // An extra that is missing or of another type leaves current null, and the pager then
        // opens on its first page.
        Object extra = getIntent().getSerializableExtra("CUR_MESSAGE");
        if (extra instanceof ImageMessage) {
            current = (ImageMessage) extra;
        }
        images.addAll(ImageMessage.getImageMessageList());
        // in the order of the conversation (history registers its pictures newest first)
        images.sort((a, b) -> a.getCreated() != b.getCreated() ? a.getCreated() - b.getCreated() : a.getMsgId() - b.getMsgId());
        int index = -1;
        // Matches on message id only, since the extra is a deserialized copy and not the
        // registered object.
        for (int i = 0; current != null && i < images.size(); i++) {
            if (images.get(i).getMsgId() == current.getMsgId()) {
                index = i;
                break;
            }
        }
        // A tapped picture missing from the registry is added as the last page.
        if (index < 0 && current != null) {
            images.add(current);
            index = images.size() - 1;
        }
        indexTv = findViewById(R.id.preview_index_tv);
        findViewById(R.id.preview_close_tv).setOnClickListener(v -> finish());
        ViewPager pager = findViewById(R.id.preview_pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        if (index >= 0) {
            // Jumps without animation; showIndex is called directly because a jump may not fire
            // onPageSelected.
            pager.setCurrentItem(index, false);
            showIndex(index);
        }
    }

    private void showIndex(int position) {
        // Position is 0-based, so the third of ten pictures reads "3/10".
        indexTv.setText((position + 1) + "/" + images.size());
    }

    /** The local file while it is there, else the server's copy. */
    static String sourceOf(ImageMessage msg) {
        // An empty path or a deleted file falls back to the message URL.
        String path = msg.getPath();
        return !TextUtils.isEmpty(path) && new File(path).exists() ? path : msg.getUrl();
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the ImageView itself, so the page key and the view are the
            // same object.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Tapping any picture closes the preview.
            imageView.setOnClickListener(v -> finish());
            Glide.with(PreviewMessageImagesActivity.this).load(sourceOf(images.get(position)))
                    .error(R.drawable.tt_message_image_error).into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view the pager created for this page, keeping only nearby pages in the
            // container.
            container.removeView((View) object);
        }
    }
}
