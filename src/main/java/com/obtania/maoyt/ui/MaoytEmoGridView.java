/*
 * Builds a paged emoji picker: a vertical layout holding a 480-pixel-high ViewPager whose pages
 * are seven-column GridViews of icon resource IDs from Emoparser, at 27 emojis per page. The
 * constructors work out the page count and create the indicator dots. Pages are built only when
 * setAdapter runs after a click listener has been set. Each page ends with a delete icon, and taps
 * report an index across all pages together with the page number.
 */
package com.obtania.maoyt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.obtania.maoyt.R;
import com.obtania.maoyt.help.Emoparser;
import com.brivazo.tt.ui.adapter.MaoytEmoGridViewAdapter;
import com.brivazo.tt.ui.adapter.ViewPageAdapter;
import com.brivazo.tt.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class MaoytEmoGridView extends LinearLayout {

    private Context _context;
    private ViewPager _viewPager;
    private LinearLayout _llDot;
    /**
     * Indicator dots indexed by page; the one dot left disabled marks the current page.
     */
    private ImageView[] dots;
    private List<GridView> list_Views;

    private int viewPager_size;// ViewPager的大小

    private int currentIndex;
    /**
     * Kept as a double so the page-count division stays fractional for Math.ceil; everywhere else
     * it is cast to int, giving 27.
     */
    private double pageItemCount = 3 * 9;// 默认每页表情正好等于显示数量

    private OnMaoytEmoGridViewItemClick onMaoytEmoGridViewItemClick;

    public MaoytEmoGridView(Context context) {
        super(context);
        this._context = context;
        initViewPage();
        initFootDots();
    }

    public MaoytEmoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._context = context;
        initViewPage();
        initFootDots();
    }

    // 初始化ViewPage控件和分页控件
    private void initViewPage() {
        setOrientation(LinearLayout.VERTICAL);
        _viewPager = new ViewPager(_context);
        _llDot = new LinearLayout(_context);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 480);
        params.gravity = Gravity.BOTTOM;
        _viewPager.setLayoutParams(params);
        _viewPager.setBackgroundColor(_context.getResources().getColor(R.color.white));

        LayoutParams parmas_layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        _llDot.setLayoutParams(parmas_layout);
        _llDot.setGravity(Gravity.CENTER);
        _llDot.setOrientation(HORIZONTAL);
        _llDot.setBackgroundColor(_context.getResources().getColor(R.color.white));

        // 圆点布局不加入视图
        addView(_viewPager);
    }

    /**
     * 根据表情数量以及GridView设置的行列数平分ViewPager
     */
    private void initFootDots() {
        // 界面底部的所有圆点,计算公式=ceil((double)资源ID长度/每页大小) ，使用ceil向上舍入一个数值
        viewPager_size = (int) Math.ceil(Emoparser.getInstance(_context).getMAOYT_EMO_RES_IDS().length / pageItemCount);
        // 最后一页剩余的表情数
        int lastPageRest = Emoparser.getInstance(_context).getMAOYT_EMO_RES_IDS().length % (int) pageItemCount;

        //多减一个占位符
        if (lastPageRest == 1) {
            // A page holding a single leftover emoji is dropped. For example, 28 IDs give
            // ceil(28/27.0) = 2 with a remainder of 1, so the count becomes 1 and the only page
            // covers indexes 0 to 26.
            viewPager_size = viewPager_size - 1;
        }
        // 添加底部滚动圆点
        if (viewPager_size > 0) {
            if (viewPager_size == 1) {// 只有1页时，不显示滚动小圆点了
                _llDot.setVisibility(View.GONE);
            } else {
                _llDot.setVisibility(View.VISIBLE);
                for (int i = 0; i < viewPager_size; i++) {
                    ImageView imageView = new ImageView(_context);
                    // 设置小圆点imageview的参数
                    imageView.setTag(i);// 给每个小圆点加个定位的tag

                    // 有圆点显示就添加padding边框
                    LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    layout.setMargins(5, CommonUtil.getElementSzie(_context) / 2, 5, CommonUtil.getElementSzie(_context) / 2);
                    imageView.setBackgroundResource(R.drawable.tt_default_emo_dots);
                    // Dots start disabled; the loop below enables them all and then disables only
                    // the current one.
                    imageView.setEnabled(false);

                    _llDot.addView(imageView, layout);
                }
            }
        }
        // Reads the dots just added back from _llDot by child position, so dots[i] stands for page
        // i.
        if (1 != viewPager_size) {// 只有1页时，不显示滚动小圆点了
            // 初始化小圆点的对象
            dots = new ImageView[viewPager_size];

            // 通过for循环获取小圆点的对象imageview
            for (int i = 0; i < viewPager_size; i++) {
                dots[i] = (ImageView) _llDot.getChildAt(i);
                dots[i].setEnabled(true);
                dots[i].setTag(i);
            }
            currentIndex = 0;// 没滑动时，设第一个小圆点为初始位置，界面刚显示时为此场景
            dots[currentIndex].setEnabled(false);

            _viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int position) {
                    // 设这个页面对应小圆点的下标
                    setCurDot(position);
                }
            });
        }
    }

    /**
     * 设置当前页面，以及小圆点与当前页面的关系
     */
    private void setCurDot(int positon) {
        // Out-of-range positions and reselecting the current page are ignored, so dots is only
        // indexed within 0 to viewPager_size - 1.
        if (positon < 0 || positon > viewPager_size - 1 || currentIndex == positon) {
            return;
        }
        // Swaps the two dots so exactly one, the new page's, stays disabled.
        dots[positon].setEnabled(false);
        dots[currentIndex].setEnabled(true);
        currentIndex = positon;
    }

    /**
     * 需要在设置监听后，调用Adapter
     */
    public void setAdapter() {
        // Each grid's click handler calls the listener directly, so no pages are built until one
        // is set.
        if (onMaoytEmoGridViewItemClick == null) {
            return;
        }
        int j;
        list_Views = new ArrayList<>();
        for (j = 0; j < viewPager_size; j++) {
            list_Views.add(getViewPagerItem(j));
        }
        _viewPager.setAdapter(new ViewPageAdapter(list_Views));
    }

    /**
     * 获得ViewPager的每一个Item填充的内容，返回数组的前面部分正好是这一页需要填充的表情
     * 数组长度大于1时，最后一个值是 R.mipmap.icon_del 即删除按钮
     *
     * @param page ViewPager当前页，从0开始
     * @return 这一页的图标资源ID
     */
    private int[] getGridViewData(int page) {
        // Page p covers IDs p*27 up to (p+1)*27, capped at the ID count. The array gets one slot
        // more than that range, and the extra last slot becomes the delete icon. A full page
        // therefore has 28 slots: 27 emojis plus delete. With 60 IDs, page 2 covers indexes 54 to
        // 59, giving six emojis in slots 0 to 5 and the delete icon in slot 6.
        int startPosition = page * (int) pageItemCount;
        int endPosition = (page + 1) * (int) pageItemCount;
        if (endPosition > Emoparser.getInstance(_context).getMAOYT_EMO_RES_IDS().length) {
            endPosition = Emoparser.getInstance(_context).getMAOYT_EMO_RES_IDS().length;
        }
        int[] icon_ids = new int[endPosition - startPosition + 1];
        int j = 0;
        for (int i = startPosition; i < endPosition; i++) {
            icon_ids[j] = Emoparser.getInstance(_context).getMAOYT_EMO_RES_IDS()[i];
            j += 1;
        }
        if (icon_ids.length > 1) {
            icon_ids[icon_ids.length - 1] = R.mipmap.icon_del;
        }
        return icon_ids;
    }

    /**
     * 获得每个ViewPager的对应的View
     *
     * @param page GridView的数据是根据此参数根据getGridViewData生成
     * @return contentView
     */
    private GridView getViewPagerItem(int page) {
        GridView contentView = new GridView(_context);
        LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, 400);
        contentView.setLayoutParams(gridParams);
        // Seven columns turn a full page's 28 slots into four rows.
        contentView.setNumColumns(7);
        contentView.setVerticalScrollBarEnabled(false);  // to disable the vertical scroll bar   隐藏垂直滚动条
        contentView.setHorizontalScrollBarEnabled(false);  // to disable the horizontal scroll bar  隐藏水平滚动条
        contentView.setPadding(8, 8, 8, 0);
        contentView.setVerticalSpacing((CommonUtil.getElementSzie(_context) / 2) + (CommonUtil.getElementSzie(_context) / 3));
        contentView.setVerticalSpacing(30);
        contentView.setBackgroundColor(0x00000000);
        contentView.setAdapter(new MaoytEmoGridViewAdapter(_context, getGridViewData(page)));
        // Converts the slot inside the page to an index across all pages: slot 3 on page 2 reports
        // 3 + 2*27 = 57. The delete slot on a full page p reports (p+1)*27, the same value as the
        // first emoji of page p+1.
        contentView.setOnItemClickListener((parent, view, position, id) -> onMaoytEmoGridViewItemClick.onItemClick(position + page * (int) pageItemCount, page));
        return contentView;
    }

    // define an interface
    public interface OnMaoytEmoGridViewItemClick {
        /**
         * position counts across all pages from zero; page is the zero-based page of the tapped
         * grid.
         */
        void onItemClick(int position, int page);
    }

    /**
     * Call this before setAdapter, which builds nothing while the listener is null.
     */
    public void setOnEmoGridViewItemClick(OnMaoytEmoGridViewItemClick onEmoGridViewItemClick) {
        this.onMaoytEmoGridViewItemClick = onEmoGridViewItemClick;
    }

}
