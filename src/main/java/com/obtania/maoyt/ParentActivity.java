/*
 * Abstract base activity. onCreate registers the activity in CustomApplication.sActivityStack,
 * wraps the subclass layout named by layoutid in a RelativeLayout, and sets up the shared ACache
 * once per process. Every subclass except WelcomeActivity reports pause and resume to
 * MobclickAgent. A photo flow runs pictrueSelect, then pictrueCrop, then
 * doSelectPictrueSuccessResult; the steps pass data through the static imageUri and the instance
 * fields imageViewId and cropUri. Static helpers build a loading dialog that the back key cannot
 * close and write a bitmap into a gallery folder, and two helpers show short toasts.
 */
package com.obtania.maoyt;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obtania.maoyt.detailcontent.IpdialActivity;
import com.obtania.maoyt.detailcontent.SetVoipPhoneActivity;
import com.obtania.maoyt.detailcontent.VoipActiveActivity;
import com.obtania.maoyt.ui.CustomeMovebutton;
import com.obtania.maoyt.util.ACache;
import com.obtania.maoyt.util.ImageUtil;
import com.obtania.maoyt.util.LogUtil;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StatusBarUtils;
import com.obtania.maoyt.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public abstract class ParentActivity extends AppCompatActivity {
    /**
     * Layout resource inflated by onCreate. A subclass must assign it before it calls
     * super.onCreate, because the inflation happens straight away.
     */
    public int layoutid;
    /**
     * Computed from the runtime class of each instance, so a subclass logs under its own simple
     * name, e.g. a LoginActivity instance gets "LoginActivity".
     */
    public final String TAG = getClass().getSimpleName();
    // 数据缓存
    public static ACache cache;
    // 用户token
    public static String USERTOKEN = "USERTOKEN";
    // 拍摄照片 URI
    public static Uri imageUri;
    // 照片sd卡存储路径
    public Uri cropUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + "temp.png"));

    public static final int CROP = 0x09;

    // 结束 ACTION
    public static String ACTION_FINISH = "BROADCASTFINISH";
    /**
     * Set by pictrueSelect and reused by pictrueCrop as its request code, so the crop result
     * returns with the same id that was passed to pictrueSelect. It keeps its last value if
     * pictrueCrop runs without pictrueSelect, and it is 0 on a new instance.
     */
    public int imageViewId;
    /**
     * Root container created in onCreate. The subclass layout fills it, and views added later,
     * such as the floating button, sit on top of it.
     */
    private RelativeLayout layout;
    /**
     * The floating button now attached to layout, or null. It is kept so that the previous button
     * can be removed before a new one is added.
     */
    private CustomeMovebutton iv;

    // 加载通用Dialog
    public static Dialog createLoadingDialog(Context context, String msg) {
        // The spinner animation starts before the dialog is shown. The dialog_view layout fills
        // the dialog window. Callers must call show() and dismiss() themselves, since the back key
        // cannot cancel this dialog.
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);// 加载动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);// 设置加载信息
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        return loadingDialog;
    }

    /**
     * Writes the bitmap returned by ImageUtil.comp as a JPEG at quality 100 to
     * Maoyt/MaoytPhoto-<millis>.jpg under external storage. It then registers the file with
     * MediaStore and broadcasts a media scan. The method returns the derived content URI string,
     * or "" when insertImage throws FileNotFoundException.
     */
    public static String saveImageToGallery(Context context, Bitmap bmp) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "Maoyt");
        // mkdir creates only this one folder, and its boolean result is ignored, so the external
        // storage root must already exist.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = "MaoytPhoto-" + System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        String newUrl = "";
        try {
            // An IOException from opening, compressing, flushing or closing is caught and only
            // logged, and the method carries on to the MediaStore step.
            FileOutputStream fos = new FileOutputStream(file);
            ImageUtil.comp(bmp).compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            LogUtil.i("ParentAcitivty", e.getMessage());
        }
        try {
            newUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
            // The row just inserted is deleted again at once. The value returned is that URI with
            // its id increased by one, e.g. ".../media/1234" gives ".../media/1235".
            context.getContentResolver().delete(Uri.parse(newUrl), null, null);
            newUrl = newUrl.substring(0, newUrl.lastIndexOf('/') + 1) + (ContentUris.parseId(Uri.parse(newUrl)) + 1);
        } catch (FileNotFoundException e) {
            LogUtil.i("ParentAcitivty", e.getMessage());
        }
        // The scan broadcast is sent on every path, including after a failed write or a failed
        // insert.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getPath()))));
        return newUrl;
    }

    /**
     * Fresco is initialized with the application context on every onCreate. This happens before
     * the layout is inflated, because any SimpleDraweeView in that layout needs Fresco ready when
     * it is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Fresco.initialize(getApplicationContext());
        // Added before super.onCreate. It is removed in finish() and again in onDestroy().
        CustomApplication.sActivityStack.add(this);
        super.onCreate(savedInstanceState);
        StatusBarUtils.StatusBarLightMode(this);
        // The layout is inflated with a null parent, so any root layout params in the XML are
        // dropped and the MATCH_PARENT params below take their place.
        View viewById = this.getLayoutInflater().inflate(layoutid, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout = new RelativeLayout(this);
        layout.addView(viewById, layoutParams);

        // The wrapper becomes the content view, not the subclass layout. findViewById still
        // reaches the subclass views through it.
        this.setContentView(layout);
        // cache is static, so the first activity created in the process sets it and every later
        // one reuses the same instance.
        if (null == cache) {
            cache = ACache.get(getApplicationContext());
        }
    }

    private void setVoipView() {
        if (!getClass().getSimpleName().equalsIgnoreCase("IpdialActivity") && !getClass().getSimpleName().equalsIgnoreCase("ChangePhoneActivity") && !getClass().getSimpleName().equalsIgnoreCase("VoipActiveActivity") && !getClass().getSimpleName().equalsIgnoreCase("DialstateActivity") && !getClass().getSimpleName().equalsIgnoreCase("VoipBoolActivity") && !getClass().getSimpleName().equalsIgnoreCase("LoginActivity") && !getClass().getSimpleName().equalsIgnoreCase("WelcomeActivity") && !getClass().getSimpleName().equalsIgnoreCase("DialogActivity") && !getClass().getSimpleName().equalsIgnoreCase("SetVoipPhoneActivity") && !getClass().getSimpleName().equalsIgnoreCase("CountryActivity")) {
            if (iv != null)
                layout.removeView(iv);
            iv = new CustomeMovebutton(this);
            iv.setOnSpeakListener(() -> {
                String stringValue = SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone);
                MobclickAgent.onEvent(this, "button_click", stringValue);
                if ("0".equals(stringValue)) {
                    startActivity(new Intent(this, SetVoipPhoneActivity.class).putExtra("phone", "未设置").putExtra("voip", true));
                } else if ("1".equals(stringValue)) {
                    startActivity(new Intent(this, VoipActiveActivity.class));
                } else if ("2".equals(stringValue)) {
                    startActivity(new Intent(this, IpdialActivity.class));
                }
            });
            iv.setOnClickListener(v -> {
            });
            iv.setImageResource(R.drawable.if_phone);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (CustomApplication.XUANFU_Y >= 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.leftMargin = (int) CustomApplication.XUANFU_X;
                layoutParams.topMargin = (int) CustomApplication.XUANFU_Y;
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.rightMargin = 40;
                layoutParams.bottomMargin = 100;
            }
            layout.addView(iv, layoutParams);
        }
    }

    /**
     * WelcomeActivity is left out here and in onResume with the same test, so its MobclickAgent
     * calls stay paired: it makes none at all.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!(this instanceof WelcomeActivity)) {
            MobclickAgent.onPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!(this instanceof WelcomeActivity)) {
            MobclickAgent.onResume(this);
        }
    }

    /**
     * Looks for a running process whose name equals the package name exactly and whose importance
     * is IMPORTANCE_FOREGROUND. A null process list or no match gives false, and a process named
     * with a ":" suffix never matches.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CustomApplication.sActivityStack.remove(this);
    }

    @Override
    public void finish() {
        super.finish();
        CustomApplication.sActivityStack.remove(this);
    }

    /**
     * @Description 选择照片并调用拍照完成返回数据
     */
    public final void pictrueSelect(int id) {
        // Inserts an empty MediaStore image row and hands its content URI to the camera as the
        // output, so the photo is written into that row. The URI is kept in the static imageUri
        // for pictrueCrop and doSelectPictrueSuccessResult, and the camera result comes back with
        // request code 0x10 (16).
        imageViewId = id;
        ContentValues values = new ContentValues();
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // 设置系统相机拍摄照片完成后图片文件的存放地址
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 0x10);
    }

    /**
     * @param intent
     * @Description 选择照片并调用系统裁剪完成返回数据
     */
    public final void pictrueCrop(Intent intent) {
        // A null intent crops the camera photo at imageUri, and a non-null intent crops its data
        // URI. The crop activity is asked for a square 120x120 PNG. With return-data false it
        // writes the PNG to cropUri, a file named with this instance's creation time in
        // milliseconds plus "temp.png" in the external storage root. It replies with request code
        // imageViewId.
        Intent CropIntent = new Intent("com.android.camera.action.CROP");
        if (intent != null) {
            CropIntent.setDataAndType(intent.getData(), "image/*");
        } else {
            CropIntent.setDataAndType(imageUri, "image/*");
        }
        CropIntent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        CropIntent.putExtra("aspectX", 1);
        CropIntent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        CropIntent.putExtra("outputX", 120);
        CropIntent.putExtra("outputY", 120);
        CropIntent.putExtra("scale", true);
        CropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        CropIntent.putExtra("return-data", false);
        CropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG);
        CropIntent.putExtra("noFaceDetection", true);
        startActivityForResult(CropIntent, imageViewId);
    }

    /**
     * @param id
     * @Description 照片裁剪完成成功状态处理
     */
    public final void doSelectPictrueSuccessResult(int id) {
        // Loads the image at imageUri into the view with the given id, which must be a
        // SimpleDraweeView in this activity or the cast fails. The decode is resized toward
        // 350x250. The old controller is passed in so Fresco can reuse it, and the hierarchy shows
        // a progress bar, with no fade and FIT_CENTER scaling.
        SimpleDraweeView img = (SimpleDraweeView) findViewById(id);
        Uri uri = imageUri;// 原图数据资源
        BasePostprocessor redMeshPostprocessor = new BasePostprocessor() {
            @Override
            public String getName() {
                return "redMeshPostprocessor";
            }

            @Override
            public void process(Bitmap bitmap) {
                ImageUtil.comp(bitmap);
            }
        };
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(350, 250))// 缩放
                .setPostprocessor(redMeshPostprocessor)// 后处理
                .setProgressiveRenderingEnabled(true)
                .build();
        PipelineDraweeController controller = (PipelineDraweeController)
                Fresco.newDraweeControllerBuilder()
                        .setOldController(img.getController())
                        .setImageRequest(imageRequest)
                        .build();
        GenericDraweeHierarchy hierarchy =
                new GenericDraweeHierarchyBuilder(getResources())
                        .setFadeDuration(0)// 淡入淡出动画持续时间(ms)
                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                        .setProgressBarImage(new ProgressBarDrawable())//进度

                        .build();
        img.setHierarchy(hierarchy);
        img.setController(controller);
    }

    /**
     * 描述：吐丝方法
     */
    public void showToast(String text) {
        // Shows a short toast at the default position.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 描述：吐丝方法
     */
    public void showToastCenter(String text) {
        // Does the same as showToast, but centred with zero x and y offsets.
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
