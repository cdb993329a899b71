/*
 * Shows a popup for picking one chat mark filter and, optionally, four yes/no extra marks. The
 * constructor inflates the layout, and initData wires every row and switch to toMark. toMark hands
 * the chosen Mark and the shared markMoreBean to the registered OnClickCallBack, then highlights
 * the chosen row through updateMark. Taps have no effect until a callback is set with
 * setOnClickCallBack. Callers can push stored state back in with updateMark and updateMarkMore.
 */
package com.obtania.maoyt.ui.echat;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obtania.maoyt.R;
import com.obtania.maoyt.mainpagefregment.FragmentChat.Mark;

import java.io.Serializable;

public class MarkPopWindow extends PopupWindow {
    private RelativeLayout all_rl, no_mark_rl;
    private OnClickCallBack clickCallBack;
    private View view, divider, markMoreRoot, allMarkView, highQualityMarkView, likeMarkView, withResponseMarkView, uselessMarkView, noMarkView;
    private MarkSwitchView canContactSwitch, goodProductSwitch, canAcceptSwitch, b2bBuyerSwitch;
    private Context context;
    /**
     * Created once per popup and passed by reference to every callback, so it keeps the last value
     * of all four switches. Its fields start at -1, meaning no choice on that switch yet.
     */
    private MarkMoreBean markMoreBean = new MarkMoreBean();


    public MarkPopWindow(Context context, int width, int height, boolean isShowMarkMore) {
        super();
        this.context = context;
        // When isShowMarkMore is true the caller's width is kept; otherwise the width argument is
        // ignored and the popup spans the full screen width in pixels.
        if (isShowMarkMore) {
            setWidth(width);
        } else {
            setWidth(context.getResources().getDisplayMetrics().widthPixels);
        }
        setHeight(height);
        setFocusable(true);
        setTouchable(true);
        // Being focusable and outside-touchable lets a tap outside the popup or a back press close
        // it.
        setOutsideTouchable(true);

        view = LayoutInflater.from(context).inflate(R.layout.layout_mark_popwindow, null);
        setContentView(view);
        // A non-null background is set so PopupWindow handles outside touches and dismisses
        // itself; the empty BitmapDrawable draws nothing.
        setBackgroundDrawable(new BitmapDrawable());
        initData(isShowMarkMore);
    }

    public MarkPopWindow(Context context) {
        this(context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    private void initData(boolean isShowMarkMore) {
        all_rl = view.findViewById(R.id.all_mark_rl);
        no_mark_rl = view.findViewById(R.id.no_mark_rl);
        RelativeLayout high_quality_mark_rl = view.findViewById(R.id.high_quality_mark_rl);
        RelativeLayout like_mark_rl = view.findViewById(R.id.like_mark_rl);
        RelativeLayout with_response_mark_rl = view.findViewById(R.id.with_response_mark_rl);
        RelativeLayout useless_mark_rl = view.findViewById(R.id.useless_mark_rl);

        //全部
        all_rl.setOnClickListener(v -> toMark(Mark.ALL));

        //无标记
        no_mark_rl.setOnClickListener(v -> toMark(Mark.NO_MARK));

        //优质客户
        high_quality_mark_rl.setOnClickListener(v -> toMark(Mark.HIGH_QUALITY));

        //有意购买
        like_mark_rl.setOnClickListener(v -> toMark(Mark.LIKE));

        //老客户（有过回复）
        with_response_mark_rl.setOnClickListener(v -> toMark(Mark.WITH_RESPONSE));

        //无效用户
        useless_mark_rl.setOnClickListener(v -> toMark(Mark.USELESS));

        divider = view.findViewById(R.id.divider);
        markMoreRoot = view.findViewById(R.id.mark_more_root);

        // These fields point at the same row views as the locals above; updateMark uses them to
        // move the activated highlight.
        allMarkView = view.findViewById(R.id.all_mark_rl);
        highQualityMarkView = view.findViewById(R.id.high_quality_mark_rl);
        likeMarkView = view.findViewById(R.id.like_mark_rl);
        withResponseMarkView = view.findViewById(R.id.with_response_mark_rl);
        uselessMarkView = view.findViewById(R.id.useless_mark_rl);
        noMarkView = view.findViewById(R.id.no_mark_rl);

        //可以联系我
        canContactSwitch = markMoreRoot.findViewById(R.id.mark_0);
        // MarkSwitchView overrides setOnClickListener, so this lambda runs only after a tap on its
        // on or off label has already changed the activation. getMarkValue therefore reads the new
        // 1 or 0.
        canContactSwitch.setOnClickListener(v -> {
            Mark canUseMark = Mark.CanContact;
            markMoreBean.canContact = canContactSwitch.getMarkValue();
            toMark(canUseMark);
        });

        //是好产品
        goodProductSwitch = markMoreRoot.findViewById(R.id.mark_1);
        goodProductSwitch.setOnClickListener(v -> {
            Mark goodProductMark = Mark.GoodProduct;
            markMoreBean.goodProduct = goodProductSwitch.getMarkValue();
            toMark(goodProductMark);
        });

        //愿意接受对接
        canAcceptSwitch = markMoreRoot.findViewById(R.id.mark_2);
        canAcceptSwitch.setOnClickListener(v -> {
            Mark canAcceptMark = Mark.CanAccept;
            markMoreBean.canAccept = canAcceptSwitch.getMarkValue();
            toMark(canAcceptMark);
        });

        //B2B买家
        b2bBuyerSwitch = markMoreRoot.findViewById(R.id.mark_3);
        b2bBuyerSwitch.setOnClickListener(v -> {
            Mark b2bBuyerSwitchMark = Mark.B2BBuyer;
            markMoreBean.b2bBuyer = b2bBuyerSwitch.getMarkValue();
            toMark(b2bBuyerSwitchMark);
        });

        // A true flag hides the divider and the four switches, leaving only the single-choice
        // rows; false leaves them as the layout declares.
        if (isShowMarkMore) {
            divider.setVisibility(View.GONE);
            markMoreRoot.setVisibility(View.GONE);
        }
    }

    /**
     * A hidden row can't be tapped, so Mark.ALL can then only be applied through updateMark.
     */
    public void setAllGone(boolean isGone) {
        if (isGone) {
            all_rl.setVisibility(View.GONE);
            return;
        }
        all_rl.setVisibility(View.VISIBLE);
    }

    public void setNoMarkGone(boolean isGone) {
        if (isGone) {
            no_mark_rl.setVisibility(View.GONE);
            return;
        }
        no_mark_rl.setVisibility(View.VISIBLE);
    }

    /**
     * Without a callback a tap does nothing at all, not even the highlight change. With one, the
     * callback runs first and then the row highlight is updated.
     */
    private void toMark(Mark mark) {
        if (clickCallBack != null) {
            clickCallBack.onClickMark(mark, markMoreBean);
            updateMark(mark);
        }
    }

    /**
     * Activates exactly one of the six single-choice rows and clears the others. CanContact,
     * GoodProduct, CanAccept and B2BBuyer fall to default and return, so tapping a switch leaves
     * the current row highlight unchanged.
     */
    public void updateMark(Mark mark) {
        View markView;
        switch (mark) {
            case ALL:
                markView = allMarkView;
                break;
            case HIGH_QUALITY:
                markView = highQualityMarkView;
                break;
            case LIKE:
                markView = likeMarkView;
                break;
            case WITH_RESPONSE:
                markView = withResponseMarkView;
                break;
            case USELESS:
                markView = uselessMarkView;
                break;
            case NO_MARK:
                markView = noMarkView;
                break;
            default:
                return;
        }
        // findViewById returns null for a row absent from the layout; returning here avoids
        // activating a null view.
        if (markView == null) {
            return;
        }
        allMarkView.setActivated(false);
        highQualityMarkView.setActivated(false);
        likeMarkView.setActivated(false);
        withResponseMarkView.setActivated(false);
        uselessMarkView.setActivated(false);
        noMarkView.setActivated(false);
        markView.setActivated(true);
    }

    /**
     * Copies the four values field by field into the popup's own bean instead of keeping the
     * argument, so the object given to callbacks stays the same. Each switch is set to match. A
     * null argument changes nothing, and a value such as -1 clears both labels of that switch.
     */
    public void updateMarkMore(MarkMoreBean markMoreBean) {
        if (null != markMoreBean) {
            this.markMoreBean.canContact = markMoreBean.canContact;
            this.markMoreBean.goodProduct = markMoreBean.goodProduct;
            this.markMoreBean.canAccept = markMoreBean.canAccept;
            this.markMoreBean.b2bBuyer = markMoreBean.b2bBuyer;
            this.canContactSwitch.setMarkValue(markMoreBean.canContact);
            this.goodProductSwitch.setMarkValue(markMoreBean.goodProduct);
            this.canAcceptSwitch.setMarkValue(markMoreBean.canAccept);
            this.b2bBuyerSwitch.setMarkValue(markMoreBean.b2bBuyer);
        }
    }

    public void setOnClickCallBack(OnClickCallBack clickCallBack) {
        this.clickCallBack = clickCallBack;
    }

    /**
     * Each field holds 1 for on, 0 for off or -1 for unset, as returned by
     * MarkSwitchView.getMarkValue. Being Serializable lets it be put into a Bundle or Intent as an
     * extra.
     */
    public static class MarkMoreBean implements Serializable {
        public int canContact = -1;
        public int goodProduct = -1;
        public int canAccept = -1;
        public int b2bBuyer = -1;
    }

    /**
     * Receives the tapped mark together with the shared bean holding the current switch values.
     */
    public interface OnClickCallBack {
        void onClickMark(Mark mark, MarkMoreBean markMoreBean);
    }

}
