/*
 * Runs the form screen that creates a live broadcast, or adjusts one when an "adjustPush"
 * CreateLiveBean is passed in. Every input is gathered into the single createLiveBean: name, start
 * time, the products returned by ChooseProductActivity and the two images picked through
 * PickPhotoActivity. Picked images come back by EventBus as a SelectEvent and are checked against
 * size and aspect-ratio limits. On confirm the bean is validated, any local images are uploaded
 * one after another with combined progress, and then the create or adjust call runs and its result
 * is passed back through setResult.
 */
package com.bradanex.livepush;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bradanex.livepush.base.BaseActivity;
import com.bradanex.livepush.bean.CreateLiveBean;
import com.bradanex.livepush.bean.LiveBean;
import com.bradanex.livepush.bean.ProductBean;
import com.bradanex.livepush.net.APIUtils;
import com.bradanex.livepush.net.NetCallback;
import com.bradanex.livepush.net.NetProgressCallback;
import com.obtania.maoyt.R;
import com.obtania.maoyt.detailcontent.PickPhotoActivity;
import com.obtania.maoyt.echat.widget.CustomDatePicker;
import com.obtania.maoyt.util.PermissionUtil;
import com.obtania.maoyt.util.StringUtil;
import com.brivazo.tt.imservice.event.SelectEvent;
import com.brivazo.tt.ui.adapter.album.AlbumHelper;
import com.brivazo.tt.ui.adapter.album.ImageBucket;
import com.brivazo.tt.ui.adapter.album.ImageItem;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CreateLiveActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult uses to route the product chooser's result and the image
     * picker's result.
     */
    private static final int REQUEST_CODE_CHOOSE_PRODUCT = 100;
    private static final int REQUEST_CODE_CHOOSE_IMAGE = 101;

    /**
     * Set only when an adjustPush bean arrives. It switches the title, dialog and success texts,
     * the API called in doCreate and the result extra returned.
     */
    private boolean isAdjust = false;
    private EditText inputName;
    private TextView chooseStartTime;
    private TextView tipChooseProduct;
    private ImageView previewImage1, previewImage2;
    private CustomDatePicker timePickerView;
    private SimpleDateFormat sdf;
    /**
     * Null until products are chosen or prefilled in adjust mode. It is a HashSet, so the order of
     * productIdList built from it at confirm follows set iteration order, not selection order.
     */
    private Set<ProductBean> chooseProductList;
    private Dialog tipFileSizeExceedDialog;

    /**
     * Picked image slot, 1 for image1 and 2 for image2. It is stored before the permission check
     * so onRequestPermissionsResult and onEventMainThread know which slot to fill.
     */
    private int chooseImageIndex = 0;

    /**
     * Queried on the first image tap. A null result is queried again on the next tap; a non-null
     * list, even an empty one, is kept.
     */
    private List<ImageBucket> albumList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate; init() then looks up views by id in this layout, so the
        // layout must contain each of them.
        layoutid = R.layout.layout_activity_create_live;
        super.onCreate(savedInstanceState);
        init();

        // A missing extra gives -1, so creating or adjusting needs a positive cid or the screen
        // closes at once.
        long cid = getIntent().getLongExtra("cid", -1);
        if (cid <= 0) {
            toast("cid 为空");
            finish();
            return;
        }
        createLiveBean.cid = cid;

        // Anything other than a CreateLiveBean, including no extra, leaves the screen in create
        // mode.
        Serializable adjustPush = getIntent().getSerializableExtra("adjustPush");
        if (adjustPush instanceof CreateLiveBean) {

            this.isAdjust = true;
            TextView titleBar = findViewById(R.id.title);
            titleBar.setText("调整直播信息");
            CreateLiveBean alBean = (CreateLiveBean) adjustPush;
            createLiveBean.id = alBean.id;
            createLiveBean.cid = alBean.cid;
            createLiveBean.image1 = alBean.image1;
            createLiveBean.image2 = alBean.image2;
            createLiveBean.name = alBean.name;
            createLiveBean.startTime = alBean.startTime;

            // The bean's own list objects are cleared and refilled rather than replaced, so the
            // final bean keeps its lists.
            createLiveBean.productIdList.clear();
            createLiveBean.productIdList.addAll(alBean.productIdList);
            createLiveBean.productDetails.clear();
            createLiveBean.productDetails.addAll(alBean.productDetails);

            if (chooseProductList == null) {
                chooseProductList = new HashSet<>();
            }
            chooseProductList.clear();
            // Ids and details are paired by position and the loop stops at the shorter list; with
            // 3 ids and 2 details, 2 products are built, while the label below counts the 3 ids.
            for (int index = 0; index < alBean.productIdList.size() && index < alBean.productDetails.size(); index++) {
                ProductBean productBean = new ProductBean();
                productBean.id = alBean.productIdList.get(index);
                productBean.tag = alBean.productDetails.get(index);
                chooseProductList.add(productBean);
            }

            // Stored images are remote URLs, so uploadImage skips re-uploading them because they
            // start with "http".
            previewImage1.setVisibility(View.VISIBLE);
            loadImage(previewImage1, alBean.image1);
            previewImage2.setVisibility(View.VISIBLE);
            loadImage(previewImage2, alBean.image2);
            inputName.setText(alBean.name);
            chooseStartTime.setText(alBean.getTimeShortStr());
            tipChooseProduct.setText("已选择" + alBean.productIdList.size() + "个产品");
        }

        // Registration lets picked images reach onEventMainThread; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus, closes any open loading view, picker or dialog, and drops
        // references held by the screen.
        EventBus.getDefault().unregister(this);
        dismissLoading();
        clearProductList();
        if (timePickerView != null) {
            timePickerView.dismiss();
        }
        timePickerView = null;
        sdf = null;
        if (tipFileSizeExceedDialog != null) {
            tipFileSizeExceedDialog.dismiss();
        }
        tipFileSizeExceedDialog = null;
        super.onDestroy();
    }

    private void init() {

        CreateLiveActivity.Listener listener = new CreateLiveActivity.Listener();
        findViewById(R.id.back).setOnClickListener(listener);
        findViewById(R.id.confirm_create).setOnClickListener(listener);
        findViewById(R.id.choose_image_1).setOnClickListener(listener);
        findViewById(R.id.choose_image_2).setOnClickListener(listener);

        inputName = findViewById(R.id.input_live_name);
        chooseStartTime = findViewById(R.id.live_start_time);
        chooseStartTime.setOnClickListener(listener);
        tipChooseProduct = findViewById(R.id.tip_choose_count);
        tipChooseProduct.setOnClickListener(listener);

        // One provider serves both previews and clips each to its current width and height with 5
        // dp rounded corners.
        ViewOutlineProvider round = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp2px(5));
            }
        };
        previewImage1 = findViewById(R.id.image_preview_1);
        previewImage1.setOutlineProvider(round);
        previewImage1.setClipToOutline(true);
        previewImage2 = findViewById(R.id.image_preview_2);
        previewImage2.setOutlineProvider(round);
        previewImage2.setClipToOutline(true);
    }

    /**
     * Routes clicks by view id to the matching form action; unknown ids do nothing.
     */
    private class Listener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back:
                    onExit();
                    break;

                case R.id.choose_image_1:
                    onChooseImage(1);
                    break;

                case R.id.choose_image_2:
                    onChooseImage(2);
                    break;

                case R.id.confirm_create:
                    onConfirmCreate();
                    break;

                case R.id.tip_choose_count:
                    onChooseProduct();
                    break;

                case R.id.live_start_time:
                    onChooseStartTime();
                    break;

                default:

                    break;
            }
        }
    }

    private void doExit() {
        finish();
    }

    /**
     * Only the positive button finishes the screen; the negative button just closes the dialog and
     * keeps the form as it is.
     */
    private void onExit() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(com.bradanex.vpush.R.string.tip).setMessage(isAdjust ? "确定取消调整直播吗?" : "确定取消创建直播吗?").setPositiveButton(com.bradanex.vpush.R.string.confirm, (dialog1, which) -> {
            doExit();
        }).setNegativeButton(com.bradanex.vpush.R.string.cancel, (dialog12, which) -> {

        }).create();
        dialog.show();
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The back key goes through the same confirmation instead of finishing straight away.
        onExit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1000 is the code toPermission requests with. One denied entry stops with a toast; when
        // all are granted, onChooseImage runs again with the saved slot, checks permissions again
        // and opens the picker.
        if (1000 == requestCode) {
            for (int result : grantResults) {
                if (PackageManager.PERMISSION_DENIED == result) {
                    toast(getResources().getString(R.string.permission_denied));
                    return;
                }
            }
            // 权限申请全部成功后继续进行
            onChooseImage(chooseImageIndex);
        }
    }
    /**
     * Returns true when a permission request was started and the caller must stop. On API 23 to 32
     * it needs storage read and write; on API 33 and up, media images and audio. Below 23, or when
     * all are granted, it returns false.
     */
    private boolean toPermission() {

        // ANDROID_SDK_VERSION >=23 动态权限处理
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        String[] audioPermission = {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if(ContextCompat.checkSelfPermission(CreateLiveActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    ||ActivityCompat.checkSelfPermission(CreateLiveActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                PermissionUtil.requestPermissions(CreateLiveActivity.this, 1000, permissions);
                return true;
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(ActivityCompat.checkSelfPermission(CreateLiveActivity.this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED
                    ||ActivityCompat.checkSelfPermission(CreateLiveActivity.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.requestPermissions(CreateLiveActivity.this, 1000, audioPermission);
                return true;
            }
        }
        return false;
    }
    /** 选择图片 */
    private void onChooseImage(int index) {
         // Saved first because a permission request makes the picker resume later, from
         // onRequestPermissionsResult, with this value.
         chooseImageIndex = index;
        // Picking goes on in onRequestPermissionsResult once the asked permissions are granted.
        if (toPermission()) return;

        if (albumList == null) {
            albumList = AlbumHelper.getHelper(this).getImagesBucketList(false);
        }
        if (null != albumList && albumList.size() > 0) {
            // The picker allows one selection; the picked image is not read in onActivityResult
            // but arrives as a SelectEvent.
            Intent intent = new Intent(this, PickPhotoActivity.class);
            intent.putExtra("chat_session_key", "fromLivePush");
            intent.putExtra("btnName", "确定");
            intent.putExtra("maxSelectCount", 1);
            startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE);
        } else {
            toast("图片库打开失败，请稍后再试");
        }
    }

    /** 选择开始时间 */
    private void onChooseStartTime() {

        // Created once and shared with the picker callback below; the pattern keeps minutes, so
        // seconds are lost when formatting.
        if (sdf == null) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        }

        // Any earlier picker is dismissed so only one is on screen.
        if (timePickerView != null) {
            timePickerView.dismiss();
            timePickerView = null;
        }

        // The offset is in seconds and moves the range to server time. With an offset of 30 and a
        // local time of 12:00:00, the range starts at 12:00:30, shown as "12:00", and ends five
        // days later.
        long timeOffset = APIUtils.getTimeOffset();
        Calendar beginC = Calendar.getInstance();
        beginC.add(Calendar.SECOND, (int) timeOffset);
        Calendar endC = Calendar.getInstance();
        endC.add(Calendar.SECOND, (int) timeOffset);
        endC.add(Calendar.DATE, 5);

        String timeS = sdf.format(new Date(beginC.getTimeInMillis()));
        timePickerView = new CustomDatePicker(this, candidateTime -> {
            try {
                Date choose = sdf.parse(candidateTime);
                Date nowTime = new Date();
                nowTime.setTime(nowTime.getTime() + timeOffset * 1000);
                // A choice more than one minute before the adjusted now is clamped to now with a
                // toast. The minute of slack covers the lost seconds: at 12:00:40, picking "12:00"
                // gives 12:00:00, only 40 seconds earlier, so it is kept.
                if (choose.getTime() < nowTime.getTime() - 1 * 60 * 1000) {
                    choose.setTime(nowTime.getTime());
                    toast("不能选择已过去的时间");
                }
                // Start time is stored in milliseconds; the label reads it back through the bean's
                // formatter.
                createLiveBean.startTime = choose.getTime();
                chooseStartTime.setText(createLiveBean.getTimeShortStr());
            } catch (Exception e) {
                toast("时间选择错误，请稍后再试");
                e.printStackTrace();
            }
        }, timeS, sdf.format(new Date(endC.getTimeInMillis())));
        timePickerView.showSpecificTime(true);
        timePickerView.setIsLoop(false);
        timePickerView.show(timeS);
    }

    private void onChooseProduct() {
        // The current set is passed as "alreadyChoose" only when one exists; the cast works
        // because HashSet is Serializable.
        Intent intent = new Intent(this, ChooseProductActivity.class);
        if (chooseProductList != null) {
            intent.putExtra("alreadyChoose", (Serializable) chooseProductList);
        }
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_PRODUCT);
    }

    /**
     * The one bean that every step fills and that doCreate sends. The cid set in onCreate and the
     * image paths or URLs set by picking stay until the screen closes.
     */
    private final CreateLiveBean createLiveBean = new CreateLiveBean();

    private void onConfirmCreate() {
        // Product lists are rebuilt from the current set on each confirm, so repeated taps never
        // duplicate entries.
        createLiveBean.name = inputName.getText().toString().trim();
        createLiveBean.productIdList.clear();
        createLiveBean.productDetails.clear();
        if (chooseProductList != null && chooseProductList.size() > 0) {
            for (ProductBean x : chooseProductList) {
                createLiveBean.productIdList.add(x.id);
                createLiveBean.productDetails.add(x.tag);
            }
        }
        // checkValid returns null when the bean is valid, or otherwise a message for the user.
        String msg = createLiveBean.checkValid();
        if (msg != null) {
            toast(msg);
            return;
        }
        uploadImage();
    }

    /**
     * Upload progress in percent for image1 at index 0 and image2 at index 1, averaged for the
     * loading text.
     */
    private final float[] forProgress = new float[2];

    private void uploadImage() {

        // When both images are already remote URLs, nothing is uploaded and the request goes out
        // at once.
        if (createLiveBean.image1.startsWith("http") && createLiveBean.image2.startsWith("http")) {
            doCreate();
            return;
        }

        forProgress[0] = 0;
        forProgress[1] = 0;
        // An image that is already remote counts as 100 so the average tracks only the pending
        // upload: image1 remote and image2 at 40 shows (100 + 40) / 2 = 70%.
        if (createLiveBean.image1.startsWith("http")) {
            forProgress[0] = 100;
        }
        if (createLiveBean.image2.startsWith("http")) {
            forProgress[1] = 100;
        }

        showLoading();
        uploadImageIndex(0);
    }

    /**
     * Uploads run in sequence: slot 0, then slot 1, then doCreate, skipping any path that is
     * already a URL. A failure stops the chain, but an uploaded image1 URL stays in the bean, so a
     * later confirm uploads only image2.
     */
    private void uploadImageIndex(final int whichImage) {

        String imagePath = whichImage == 0 ? createLiveBean.image1 : createLiveBean.image2;
        if (imagePath.startsWith("http")) {
            if (whichImage == 0) {
                uploadImageIndex(1);
            } else {
                doCreate();
            }
            return;
        }
        // The token goes into the query string of the upload URL.
        String postUrl = StringUtil.BASE_URL + "liveimg&token=" + getToken();
        APIUtils.uploadFile(postUrl, imagePath, new NetProgressCallback() {

            @Override
            protected void onStartRequest() {
            }

            @Override
            protected void onProgressUpdate(long l, long l1, float progress) {
                forProgress[whichImage] = progress;
                float total = (forProgress[0] + forProgress[1]) / 2.0f;
                showProgressText((int) total);
            }

            @Override
            protected void onRequestResponse(String response) {

                // Responses that arrive after the screen is finishing or destroyed are dropped.
                if (!isRunning()) return;

                String url = APIUtils.extractImageUrl(response);
                // A value that is not an http URL is treated as failure; a non-null value is shown
                // as the error text, and null shows the generic message.
                if (url == null || url.length() <= 0 || !url.startsWith("http")) {
                    toast(url != null ? url : "图片上传失败，请稍后再试");
                    dismissLoading();
                    return;
                }

                if (whichImage == 0) {
                    createLiveBean.image1 = url;
                    uploadImageIndex(1);
                } else if (1 == whichImage) {
                    createLiveBean.image2 = url;
                    doCreate();
                }
            }

            @Override
            protected void onCancel() {

            }

            @Override
            protected void onRequestError(String e) {

                // As with responses, errors after the screen is gone are ignored; otherwise the
                // loading view closes and the error text is shown.
                if (!isRunning()) return;

                dismissLoading();
                toast(e);
            }

            @Override
            protected void onPost2UI(Runnable runnable) {
                // Upload callbacks are posted through the preview view so they run on the main
                // thread.
                previewImage1.post(runnable);
            }

            @Override
            protected void onFinallyRequest() {
            }
        });

    }

    private void showProgressText(int progress) {
        showLoading(progress + "%");
    }

    /**
     * Builds the callback shared by both create and adjust; onStart shows loading again for the
     * case where no upload ran.
     */
    private void doCreate() {

        NetCallback netCallback = new NetCallback() {

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onResponse(String response) {

                if (!isRunning()) return;

                dismissLoading();
                // checkOK returns null on success, or otherwise the message to show, and the
                // screen stays open.
                String msg = APIUtils.checkOK(response);
                if (msg != null) {
                    toast(msg);
                } else {

                    toast(isAdjust ? "调整成功" : "创建成功");
                    Intent r = new Intent();
                    // Create returns the converted server response; adjust builds a LiveBean from
                    // the sent bean, with image1 as image and image2 as cover.
                    if (!isAdjust) {
                        r.putExtra("createResult", APIUtils.convertCreateResult(response));
                    } else {
                        LiveBean liveBean = new LiveBean();
                        liveBean.id = createLiveBean.id;
                        liveBean.imageUrl = createLiveBean.image1;
                        liveBean.imageCoverUrl = createLiveBean.image2;
                        liveBean.name = createLiveBean.name;
                        liveBean.planTime = createLiveBean.getTimeStr();

                        liveBean.productIds.addAll(createLiveBean.productIdList);
                        liveBean.productDetails.addAll(createLiveBean.productDetails);

                        r.putExtra("adjustResult", liveBean);
                    }
                    setResult(RESULT_OK, r);
                    doExit();
                }
            }

            @Override
            public void onError(String error) {

                if (!isRunning()) return;

                dismissLoading();
                toast(error);
            }

            @Override
            public void onFinally() {
            }

            @Override
            public void post(Runnable runnable) {

                // After the screen is gone the runnable is not posted, so no callback runs.
                if (!isRunning()) return;

                previewImage1.post(runnable);
            }
        };
        if (isAdjust) {
            APIUtils.adjustLive(createLiveBean, netCallback);
        } else {
            APIUtils.createLivePush(createLiveBean, netCallback);
        }
    }

    /**
     * True only while the activity is neither finishing nor destroyed; async callbacks check it
     * before touching views.
     */
    private boolean isRunning() {
        return !isDestroyed() && !isFinishing();
    }

    private void clearProductList() {
        if (chooseProductList != null) {
            chooseProductList.clear();
        }
        chooseProductList = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers or results with no data are ignored and leave the form as it was.
        if (RESULT_OK != resultCode || data == null) {
            return;
        }
        switch (requestCode) {

            case REQUEST_CODE_CHOOSE_IMAGE:
                onChooseImageResult(data);
                break;

            case REQUEST_CODE_CHOOSE_PRODUCT:
                onChooseProductResult(data);
                break;

            default:

                break;
        }
    }

    private void onChooseProductResult(Intent data) {

        // The result must be a non-empty Set. An empty set still replaces the earlier choice, but
        // the label keeps its old count and a failure toast is shown.
        Serializable serializable = data.getSerializableExtra("chooseResult");
        if (serializable instanceof Set) {
            // The cast is unchecked; the elements are taken to be ProductBean without checking.
            chooseProductList = (Set<ProductBean>) serializable;
            if (chooseProductList.size() > 0) {
                tipChooseProduct.setText("已选择" + chooseProductList.size() + "个产品");
                return;
            }
        }
        toast("产品选择失败，请稍后再试");
    }

    /** 图片选择结果通过 SelectEvent 返回, 见 onEventMainThread */
    private void onChooseImageResult(Intent data) {
    }

    /**
     * EventBus delivers this on the main thread. Only the first picked item is used, and the slot
     * saved in chooseImageIndex decides which image it fills.
     */
    public void onEventMainThread(SelectEvent event) {
        if (event == null) {
            toast("图片选择失败，请稍后再试");
            return;
        }
        List<ImageItem> images = event.getList();
        if (null != images && images.size() > 0) {
            ImageItem item = images.get(0);
            String source = item.getImagePath();

            // Size is checked before the aspect ratio; a file that is too large shows a dialog
            // instead of a toast.
            if (!checkFileSize(source)) {
                tipFileSizeExceed();
                return;
            } else {
                // Slot 1 must be square and slot 2 must be 16:9, each within the tolerance in
                // checkRatio; on a mismatch the previous image stays.
                if (1 == chooseImageIndex) {
                    if (checkRatio(source, 1.0f / 1.0f)) {
                        createLiveBean.image1 = source;
                        previewImage1.setVisibility(View.VISIBLE);
                        loadImage(previewImage1, source);
                        return;
                    }
                    toast("请选择尺寸为 1:1 的图片");
                } else if (2 == chooseImageIndex) {
                    if (checkRatio(source, 16.0f / 9.0f)) {
                        createLiveBean.image2 = source;
                        previewImage2.setVisibility(View.VISIBLE);
                        loadImage(previewImage2, source);
                        return;
                    }
                    toast("请选择尺寸为 16:9 的图片");
                }
            }

        } else {
            toast("图片选择失败，请稍后再试");
        }
    }

    /**
     * The dismiss listener clears the field, so onDestroy only dismisses a dialog that is still
     * showing.
     */
    private void tipFileSizeExceed() {
        tipFileSizeExceedDialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("图片文件不能超过 5M").setPositiveButton("确定", (dialog, which) -> {

        }).setOnDismissListener(dialog -> tipFileSizeExceedDialog = null).create();
        tipFileSizeExceedDialog.show();
    }

    /**
     * Passes only files strictly under 5 MiB, that is 5,242,880 bytes. A missing file has length 0
     * and passes here, then fails in checkRatio.
     */
    private boolean checkFileSize(String source) {
        File file = new File(source);
        long length = file.length();
        long lenM = 1024 * 1024 * 5L;
        if (length < lenM) {
            return true;
        }
        return false;
    }

    /** 宽高比与期望值相差不超过 0.1 即视为合格 */
    private boolean checkRatio(String source, float ex) {
        // Decodes bounds only, so no pixels are loaded. A failed decode leaves a height of zero or
        // less and returns false.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(source, options);
        if (options.outHeight <= 0) {
            return false;
        }
        float acR = (float) options.outWidth / options.outHeight;
        Log.e("test", "-------image ratio: " + acR);
        // The tolerance is an absolute 0.1 on width divided by height: 1920 by 1080 gives 1.778
        // and passes for 16:9, 4:3 gives 1.333 and fails, and 1000 by 1080 gives 0.926 and passes
        // for 1:1.
        if (acR >= ex - 0.1f && acR <= ex + 0.1f) {
            return true;
        }

        return false;
    }
}
