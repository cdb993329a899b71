/*
 * Shows one picture for preview and lets the user save it to the gallery or upload it to the
 * picture server. onCreate reads the intent extras to choose a mode (PHOTOFLAG, LOCALPICTRUEFLAG
 * or MAOYTFLAG), keeps it in flag, shows the matching buttons, and loads the url extra into the
 * SimpleDraweeView through Fresco. The shared field bm holds the bitmap that save and upload use.
 * It is filled from a local url in onCreate or from the camera or crop result in onActivityResult,
 * and it is recycled in onDestroy. A successful upload may also save to the gallery, depending on
 * flag, and writes the image URI string as a true key into the private "pictrue" preferences file
 * to mark it as uploaded.
 */
package com.obtania.maoyt.pictruecenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.ImageUtil;
import com.obtania.maoyt.util.MultipartEntity;
import com.obtania.maoyt.util.MultipartRequest;
import com.obtania.maoyt.util.SimpleDialog;
import com.obtania.maoyt.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片预览页面
 */
public class PhotoAndPictureActivity extends ParentActivity {
    /**
     * preferences
     */
    private SharedPreferences preferences;

    /**
     * SharedPreferences 文件名
     */
    private final static String SHAREDPREFERENCES_NAME = "pictrue";
    /**
     * url
     */
    private String url;
    /**
     * bitmap
     */
    private Bitmap bm;
    /**
     * 标记
     */
    private String flag;
    /**
     * 接收bundle
     */
    private Bundle bundleobj;
    /**
     * 网络请求队列
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate(), so the value is already in place while the parent's
        // onCreate runs.
        layoutid = R.layout.activity_photo_and_picture;
        // The parent's onCreate runs before any findViewById call below.
        super.onCreate(savedInstanceState);
        // 用于存储，标示图片是否上传过
        preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
        // 网络请求队列
        queue = HelperVolley.getInstance().getRequestQueue();
        // 设置标题
        TextView title_center_tv = (TextView) this.findViewById(R.id.title_center_tv);
        title_center_tv.setText(getResources().getString(R.string.preview));
        // 返回按钮
        LinearLayout title_left_layout = (LinearLayout) this.findViewById(R.id.title_left_layout);
        // The back arrow always closes with RESULT_CANCELED, whatever was saved or uploaded.
        title_left_layout.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        // 底部按钮
        Button cancelbutton = (Button) this.findViewById(R.id.cancel);// 取消
        Button savebutton = (Button) this.findViewById(R.id.save);// 保存
        LinearLayout title_right_layout = (LinearLayout) findViewById(R.id.title_right_layout);
        // The preview button starts out visible; each mode branch below hides it again, so it
        // stays only when no mode extra is present.
        title_right_layout.setVisibility(View.VISIBLE);// 预览
        Button commit_bt = (Button) this.findViewById(R.id.commit_bt);
        commit_bt.setText(getResources().getString(R.string.show_detail));
        Button uploadbutton = (Button) this.findViewById(R.id.upload);// 上传
        SimpleDraweeView picturepreview = (SimpleDraweeView) this.findViewById(R.id.imagetest);
        Intentintentda_placeholder_never_used:
        {
        }
        // The mode extras below are checked in order and do not exclude each other: if several are
        // present, the last match wins for flag and for the visibility it sets. For example,
        // PHOTOFLAG plus MAOYTFLAG still launches the camera, but flag ends as "MAOYTFLAG".
        Intent intentda = getIntent();
        /*
         * 接收图片信息
         */
        if (intentda.getBundleExtra("PICTUREOBJ") != null) {
            // bundleobj stays null when the extra is absent, and it is then forwarded as null by
            // the preview button.
            bundleobj = intentda.getBundleExtra("PICTUREOBJ");
        }
        /**
         * 1.点击预览按钮，显示详细信息。
         */
        title_right_layout.setOnClickListener(v -> {
            // 页面跳转
            Intent intent = new Intent(PhotoAndPictureActivity.this, PictureDescActivity.class);
            // The same bundle is passed on under the same PICTUREOBJ key, which
            // PictureDescActivity reads.
            intent.putExtra("PICTUREOBJ", bundleobj);
            startActivity(intent);
            // "WEBFLAG" matches none of the three upload branches, so a later successful upload
            // only shows the success dialog and records nothing.
            flag = "WEBFLAG";
        });
        /**
         * 2.照相上传时，调用相机。
         */
        if (intentda.getStringExtra("PHOTOFLAG") != null && !"".equals(intentda.getStringExtra("PHOTOFLAG"))) {
            savebutton.setVisibility(View.VISIBLE);
            title_right_layout.setVisibility(View.GONE);
            // Camera mode shows save and upload but leaves cancel in its layout default.
            uploadbutton.setVisibility(View.VISIBLE);
            // 从拍照跳转
            pictrueSelect(16);
            flag = "PHOTOFLAG";
        }
        /**
         * 3.从本地上传
         */
        if (intentda.getStringExtra("LOCALPICTRUEFLAG") != null && !"".equals(intentda.getStringExtra("LOCALPICTRUEFLAG"))) {
            title_right_layout.setVisibility(View.GONE);
            savebutton.setVisibility(View.VISIBLE);
            uploadbutton.setVisibility(View.VISIBLE);
            // Local mode sets up the same buttons as camera mode but does not launch the camera;
            // bm comes only from the url extra below.
            flag = "LOCALPICTRUEFLAG";
        }
        /**
         * 预览
         */
        if (intentda.getStringExtra("MAOYTFLAG") != null && !"".equals(intentda.getStringExtra("MAOYTFLAG"))) {
            title_right_layout.setVisibility(View.GONE);
            // This mode shows cancel and upload instead of save. On upload success it records the
            // url rather than a saved gallery path.
            cancelbutton.setVisibility(View.VISIBLE);
            uploadbutton.setVisibility(View.VISIBLE);
            flag = "MAOYTFLAG";
        }
        /**
         * 图片加载
         */
        if (intentda.getStringExtra("url") != null && !"".equals(intentda.getStringExtra("url"))) {
            url = intentda.getStringExtra("url");
            if (!url.contains("HTTP") && !url.contains("http") && !url.contains("www.picture-site.example")) {
                try {
                    bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(url));
                } catch (IOException e) {
                    // If decoding fails, bm stays null and save and upload report no photo, but
                    // Fresco below still tries to show the uri.
                    e.printStackTrace();
                }
            }
            Uri uri = Uri.parse(url);
            /**
             * 后处理器，压缩图片
             */
            BasePostprocessor redMeshPostprocessor = new BasePostprocessor() {
                @Override
                public String getName() {
                    return "redMeshPostprocessor";
                }

                @Override
                public void process(Bitmap bitmap) {
                    // 压缩方式参见util包下的image工具类
                    ImageUtil.comp(bitmap);

                }
            };
            // The ResizeOptions ask Fresco to decode at about 280 by 200 pixels, so only the
            // on-screen preview is downscaled. bm, decoded separately above, keeps its own size.
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(280, 200))
                    .setPostprocessor(redMeshPostprocessor)
                    .setProgressiveRenderingEnabled(true)
                    .build();
            // The cast holds because Fresco's controller builder produces PipelineDraweeController
            // instances. Passing the old controller lets the view reuse it instead of always
            // creating a new one.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco
                    .newDraweeControllerBuilder()
                    .setOldController(picturepreview.getController())
                    .setImageRequest(request).build();
            // No fade and FIT_CENTER show the whole picture at once, and the progress bar drawable
            // shows while the request is loading.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(0)
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setProgressBarImage(new ProgressBarDrawable())
                    .build();
            picturepreview.setHierarchy(hierarchy);
            picturepreview.setController(controller);
        } else {
            // Without a url there is no image request, so the view shows only its hierarchy.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setTapToRetryEnabled(true)
                    .setOldController(picturepreview.getController())
                    .build();
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(0)
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setProgressBarImage(new ProgressBarDrawable())
                    .build();
            picturepreview.setHierarchy(hierarchy);
            picturepreview.setController(controller);
        }

        /*
         * 3.取消
         */
        cancelbutton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        /*
         * 4.保存
         */
        savebutton.setOnClickListener(v -> {
            // The save button is highlighted in the main line color and upload is grayed, to show
            // which action was last chosen.
            savebutton.setTextColor(getResources().getColor(R.color.mainlinecolor));
            uploadbutton.setTextColor(getResources().getColor(R.color.textgray));
            if (bm != null) {
                // bm is replaced by its compressed form, so a later upload or save starts from the
                // compressed bitmap, and each further save compresses it again.
                bm = ImageUtil.comp(bm);
                saveImageToGallery(PhotoAndPictureActivity.this, bm);
                // Only the cancel callback acts: closing this success dialog finishes the page
                // with RESULT_CANCELED.
                new SimpleDialog(PhotoAndPictureActivity.this, "保存成功", "保存至本地相册成功", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {

                    @Override
                    public void dialogsubmitclick() {

                    }

                    @Override
                    public void dialogignoreclick() {

                    }

                    @Override
                    public void dialogcancelclick() {
                        PhotoAndPictureActivity.this.setResult(RESULT_CANCELED);
                        PhotoAndPictureActivity.this.finish();
                    }

                    @Override
                    public void dialogcloseimageclick() {

                    }
                };
            } else {
                // All four callbacks are empty, so this dialog only informs and the page stays
                // open.
                new SimpleDialog(PhotoAndPictureActivity.this, "提示", "无照片，请重新拍照保存", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {

                    @Override
                    public void dialogsubmitclick() {

                    }

                    @Override
                    public void dialogignoreclick() {

                    }

                    @Override
                    public void dialogcancelclick() {

                    }

                    @Override
                    public void dialogcloseimageclick() {

                    }
                };
            }

        });
        /*
         * 5.上传
         */
        uploadbutton.setOnClickListener(v -> {
            // This mirrors the save button: upload is highlighted and save is grayed.
            uploadbutton.setTextColor(getResources().getColor(R.color.mainlinecolor));
            savebutton.setTextColor(getResources().getColor(R.color.textgray));
            if (bm != null) {
                final Dialog pd = createLoadingDialog(PhotoAndPictureActivity.this, "");
                // Touching outside hides the loading dialog, but the request keeps running and its
                // callbacks still fire.
                pd.setCanceledOnTouchOutside(true);
                pd.show();
                MultipartRequest mr = new MultipartRequest(
                        StringUtil.PICTURE_UPLOAD_URL,
                        response -> {
                            JSONObject resultJson;
                            try {
                                resultJson = new JSONObject(response);
                                // A response without "result" leaves the loading dialog open and
                                // shows nothing.
                                if (resultJson.has("result")) {
                                    // The loading dialog is dismissed only when the response has a
                                    // "result" key, and not while the activity is finishing.
                                    if (pd != null && !PhotoAndPictureActivity.this.isFinishing()) {
                                        pd.dismiss();
                                    }
                                    // A result of 0 counts as success; any other integer falls
                                    // through to the error dialog with the server's message.
                                    if (resultJson.getInt("result") == 0) {
                                        if ("LOCALPICTRUEFLAG".equals(flag)) {
                                            // Local mode compresses bm before writing it to the
                                            // gallery, and the field keeps the compressed bitmap.
                                            bm = ImageUtil.comp(bm);
                                            String path = saveImageToGallery(PhotoAndPictureActivity.this, bm);
                                            new SimpleDialog(PhotoAndPictureActivity.this, "保存成功", "保存至本地相册成功", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {

                                                @Override
                                                public void dialogsubmitclick() {

                                                }

                                                @Override
                                                public void dialogignoreclick() {

                                                }

                                                @Override
                                                public void dialogcancelclick() {

                                                }

                                                @Override
                                                public void dialogcloseimageclick() {

                                                }

                                            };
                                            SharedPreferences.Editor editor = preferences.edit();
                                            if (path != null) {
                                                // The saved path, parsed and turned back into a
                                                // string, becomes the preference key, with true
                                                // marking it as uploaded. When the save returns
                                                // null, nothing is recorded.
                                                editor.putBoolean(Uri.parse(path).toString(), true);
                                                editor.apply();
                                            }
                                        }
                                        if ("PHOTOFLAG".equals(flag)) {
                                            // Camera mode saves bm without calling ImageUtil.comp
                                            // here, so it is only compressed if save was pressed
                                            // before.
                                            String path = saveImageToGallery(PhotoAndPictureActivity.this, bm);
                                            new SimpleDialog(PhotoAndPictureActivity.this, "保存成功", "保存至本地相册成功", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {

                                                @Override
                                                public void dialogsubmitclick() {

                                                }

                                                @Override
                                                public void dialogignoreclick() {

                                                }

                                                @Override
                                                public void dialogcancelclick() {

                                                }

                                                @Override
                                                public void dialogcloseimageclick() {

                                                }
                                            };
                                            SharedPreferences.Editor editor = preferences.edit();
                                            if (path != null) {
                                                editor.putBoolean(Uri.parse(path).toString(), true);
                                                editor.apply();
                                            }
                                        }
                                        if ("MAOYTFLAG".equals(flag)) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            if (url != null) {
                                                // This mode writes nothing to the gallery and only
                                                // marks the original url as uploaded.
                                                editor.putBoolean(Uri.parse(url).toString(), true);
                                                editor.apply();
                                            }
                                        }
                                        // The success dialog is created after any save dialog
                                        // above, in every success case. Its submit and cancel
                                        // callbacks both close the page with RESULT_CANCELED.
                                        new SimpleDialog(PhotoAndPictureActivity.this, "上传成功",
                                                "上传成功", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {
                                            @Override
                                            public void dialogsubmitclick() {
                                                PhotoAndPictureActivity.this.setResult(RESULT_CANCELED);
                                                PhotoAndPictureActivity.this.finish();
                                            }

                                            @Override
                                            public void dialogignoreclick() {

                                            }

                                            @Override
                                            public void dialogcancelclick() {
                                                PhotoAndPictureActivity.this.setResult(RESULT_CANCELED);
                                                PhotoAndPictureActivity.this.finish();
                                            }

                                            @Override
                                            public void dialogcloseimageclick() {

                                            }
                                        };
                                    } else {
                                        // optString returns "" when "message" is missing, so the
                                        // dialog may show an empty body.
                                        String message = resultJson.optString("message");
                                        new SimpleDialog(PhotoAndPictureActivity.this, "温馨提示", message, "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {
                                            @Override
                                            public void dialogsubmitclick() {
                                                PhotoAndPictureActivity.this.setResult(RESULT_CANCELED);
                                                PhotoAndPictureActivity.this.finish();
                                            }

                                            @Override
                                            public void dialogignoreclick() {

                                            }

                                            @Override
                                            public void dialogcancelclick() {
                                                PhotoAndPictureActivity.this.setResult(RESULT_CANCELED);
                                                PhotoAndPictureActivity.this.finish();
                                            }

                                            @Override
                                            public void dialogcloseimageclick() {

                                            }
                                        };
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A body that is not valid JSON is handled like a network failure.
                                uploadFailed(pd);
                            }
                        },
                        error -> {
                            // Volley error responses and network failures both end in the same
                            // failure dialog.
                            uploadFailed(pd);
                        }
                );
                // 配置上传数据
                MultipartEntity multiPartEntity = mr.getMultiPartEntity();
                // The user token is read from the parent's cache under USERTOKEN and sent as the
                // "token" form part.
                String token = cache.getAsString(USERTOKEN);
                multiPartEntity.addStringPart("token", token);
                // Bitmap2Bytes reassigns only its own parameter, so this call never replaces the
                // field bm.
                byte[] picturebyte = Bitmap2Bytes(bm);
                if (picturebyte != null) {
                    // The file part is sent only when encoding succeeded. A random UUID suffix
                    // gives each upload a distinct file name. If bm was recycled, the request is
                    // still sent, with the token alone.
                    multiPartEntity.addBinaryPart("Filedata", "image/png", picturebyte, "GalleryPhonePictrue" + UUID.randomUUID());
                }
                // Adding the request to the shared queue starts it, and the response and error
                // lambdas above handle the outcome.
                queue.add(mr);
            } else {
                // Without a bitmap nothing is sent, and this dialog's callbacks leave the page
                // open.
                new SimpleDialog(PhotoAndPictureActivity.this, "提示", "无照片，请重新拍照上传", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {

                    @Override
                    public void dialogsubmitclick() {

                    }

                    @Override
                    public void dialogignoreclick() {

                    }

                    @Override
                    public void dialogcancelclick() {

                    }

                    @Override
                    public void dialogcloseimageclick() {

                    }
                };
            }

        });

    }

    /**
     * Closes the loading dialog, unless the page is finishing, and says that the upload failed.
     */
    private void uploadFailed(Dialog pd) {
        if (pd != null && !isFinishing()) {
            pd.dismiss();
        }
        new SimpleDialog(PhotoAndPictureActivity.this, "提示", "上传失败,请重新上传", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {

            @Override
            public void dialogsubmitclick() {

            }

            @Override
            public void dialogignoreclick() {

            }

            @Override
            public void dialogcancelclick() {

            }

            @Override
            public void dialogcloseimageclick() {

            }
        };
    }

    /**
     * Returns null for a null or recycled bitmap. Otherwise it compresses with ImageUtil.comp and
     * encodes the result as PNG bytes.
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm = ImageUtil.comp(bm);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 50 for this format.
            bm.compress(Bitmap.CompressFormat.PNG, 50, baos);
            return baos.toByteArray();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 16 is the camera request started in onCreate. On success the preview view is
            // updated first, then bm is read from imageUri.
            case 16:
                if (resultCode == Activity.RESULT_OK) {
                    // 照相result
                    doSelectPictrueSuccessResult(R.id.imagetest);
                    try {
                        bm = MediaStore.Images.Media.getBitmap(
                                this.getContentResolver(), imageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling the camera deletes the entry at imageUri and closes this page
                    // too, so no empty preview is left.
                    getContentResolver().delete(imageUri, null, null);
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            // Code 9 reloads bm from imageUri when it is set, then hands the returned intent to
            // pictrueCrop even if that reload failed.
            case 9:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        if (imageUri != null) {
                            bm = MediaStore.Images.Media.getBitmap(
                                    this.getContentResolver(), imageUri);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pictrueCrop(data);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // After recycling, bm can no longer be drawn or encoded; Bitmap2Bytes would return null
        // for it.
        super.onDestroy();
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }
}
