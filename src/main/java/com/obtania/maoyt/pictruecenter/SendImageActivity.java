/*
 * Builds a flat grid of every picture in every album bucket that AlbumHelper returns, and lets the
 * user pick up to nine. Picks are kept in picked in tap order, and each ImageItem's selected flag
 * mirrors membership so the grid check boxes can be drawn from the items alone. The send button
 * and the preview round trip both end in send. send turns the list into ImageModels and returns
 * them to the caller; an empty list only shows a toast.
 */
package com.obtania.maoyt.pictruecenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivazo.tt.ui.adapter.album.AlbumHelper;
import com.brivazo.tt.ui.adapter.album.ImageBucket;
import com.brivazo.tt.ui.adapter.album.ImageItem;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.model.ImageModel;
import com.obtania.maoyt.util.ImageLoaderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks up to nine pictures of the gallery to send in the chat. "预览" shows the pick in
 * ImagePagerActivity, which can untick some and send the rest; "发送" sends the pick. Either way
 * the pictures go back to the caller with result code {@link #SEND_RESULT_CODE} under "imageLists".
 */
public class SendImageActivity extends ParentActivity {

    /**
     * The caller checks this result code; the pick rides in the "imageLists" extra as an ArrayList
     * of ImageModel.
     */
    public static final int SEND_RESULT_CODE = 101;
    private static final int REQUEST_PREVIEW = 1;
    /**
     * Cap on picks. toggle refuses a tenth item, and the send label shows the count against this
     * cap, for example 发送(3/9).
     */
    private static final int MAX_COUNT = 9;

    /**
     * Every picture shown, in grid order, so a grid position indexes it directly.
     */
    private final List<ImageItem> images = new ArrayList<>();
    /**
     * Picked items in tap order; both the sent list and the preview keep this order. toggle keeps
     * it in step with each item's selected flag.
     */
    private final ArrayList<ImageItem> picked = new ArrayList<>();
    private Button sendButton;
    private TextView previewView;
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_send_image;
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.title_center_tv)).setText("选择图片");
        ((LinearLayout) findViewById(R.id.title_left_layout)).setOnClickListener(v -> finish());
        sendButton = (Button) findViewById(R.id.commit_bt);
        previewView = (TextView) findViewById(R.id.preview_tv);
        // An empty pick cannot reach send from this button because updateButtons disables it, but
        // send checks again anyway.
        sendButton.setOnClickListener(v -> send(toModels()));
        previewView.setOnClickListener(v -> {
            // Second guard beside the disabled state: with nothing picked, the preview is not
            // opened.
            if (picked.isEmpty()) return;
            Intent intent = new Intent(this, ImagePagerActivity.class);
            intent.putExtra("imageLists", toModels());
            startActivityForResult(intent, REQUEST_PREVIEW);
        });

        for (ImageBucket bucket : AlbumHelper.getHelper(this).getImagesBucketList(false)) {
            for (ImageItem item : bucket.getImageList()) {
                // Clears any flag the item already carries, so the check boxes start in step with
                // the empty pick list.
                item.setSelected(false);
                images.add(item);
            }
        }
        // The empty view shows only when no bucket held any picture.
        findViewById(R.id.empty_view).setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        GridView grid = (GridView) findViewById(R.id.photo_grid);
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        // Positions map straight into images, which the adapter also reads by position.
        grid.setOnItemClickListener((parent, view, position, id) -> toggle(images.get(position)));
        // Sets the first label, 发送(0/9), and disables both actions.
        updateButtons();
    }

    /**
     * Flips one item in or out of the pick. A selected item is always removed. An unselected one
     * is added only while fewer than MAX_COUNT are picked; otherwise a toast states the limit and
     * nothing changes. The grid and the buttons are refreshed in every case, including the refused
     * one.
     */
    private void toggle(ImageItem item) {
        if (item.isSelected()) {
            item.setSelected(false);
            picked.remove(item);
        } else if (picked.size() >= MAX_COUNT) {
            Toast.makeText(this, "最多只能选择" + MAX_COUNT + "张图片", Toast.LENGTH_SHORT).show();
        } else {
            item.setSelected(true);
            picked.add(item);
        }
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * Both actions are enabled only while at least one picture is picked.
     */
    private void updateButtons() {
        sendButton.setText("发送(" + picked.size() + "/" + MAX_COUNT + ")");
        sendButton.setEnabled(!picked.isEmpty());
        previewView.setEnabled(!picked.isEmpty());
    }

    /**
     * Builds a fresh ImageModel list from picked, with each model marked chosen. The extension is
     * the text after the last dot of the file name: "/sdcard/DCIM/a.b.jpg" gives name "a.b.jpg",
     * dot 3 and type "jpg". A name with no dot, such as "photo", gives an empty type.
     */
    private ArrayList<ImageModel> toModels() {
        ArrayList<ImageModel> models = new ArrayList<>();
        for (ImageItem item : picked) {
            String name = new File(item.getImagePath()).getName();
            int dot = name.lastIndexOf('.');
            ImageModel model = new ImageModel(item.getImagePath(), name, dot >= 0 ? name.substring(dot + 1) : "");
            model.setChoose(true);
            models.add(model);
        }
        return models;
    }

    /**
     * Ends the screen with the list as its result. A null or empty list, such as one from a
     * preview where every picture was unticked, only shows a toast and keeps the screen open.
     */
    private void send(ArrayList<ImageModel> models) {
        if (null == models || models.isEmpty()) {
            Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("imageLists", models);
        setResult(SEND_RESULT_CODE, data);
        finish();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a preview that returns IAMGE_RESULT_CODE with data leads to a send. Any other
        // result code leaves the pick as it was. The preview's list is sent as it comes back and
        // does not update picked.
        if (REQUEST_PREVIEW == requestCode && ImagePagerActivity.IAMGE_RESULT_CODE == resultCode && null != data) {
            // The cast assumes the extra holds an ArrayList of ImageModel, like the one given to
            // the preview.
            send((ArrayList<ImageModel>) data.getSerializableExtra("imageLists"));
        }
    }

    /**
     * Grid adapter over images; the item id is the position.
     */
    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when one is given, so every call must reset both the picture
            // and the check box.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_pick_photo, parent, false);
            ImageItem item = images.get(position);
            ImageLoaderUtil.getInstance().displayFromSDCard(item.getImagePath(), (ImageView) view.findViewById(R.id.image));
            ((CheckBox) view.findViewById(R.id.checked)).setChecked(item.isSelected());
            return view;
        }
    }
}
