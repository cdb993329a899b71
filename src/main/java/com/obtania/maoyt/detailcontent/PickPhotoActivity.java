/*
 * Lets the user pick pictures from the device gallery. Every folder from the album helper is kept
 * in buckets. The grid shows either all of them or one folder; tapping the title moves to the next
 * folder. Taps add items to or remove them from a separate picked list, so a pick survives a
 * folder change. The confirm label is refreshed after every change. Confirming posts a copy of
 * that list on the default EventBus before finishing.
 */
package com.obtania.maoyt.detailcontent;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivazo.tt.imservice.event.SelectEvent;
import com.brivazo.tt.ui.adapter.album.AlbumHelper;
import com.brivazo.tt.ui.adapter.album.ImageBucket;
import com.brivazo.tt.ui.adapter.album.ImageItem;
import com.bumptech.glide.Glide;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Album picker. Shows the gallery's pictures (all folders, or one folder: tap the title to go
 * through them), lets up to "maxSelectCount" be picked, and on the confirm button (text
 * "btnName") posts the pick as a {@link SelectEvent} and closes with RESULT_OK. "chat_session_key"
 * tells who asked (e.g. "fromLivePush").
 */
public class PickPhotoActivity extends ParentActivity {

    /**
     * Every gallery folder, in the order the album helper returned them; filled once in onCreate.
     */
    private final List<ImageBucket> buckets = new ArrayList<>();
    /**
     * Items the grid currently shows; PhotoAdapter reads only this list, so it must be refilled
     * before notifyDataSetChanged.
     */
    private final List<ImageItem> shown = new ArrayList<>();
    /**
     * Items picked so far, in tap order, across all folders; each one also has its selected flag
     * set.
     */
    private final List<ImageItem> picked = new ArrayList<>();
    private int bucketIndex = -1; // -1: every folder
    private int maxSelectCount = 1;
    private String btnName;
    private TextView titleView;
    private TextView confirmView;
    private PhotoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_pick_photo;
        super.onCreate(savedInstanceState);
        // A missing, zero or negative extra still allows one pick.
        maxSelectCount = Math.max(1, getIntent().getIntExtra("maxSelectCount", 1));
        btnName = getIntent().getStringExtra("btnName");
        if (btnName == null || btnName.length() == 0) btnName = "确定";

        titleView = findViewById(R.id.title);
        confirmView = findViewById(R.id.confirm);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Cycles all → folder 0 → … → last folder → all. With 3 folders: -1 gives (1)%4-1 = 0, 0
        // gives 1, 2 gives (4)%4-1 = -1. With no folders it stays on -1.
        titleView.setOnClickListener(v -> showBucket(buckets.isEmpty() ? -1 : (bucketIndex + 2) % (buckets.size() + 1) - 1));
        confirmView.setOnClickListener(v -> confirm());

        GridView grid = findViewById(R.id.photo_grid);
        adapter = new PhotoAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(shown.get(position)));

        // Clears any selected flag left on the items, so every item starts unpicked and matches
        // the empty picked list.
        for (ImageBucket bucket : AlbumHelper.getHelper(this).getImagesBucketList(false)) {
            for (ImageItem item : bucket.getImageList()) item.setSelected(false);
            buckets.add(bucket);
        }
        // Runs after the adapter and views exist, because showBucket notifies the adapter and
        // updates the confirm label.
        showBucket(-1);
    }

    /**
     * Rebuilds shown from every folder (index -1) or from one folder, sets the title, and shows
     * the empty view when nothing is there.
     */
    private void showBucket(int index) {
        bucketIndex = index;
        shown.clear();
        if (index < 0) {
            for (ImageBucket bucket : buckets) shown.addAll(bucket.getImageList());
            titleView.setText("全部图片");
        } else {
            shown.addAll(buckets.get(index).getImageList());
            titleView.setText(buckets.get(index).getBucketName());
        }
        findViewById(R.id.empty_view).setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        updateConfirm();
    }

    /**
     * A picked item is unpicked. A new item is added while there is room. When full, one-pick mode
     * swaps the new item in; multi-pick mode refuses with a toast.
     */
    private void toggle(ImageItem item) {
        if (item.isSelected()) {
            item.setSelected(false);
            picked.remove(item);
        } else if (picked.size() >= maxSelectCount) {
            if (maxSelectCount == 1) {
                // with a single pick, a new tap replaces the old one
                picked.get(0).setSelected(false);
                picked.clear();
                item.setSelected(true);
                picked.add(item);
            } else {
                Toast.makeText(this, "最多只能选择" + maxSelectCount + "张图片", Toast.LENGTH_SHORT).show();
            }
        } else {
            item.setSelected(true);
            picked.add(item);
        }
        adapter.notifyDataSetChanged();
        updateConfirm();
    }

    private void updateConfirm() {
        // For example, with the default label, 2 picked of 9 reads "确定(2/9)".
        confirmView.setText(btnName + "(" + picked.size() + "/" + maxSelectCount + ")");
        confirmView.setEnabled(!picked.isEmpty());
    }

    private void confirm() {
        if (picked.isEmpty()) {
            Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
            return;
        }
        // Posts a copy, so later changes to picked do not reach subscribers.
        EventBus.getDefault().post(new SelectEvent(new ArrayList<>(picked)));
        setResult(RESULT_OK);
        finish();
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when one is given; the image and check state are always
            // rebound.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_pick_photo, parent, false);
            ImageItem item = shown.get(position);
            ImageView image = view.findViewById(R.id.image);
            Glide.with(PickPhotoActivity.this).load(new File(item.getImagePath())).centerCrop()
                    .placeholder(R.mipmap.icon_image_ph).error(R.mipmap.icon_image_error).into(image);
            ((CheckBox) view.findViewById(R.id.checked)).setChecked(item.isSelected());
            return view;
        }
    }
}
