/*
 * Previews the images handed over in the "imageLists" extra one page at a time, with a checkbox
 * that sets or clears each image's choose flag, and returns the chosen images to the caller.
 * onCreate must call findViews, initGetIntent and initViews in that order, because initViews uses
 * both the views and the list. Pages and the checkbox share the fields model and display:
 * instantiateItem points them at the page it builds, and the checkbox listener writes to model.
 * The send button hands back only the images still marked chosen.
 */
package com.obtania.maoyt.pictruecenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.model.ImageModel;
import com.obtania.maoyt.ui.LazyViewPager;
import com.obtania.maoyt.util.ImageLoaderUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImagePagerActivity extends ParentActivity {

    /**
     * Passed to setResult along with the chosen list, so the caller can tell this result apart by
     * this value.
     */
    public static final int IAMGE_RESULT_CODE = 103;
    private List<ImageModel> imageLists = new ArrayList<>();
    private LazyViewPager mViewPager;
    private ImagePagerAdapter vPadapter;
    private TextView mTvCount;
    private Button mBtSend;
    /**
     * Set in instantiateItem, so it refers to the image whose page the adapter built most
     * recently; it is null until then.
     */
    private ImageModel model;
    private CheckBox mCkCancle;
    private int count = 0;
    /**
     * 1-based index of the most recently built page; it starts at 0, so with 5 images the counter
     * reads 0/5 until position 0 is built and then 1/5.
     */
    private int display = 0;
    private LinearLayout mLayoutBack;//返回按钮

    private TextView mTvTitle;//标题
    private LinearLayout mLayoutSend; // 完成


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_image_pager;
        super.onCreate(savedInstanceState);
        findViews();
        initGetIntent();
        initViews();
    }

    private void findViews() {
        mViewPager = (LazyViewPager) findViewById(R.id.vp);
        mTvCount = (TextView) findViewById(R.id.back_text_iv);
        mTvCount.setVisibility(View.VISIBLE);
        mBtSend = (Button) findViewById(R.id.commit_bt);
        mCkCancle = (CheckBox) findViewById(R.id.is_choose_cb);

        mLayoutBack = (LinearLayout) findViewById(R.id.title_left_layout);
        mTvTitle = (TextView) findViewById(R.id.title_center_tv);

        mLayoutSend = (LinearLayout) findViewById(R.id.title_right_layout);
        mLayoutSend.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("unchecked")
    private void initGetIntent() {
        // Precondition: the caller supplies an ArrayList of ImageModel under "imageLists", because
        // initViews calls isEmpty on whatever is read here.
        imageLists = (ArrayList<ImageModel>) getIntent().getSerializableExtra(
                "imageLists");
    }

    private void initViews() {
        // An empty list gets no adapter, so the pager shows nothing and the counter reads 0/0.
        if (!imageLists.isEmpty()) {
            vPadapter = new ImagePagerAdapter(imageLists);
            mViewPager.setAdapter(vPadapter);
        }
        mBtSend.setOnClickListener(new SendImageOnClick());
        // The box is checked before the listener is attached, so this call does not reach model,
        // which may still be null.
        mCkCancle.setChecked(true);
        mCkCancle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                model.setChoose(true);
            } else {
                model.setChoose(false);
            }
        });
        count = imageLists.size();
        String text = display + "/" + count;
        mTvCount.setText(text);
        mViewPager.setCurrentItem(0);

        mLayoutBack.setOnClickListener(view -> finish());

        mTvTitle.setText(getResources().getString(R.string.preview));

    }

    /**
     * 删除未选中的图片
     */
    private List<ImageModel> removeImage(List<ImageModel> arrayList) {
        // Iterator.remove is used because removing through the list inside a for-each throws
        // ConcurrentModificationException; the list passed in is changed in place and returned.
        for (Iterator<ImageModel> iterator = arrayList.iterator(); iterator.hasNext(); ) {
            ImageModel value = iterator.next();
            if (!value.isChoose()) {
                iterator.remove();
            }
        }
        return arrayList;
    }

    private class ImagePagerAdapter extends PagerAdapter {

        private List<ImageModel> list;
        private LayoutInflater inflater;

        public ImagePagerAdapter(List<ImageModel> imageLists) {
            this.list = imageLists;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((LazyViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {

            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            // Building a page updates the shared model, the counter and the checkbox; setChecked
            // may fire the listener, which only writes model's own flag back to it.
            model = list.get(position);
            display = position + 1;
            mTvCount.setText(display + "/" + count);
            if (model.isChoose()) {
                mCkCancle.setChecked(true);
            } else {
                mCkCancle.setChecked(false);
            }
            ImageLoaderUtil.getInstance().displayFromSDCard(model.getUrl(), imageView);
            ((LazyViewPager) view).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * No paging state is saved or restored when the activity is recreated.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    private class SendImageOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Unticked items are removed from a copy, so the list the pager adapter holds stays intact.
            List<ImageModel> chosen = removeImage(new ArrayList<>(imageLists));
            // With nothing chosen, a toast is shown and the activity stays open.
            if (!chosen.isEmpty()) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The chosen list goes back under the same "imageLists" key the input used.
                bundle.putSerializable("imageLists", (Serializable) chosen);
                intent.putExtras(bundle);
                setResult(IAMGE_RESULT_CODE, intent);
                finish();
            } else {
                Toast.makeText(ImagePagerActivity.this, "请选择图片", Toast.LENGTH_LONG).show();
            }
        }
    }
}
