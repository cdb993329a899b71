/*
 * Lets the user pick products from a list loaded from the network, filter it by category or by
 * name, and return the picked set to the caller. After onCreate, getAllProduct fetches the
 * products and categories, marks any products passed in through the "alreadyChoose" extra, fills
 * the adapter and refreshes the counters and button states through onAdapterChanged. Filtering
 * runs on a background thread over allProductList, and one shared FilterRunnable posts the result
 * back to the UI thread. While a filter runs, isFilterRunning blocks back navigation and list
 * clearing. Selections are kept in selectProductList across filters and are returned as the
 * "chooseResult" extra on confirm.
 */
package com.bradanex.livepush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradanex.livepush.base.BaseActivity;
import com.bradanex.livepush.base.BaseRecyclerAdapter;
import com.bradanex.livepush.base.RecyclerViewDivider;
import com.bradanex.livepush.base.ViewHolder;
import com.bradanex.livepush.bean.ProductBean;
import com.bradanex.livepush.bean.ProductCategoryBean;
import com.bradanex.livepush.net.APIUtils;
import com.bradanex.livepush.net.NetCallback;
import com.obtania.maoyt.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ChooseProductActivity extends BaseActivity {

    private final ArrayList<ProductCategoryBean> categoryBeanList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id is assigned before super.onCreate so it is already in place when the base
        // onCreate runs.
        layoutid = R.layout.layout_activity_choose_product;
        super.onCreate(savedInstanceState);
        init();
        // Posting the fetch through the view queues it behind the current message, so it starts
        // after init has wired up every view.
        chooseCategoryView.post(this::getAllProduct);
    }

    @Override
    protected void onDestroy() {
        if (categoryPopupList != null) {
            categoryPopupList.dismiss();
        }
        clearFilterRunnable();
        dismissLoading();
        // The lists are cleared only when no filter thread is running, because that thread
        // iterates allProductList and categoryBeanList.
        if (!isFilterRunning) clearList();
        super.onDestroy();
    }

    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    // Back is ignored while a filter is running, which matches onBackPressed.
                    if (!isFilterRunning) finish();
                    break;
                case R.id.choose_category:
                    onClickChooseCategory();
                    break;
                case R.id.search:
                    onClickSearch();
                    break;
                case R.id.choose_all:
                    onClickChooseAll();
                    break;
                case R.id.confirm_choose:
                    onClickConfirmChoose();
                    break;
            }
        }
    }

    private TextView chooseCategoryView, searchView, chooseAllView, confirmView;
    private TextView tipResultView;
    private TextView tipChooseCountView;
    private EditText inputProduceNameView;
    private TextView emptyView;
    private RecyclerView listView;
    private Adapter mAdapter;

    private boolean isSelectAll = false;

    private void init() {
        Listener listener = new Listener();
        findViewById(R.id.back).setOnClickListener(listener);

        chooseCategoryView = findViewById(R.id.choose_category);
        searchView = findViewById(R.id.search);
        chooseAllView = findViewById(R.id.choose_all);
        confirmView = findViewById(R.id.confirm_choose);

        chooseCategoryView.setOnClickListener(listener);
        searchView.setOnClickListener(listener);
        chooseAllView.setOnClickListener(listener);
        confirmView.setOnClickListener(listener);

        tipResultView = findViewById(R.id.tip_result);
        tipChooseCountView = findViewById(R.id.tip_choose_count);
        inputProduceNameView = findViewById(R.id.input_keyword);
        (emptyView = findViewById(R.id.empty_view)).setOnClickListener(v -> {
            // A tap refetches only when products or categories are missing, so an empty filter
            // result does not trigger a reload.
            if (allProductList.size() <= 0 || categoryBeanList.size() <= 0) {
                // 没有数据点击，重新获取
                getAllProduct();
            }
        });
        (listView = findViewById(R.id.product_list))
                .addItemDecoration(new RecyclerViewDivider(
                        RecyclerView.VERTICAL, 0xFFdddddd));
        listView.setLayoutManager(new LinearLayoutManager(
                this, RecyclerView.VERTICAL, false));

        mAdapter = new Adapter();
        listView.setAdapter(mAdapter);

        updateProductResult(0);
        updateChooseResult(0);
        updateEmptyView();
        setupCanChooseState(false);
    }

    private int currentCategoryIndex = 0;

    private final ArrayList<ProductBean> allProductList = new ArrayList<>();

    private void getAllProduct() {
        String tokenString = getToken();
        if (tokenString == null) {
            toast("Token is null");
            return;
        }
        APIUtils.getProductList(tokenString,
                new NetCallback() {

                    @Override
                    public void post(Runnable runnable) {
                        // Every callback is routed through the view's message queue on the UI
                        // thread and is dropped once the activity is finishing or destroyed.
                        if (isDestroyed() || isFinishing())
                            return;
                        chooseCategoryView.post(runnable);
                    }

                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onFinally() {
                        if (isDestroyed() || isFinishing())
                            return;
                        dismissLoading();
                    }

                    @Override
                    public void onError(String err) {
                        if (isDestroyed() || isFinishing())
                            return;
                        toast(err);
                    }

                    @Override
                    public void onResponse(String body) {
                        if (isDestroyed() || isFinishing())
                            return;

                        // A new response resets the category index to 0, because the category list
                        // is rebuilt below.
                        currentCategoryIndex = 0;

                        allProductList.clear();
                        categoryBeanList.clear();

                        // extract
                        String error = APIUtils.extractProductList(
                                allProductList, categoryBeanList, body);
                        // An extraction error is shown, but the code still goes on with whatever
                        // entries the lists now hold.
                        if (error != null) {
                            toast(error);
                        }

                        // Previous choices are marked on the beans before setData, so the
                        // adapter's recount of checked items already includes them.
                        initAlreadySelect();
                        mAdapter.setData(allProductList);
                        mAdapter.notifyDataSetChanged();

                        onAdapterChanged();
                    }
                });
    }

    private void onAdapterChanged() {
        updateEmptyView();
        // Choosing controls are enabled only when both products and categories exist. The name
        // search depends on this, because it indexes categoryBeanList.
        setupCanChooseState(allProductList.size() > 0
                && categoryBeanList.size() > 0);
        updateProductResult(mAdapter.getItemCount());
        updateSelectInfo();
    }

    private PopupWindow categoryPopupList;

    private void showCategoryList() {
        // The popup is built once, on the first click, from categoryBeanList as it stands at that
        // moment. Later clicks only show or hide it.
        if (null == categoryPopupList) {
            RecyclerView popupList = new RecyclerView(this);
            popupList.setElevation(3.0f);

            popupList.setLayoutManager(new LinearLayoutManager(
                    this, RecyclerView.VERTICAL, false));
            popupList.addItemDecoration(new RecyclerViewDivider(
                    RecyclerView.VERTICAL, 0xffdddddd));
            popupList.setBackgroundResource(R.drawable.drawable_bg_for_choose_btn);


            PopupListAdapter adapter = new PopupListAdapter();
            adapter.addData(categoryBeanList);
            popupList.setAdapter(adapter);

            // The popup takes the width of the category button, and its height wraps the list.
            categoryPopupList = new PopupWindow(popupList,
                    chooseCategoryView.getWidth(), RecyclerView.LayoutParams.WRAP_CONTENT);
            categoryPopupList.setFocusable(true);
            // Being focusable and touchable outside lets a tap outside close the popup. The
            // dismiss listener then clears the button's activated look.
            categoryPopupList.setOutsideTouchable(true);
            categoryPopupList.setOnDismissListener(() ->
                    chooseCategoryView.setActivated(false));
        }
        if (categoryPopupList.isShowing()) {
            categoryPopupList.dismiss();
        } else {
            categoryPopupList.showAsDropDown(chooseCategoryView);
            chooseCategoryView.setActivated(true);
        }
    }

    private void updateEmptyView() {
        // Visibility depends on the adapter's current items, while the message depends on whether
        // anything was loaded at all. The resource text covers no data, and the literal text
        // covers a filter that matched nothing.
        boolean isEmpty = mAdapter.getItemCount() <= 0;
        listView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

        if (allProductList.size() <= 0) {
            emptyView.setText(R.string.empty_product);
        } else {
            emptyView.setText("当前查找产品为空");
        }
    }

    // 设置是否可以点击选择
    private void setupCanChooseState(boolean canChoose) {
        chooseCategoryView.setEnabled(canChoose);
        searchView.setEnabled(canChoose);
        inputProduceNameView.setEnabled(canChoose);
        chooseAllView.setEnabled(canChoose);
        confirmView.setEnabled(canChoose);
        tipChooseCountView.setEnabled(canChoose);
    }


    /**
     * Only the digits are colored. For example, a count of 12 gives "12个结果", with the span
     * covering characters 0 to 2.
     */
    private void updateProductResult(int count) {
        String countString = String.valueOf(count);
        SpannableString spanString = new SpannableString(countString + "个结果");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFFff6622);
        spanString.setSpan(colorSpan, 0, countString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        tipResultView.setText(spanString);
    }

    private void updateChooseResult(int count) {
        tipChooseCountView.setText("已选择");
        tipChooseCountView.append(count + "");
        tipChooseCountView.append("个产品");
    }

    private void onClickChooseCategory() {
        showCategoryList();
    }

    private void onClickSearch() {
        String inputName = inputProduceNameView.getText().toString().trim();
        doSearch(inputName);
    }

    private void doSearch(String inputName) {
        // An empty name only triggers a toast and does not stop the search. With an empty keyword,
        // asyncFilter applies only the current category.
        if (null == inputName || inputName.length() <= 0) {
            toast("请输入产品名称");
            inputProduceNameView.setText("");
        }
        filterName(inputName);
    }

    private void onClickChooseAll() {
        // The toggle follows isSelectAll, which updateSelectInfo computes from the visible items.
        // Only the currently shown products are added or removed, so selections made under other
        // filters stay.
        boolean actualChange = isSelectAll;
        ArrayList<ProductBean> currentDatas = mAdapter.getData();
        if (!actualChange) {
            mAdapter.setSelectAll(true);
            selectProductList.addAll(currentDatas);
        } else {
            mAdapter.setSelectAll(false);
            selectProductList.removeAll(currentDatas);
        }
        mAdapter.notifyDataSetChanged();
        updateSelectInfo();
    }

    private void onClickConfirmChoose() {
        int selectCount = selectProductList.size();
        // At least one product and at most 100 may be confirmed. The set is returned as a HashSet,
        // which is Serializable.
        if (selectCount <= 0) {
            toast("您还没有选择任何产品");
            return;
        }
        if (selectCount > 100) {
            toast("最多只能选择100个产品");
            return;
        }
        Intent data = new Intent();
        data.putExtra("chooseResult", (Serializable) selectProductList);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void updateSelectAll() {
        chooseAllView.setText(isSelectAll ? "取消当前" : "全选当前");
    }

    /**
     * The index is stored so a later name search can filter within the same category.
     */
    private void onCategoryChanged(int index, ProductCategoryBean categoryBean) {
        currentCategoryIndex = index;
        chooseCategoryView.setText(categoryBean.name);
        filterCategory(categoryBean.id);
    }

    private class PopupListAdapter extends BaseRecyclerAdapter<ProductCategoryBean
            , ArrayList<ProductCategoryBean>> {

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.layout_list_item_category;
        }

        @Override
        protected void onItemClick(int position, ProductCategoryBean data, ViewHolder holder) {
            if (null != data) {
                onCategoryChanged(position, data);
            }
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, ProductCategoryBean data) {
            if (null != data) {
                holder.setText(R.id.category_name, data.name);
            }
        }

        @Override
        protected ArrayList<ProductCategoryBean> getList() {
            return new ArrayList<>();
        }
    }

    @Override
    public void onBackPressed() {
        if (isFilterRunning) return;
        super.onBackPressed();
    }

    private class Adapter extends BaseRecyclerAdapter<ProductBean, ArrayList<ProductBean>> {

        /**
         * Counts the checked beans among the adapter's current data. It is used to decide whether
         * everything visible is selected.
         */
        private int selectCount = 0;

        public int getSelectCount() {
            return selectCount;
        }

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.layout_list_item_produce;
        }

        @Override
        public void setData(ArrayList<ProductBean> datas) {
            // A new data set recounts the already checked beans, so the count reflects prior
            // choices rather than starting at zero.
            super.setData(datas);
            selectCount = 0;
            for (ProductBean bean : getData()) {
                if (bean.isChecked) selectCount++;
            }
        }

        public void setSelectAll(boolean checked) {
            if (checked) {
                // Checking all sets the count to the item count, and unchecking sets it to zero.
                // Each bean's flag is changed to match, but the view is not refreshed here, so the
                // caller must notify the adapter.
                selectCount = getItemCount();
                for (ProductBean bean : getData()) {
                    bean.isChecked = true;
                }
            } else {
                selectCount = 0;
                for (ProductBean bean : getData()) {
                    bean.isChecked = false;
                }
            }
        }

        @Override
        protected void onItemClick(int position, ProductBean data, ViewHolder holder) {
            if (null == data) return;
            // The bean's flag and the counter change together. The checkbox is updated in place
            // instead of rebinding the row.
            data.isChecked = !data.isChecked;
            if (data.isChecked) {
                selectCount++;
            } else {
                selectCount--;
            }
            CheckBox checkBox = (CheckBox) holder.getView(R.id.checked);
            checkBox.setChecked(data.isChecked);
            onChooseChanged(data, data.isChecked);
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, ProductBean data) {
            if (null == data) return;
            holder.setText(R.id.produce_name, data.name);
            CheckBox checkBox = (CheckBox) holder.getView(R.id.checked);
            // Checkbox state is always set from the bean, so a recycled row does not keep a
            // previous item's check mark.
            checkBox.setChecked(data.isChecked);

            ImageView imageView = holder.getImageView(R.id.image);
            loadImage(imageView, data.imageUrl);
        }

        @Override
        protected ArrayList<ProductBean> getList() {
            return new ArrayList<>();
        }
    }

    // 是否正在进行过滤操作
    private boolean isFilterRunning = false;

    // 更新产品列表
    private class FilterRunnable implements Runnable {

        ArrayList<ProductBean> result;

        @Override
        public void run() {
            // The flag is cleared before the finishing check, so back navigation is unblocked even
            // when the result is discarded.
            isFilterRunning = false;

            if (isDestroyed() || isFinishing()) return;
            dismissLoading();
            if (mAdapter == null) return;
            mAdapter.setData(result);
            // Dropping the reference stops a later clearFilterRunnable from calling clear() on the
            // list just handed to setData.
            result = null;
            mAdapter.notifyDataSetChanged();
            onAdapterChanged();
        }
    }

    private void filterCategory(long typeId) {
        if (categoryPopupList != null) {
            categoryPopupList.dismiss();
        }
        // The keyword is ignored here because isName is false. Every product whose categoryId
        // equals typeId is kept.
        asyncFilter(false, typeId, "");
    }

    private void filterName(String keyword) {
        // Passing -1 as the id is overridden in asyncFilter, which takes the category at
        // currentCategoryIndex instead.
        asyncFilter(true, -1L, keyword);
        hideImm();
    }

    private void hideImm() {
        Object service = getSystemService(Context.INPUT_METHOD_SERVICE);
        if (service == null || inputProduceNameView == null)
            return;
        if (service instanceof InputMethodManager) {
            ((InputMethodManager) service).hideSoftInputFromWindow(
                    inputProduceNameView.getWindowToken(), 0);
        }
    }

    /**
     * Filters in two passes on a worker thread. The first pass keeps the products of one category,
     * and the second pass, for name searches only, drops names that do not contain the keyword.
     */
    private void asyncFilter(final boolean isName, final long categoryId
            , final String keyword) {

        showLoading();
        // Set before the thread starts, so back and onDestroy see a filter in progress until
        // FilterRunnable runs.
        isFilterRunning = true;

        new Thread() {
            @Override
            public void run() {
                ArrayList<ProductBean> result = new ArrayList<>();

                if (mAdapter != null) {
                    long typeId = categoryId;
                    if (isName) {
                        typeId = categoryBeanList
                                .get(currentCategoryIndex).id;
                    }

                    for (ProductBean bean : allProductList) {
                        // A type id of -3 lets every product pass the category check.
                        if (bean.categoryId == typeId || -3 == typeId) {
                            result.add(bean);
                        }
                    }

                    if (isName && keyword != null && keyword.length() > 0) {
                        // The match is case-insensitive. For example, the keyword "Tea" becomes
                        // "tea", so "Green TEA" (lowercased to "green tea") is kept, while a null
                        // name is removed.
                        String keywordLower = keyword.toLowerCase();
                        for (Iterator<ProductBean> iterator
                             = result.iterator(); iterator.hasNext(); ) {
                            ProductBean bean = iterator.next();
                            if (bean == null || bean.name == null
                                    || !bean.name.toLowerCase()
                                    .contains(keywordLower))
                                iterator.remove();
                        }
                    }
                }
                // The result is always posted, even when empty, so FilterRunnable clears
                // isFilterRunning and dismisses the loading view.
                postFilterResultRunnable(result);
            }
        }.start();
    }

    private void postFilterResultRunnable(ArrayList<ProductBean> result) {
        // This runs on the worker thread. Any pending post is removed and its result cleared
        // before the single shared runnable is reused, so only the newest result is applied.
        clearFilterRunnable();
        if (chooseCategoryView == null)
            return;
        filterRunnable.result = result;
        chooseCategoryView.post(filterRunnable);
    }

    private void clearFilterRunnable() {
        if (chooseCategoryView != null) {
            // Removing pending callbacks first means the result cleared below is never applied by
            // an already queued run.
            chooseCategoryView.removeCallbacks(filterRunnable);
        }
        if (filterRunnable.result != null) {
            filterRunnable.result.clear();
            filterRunnable.result = null;
        }
    }

    private final FilterRunnable filterRunnable = new FilterRunnable();

    /**
     * Holds the picked beans across filters, and this set is what confirm returns. It can also
     * hold beans from the "alreadyChoose" extra rather than from the loaded list.
     */
    private final Set<ProductBean> selectProductList = new HashSet<>();

    private void initAlreadySelect() {
        Object alreadyChoose = getIntent()
                .getSerializableExtra("alreadyChoose");
        // Only a HashSet extra is used. Anything else leaves the selection as it was.
        if (alreadyChoose instanceof HashSet) {
            Set<ProductBean> selectedProducts =
                    (Set<ProductBean>) alreadyChoose;
            selectProductList.clear();
            // The selection is replaced by the incoming beans themselves, and matching loaded
            // products are found by id. For example, a loaded bean with id 7 is checked if the
            // extra holds a bean with id 7, and that selected bean takes the loaded bean's tag.
            // The inner loop stops at the first match.
            selectProductList.addAll(selectedProducts);
            for (ProductBean allProduct : allProductList) {
                for (ProductBean selected : selectedProducts) {
                    if (allProduct.id == selected.id) {
                        allProduct.isChecked = true;
                        selected.tag = allProduct.tag;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears all three collections the activity owns, which releases their contents when the
     * screen is destroyed.
     */
    private void clearList() {
        categoryBeanList.clear();
        allProductList.clear();
        selectProductList.clear();
    }

    /**
     * Keeps the set in step with a single row toggle, then refreshes the counter and the
     * select-all label.
     */
    private void onChooseChanged(ProductBean bean, boolean result) {
        if (result) {
            // 选中
            selectProductList.add(bean);
        } else {
            // 取消选择
            selectProductList.remove(bean);
        }
        updateSelectInfo();
    }

    private void updateSelectInfo() {
        // The text shows the total across all filters, but the select-all state looks only at the
        // visible items.
        updateChooseResult(selectProductList.size());
        int selectCount = mAdapter.getSelectCount();
        // All visible items count as selected only when at least one item exists and all are
        // checked. For example, 5 shown with 5 checked gives true, while 0 shown gives false.
        isSelectAll = (selectCount > 0
                && selectCount == mAdapter.getItemCount());
        updateSelectAll();
    }
}
