/*
 * Shows the device's JPEG images in a grid, grouped by media bucket chosen from a spinner, with a
 * first cell that opens the camera flow. The user can tick images to save them to the gallery, or
 * tick exactly one to upload. onCreate wires the back, save and upload controls and queries
 * MediaStore once to build the bucket list. Each spinner selection then refills the shared `list`
 * of image Uris and clears `map`, which holds the ticked positions. The adapter reads `list`,
 * `map` and `checkboxOnOff` directly, so every change to them is followed by notifyDataSetChanged.
 * An upload posts a PNG and the user token through a multipart Volley request.
 */
package com.obtania.maoyt.pictruecenter;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.ImageUtil;
import com.obtania.maoyt.util.MultipartEntity;
import com.obtania.maoyt.util.MultipartRequest;
import com.obtania.maoyt.util.PermissionUtil;
import com.obtania.maoyt.util.SimpleDialog;
import com.obtania.maoyt.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPictrueCenterActivity extends ParentActivity {
    /**
     * Preferences whose keys are Uri strings of images saved to the gallery after an upload, each
     * stored with the value true.
     */
    private static final String SHAREDPREFERENCES_NAME = "pictrue";
    /**
     * Preferences holding the LOCALPICTURE flag; every spinner selection other than 本地相册 writes
     * false here, and the upload response handler reads it.
     */
    private static final String SHAREDPREFERENCES_NAME0 = "localpic";
    private SharedPreferences preferences;
    private GridViewAdapter gridViewAdapter;
    private Button save, upload;
    private Button savecancelbutton, savesubmitbutton;//保存取消和保存确定按钮
    private Button uploadcancelbutton, uploadsubmitbutton;//上传取消和上传确定按钮
    private Bitmap bm;//图片上传后保留到本地，相册 要的bitmap
    private SharedPreferences preferences0;
    private LinearLayout originalbar, savelayout, uploadlayout;
    private RequestQueue queue;
    private Spinner spinner;
    /**
     * Spinner entries: "所有图片" first, then each distinct bucket name, with "Maoyt" shown as "本地相册";
     * filled once in onCreate.
     */
    private ArrayList<String> packagelist = new ArrayList<>();//所有含有图片的package
    /**
     * Index of the "Camera" entry in packagelist, used as the first spinner selection; stays 0
     * (the "所有图片" entry) when no bucket has that name.
     */
    private int cameranum;
    /**
     * Holds a visibility value for the cell checkboxes, and also serves as the mode flag: 8 equals
     * View.GONE (browse mode), 0 equals View.VISIBLE (select mode, set by the save and upload
     * buttons).
     */
    private int checkboxOnOff = 8;
    /**
     * Ticked grid positions mapped to true; unticking removes the key, so size() is the number of
     * selected images. Keys index into list, so the map is cleared whenever list is rebuilt.
     */
    private HashMap<Integer, Boolean> map = new HashMap<>();
    /**
     * Uris behind the grid; each way of filling it puts the camera-entry drawable Uri at index 0,
     * so real images start at position 1.
     */
    private ArrayList<Uri> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // layoutid is set ahead of super.onCreate, and the findViewById calls that follow depend
        // on a content view already being in place.
        layoutid = R.layout.activity_local_pictrue_center;
        super.onCreate(savedInstanceState);
        LinearLayout backlayout = findViewById(R.id.title_left_layout);
        TextView titletv = findViewById(R.id.title_center_tv);
        titletv.setText(getResources().getString(R.string.acvivity_local_picture_title));
        originalbar = findViewById(R.id.originalbar);
        savelayout = findViewById(R.id.savelayout);
        uploadlayout = findViewById(R.id.uploadlayout);
        // Both action bars start hidden, so only originalbar shows until save or upload is tapped.
        savelayout.setVisibility(View.GONE);
        uploadlayout.setVisibility(View.GONE);
        preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        //获取volley请求队列
        queue = HelperVolley.getInstance().getRequestQueue();
        // While checkboxes are visible (checkboxOnOff 0), back leaves select mode and redraws the
        // grid instead of closing; in browse mode it finishes the activity.
        backlayout.setOnClickListener(v -> {
            if (checkboxOnOff == 0) {
                checkboxOnOff = 8;
                originalbar.setVisibility(View.VISIBLE);
                savelayout.setVisibility(View.GONE);
                uploadlayout.setVisibility(View.GONE);
                gridViewAdapter.notifyDataSetChanged();
            } else
                finish();
        });

        save = (Button) findViewById(R.id.save);
        // Enters select mode for saving: the redraw makes checkboxes visible, the save bar
        // replaces the original bar, and the text colours mark save as the active mode.
        save.setOnClickListener(v -> {
            checkboxOnOff = 0;
            originalbar.setVisibility(View.GONE);
            savelayout.setVisibility(View.VISIBLE);
            uploadlayout.setVisibility(View.GONE);
            gridViewAdapter.notifyDataSetChanged();
            save.setTextColor(getResources().getColor(R.color.mainlinecolor));
            upload.setTextColor(getResources().getColor(R.color.textblack));
        });
        savecancelbutton = (Button) findViewById(R.id.savecancelbutton);
        // Drops every tick; the redraw unchecks all boxes because getView takes each checked state
        // from map.
        savecancelbutton.setOnClickListener(v -> {
            map.clear();
            savecancelbutton.setTextColor(getResources().getColor(R.color.mainlinecolor));
            savesubmitbutton.setTextColor(getResources().getColor(R.color.textblack));
            gridViewAdapter.notifyDataSetChanged();
        });
        savesubmitbutton = (Button) findViewById(R.id.savesubmitbutton);
        // Decodes each ticked image at full size from its Uri, writes it with saveImageToGallery,
        // then recycles it. savednum counts only images whose decode did not throw; for example, 3
        // ticks with one IOException report 2.
        savesubmitbutton.setOnClickListener(v -> {
            savecancelbutton.setTextColor(getResources().getColor(R.color.textblack));
            savesubmitbutton.setTextColor(getResources().getColor(R.color.mainlinecolor));
            if (map.size() != 0) {
                int savednum = 0;
                for (int a : map.keySet())
                    try {
                        // a is a grid position; list.get(a) matches the ticked cell because map is
                        // cleared every time list is replaced.
                        bm = MediaStore.Images.Media.getBitmap(getContentResolver(), list.get(a));
                        saveImageToGallery(LocalPictrueCenterActivity.this, bm);
                        savednum++;
                        if (bm != null) {
                            // Recycling after each save frees the bitmap's pixel memory before the
                            // next decode.
                            bm.recycle();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                String b = "您已成功将" + savednum + "张图片" + "，保存至本地相册";
                // All four callbacks are empty, so this dialog triggers no further action.
                new SimpleDialog(this, "提示", b, "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {
                    @Override
                    public void dialogcloseimageclick() {

                    }

                    @Override
                    public void dialogsubmitclick() {

                    }

                    @Override
                    public void dialogignoreclick() {

                    }

                    @Override
                    public void dialogcancelclick() {

                    }
                };
            } else {
                // No ticks: asks the user to tick images before saving.
                new SimpleDialog(this, "提示", "请先勾选图片再保存", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {
                    @Override
                    public void dialogcloseimageclick() {

                    }

                    @Override
                    public void dialogsubmitclick() {

                    }

                    @Override
                    public void dialogignoreclick() {

                    }

                    @Override
                    public void dialogcancelclick() {

                    }
                };
            }
        });
        upload = (Button) findViewById(R.id.upload);
        // Enters select mode for uploading: the upload bar replaces the original bar, and the
        // colours mark upload as active.
        upload.setOnClickListener(v -> {
            checkboxOnOff = 0;
            originalbar.setVisibility(View.GONE);
            savelayout.setVisibility(View.GONE);
            uploadlayout.setVisibility(View.VISIBLE);
            gridViewAdapter.notifyDataSetChanged();
            save.setTextColor(getResources().getColor(R.color.textblack));
            upload.setTextColor(getResources().getColor(R.color.mainlinecolor));
        });
        uploadcancelbutton = (Button) findViewById(R.id.uploadcancelbutton);
        // Clears ticks in upload mode; the redraw unchecks the boxes.
        uploadcancelbutton.setOnClickListener(v -> {
            map.clear();
            uploadcancelbutton.setTextColor(getResources().getColor(R.color.mainlinecolor));
            uploadsubmitbutton.setTextColor(getResources().getColor(R.color.textblack));
            gridViewAdapter.notifyDataSetChanged();
        });
        uploadsubmitbutton = (Button) findViewById(R.id.uploadsubmitbutton);
        // Upload accepts exactly one ticked image: zero ticks and two or more ticks each end in a
        // dialog, so the loop below runs once.
        uploadsubmitbutton.setOnClickListener(v -> {
            uploadcancelbutton.setTextColor(getResources().getColor(R.color.textblack));
            uploadsubmitbutton.setTextColor(getResources().getColor(R.color.mainlinecolor));
            if (map.size() != 0) {
                if (map.size() == 1) {
                    for (int a : map.keySet()) {
                        try {
                            //读取图片
                            bm = MediaStore.Images.Media.getBitmap(getContentResolver(), list.get(a));
                            if(bm!=null) {
                                // Captured into a final local so the response handler works on
                                // this decode even if bm is reassigned before the reply arrives.
                                final Bitmap upbm = bm;
                                //上传
                                // 显示上传对话框
                                final Dialog dialog = ParentActivity.createLoadingDialog(LocalPictrueCenterActivity.this, "");
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                                // The response is parsed as JSON and a "result" of 0 counts as
                                // success; any other value, a missing key or a JSON error falls
                                // through to the failure toast.
                                MultipartRequest req = new MultipartRequest(
                                        StringUtil.PICTURE_UPLOAD_URL, response -> {
                                    JSONObject result = null;
                                    try {
                                        result = new JSONObject(response);
                                        if (result.has("result")) {
                                            int resultnum = result.getInt("result");
                                            if (resultnum == 0) {
                                                dialog.dismiss();
                                                // A gallery copy is made only when the spinner is
                                                // not showing 本地相册.
                                                if (!"本地相册".equals(spinner.getSelectedItem().toString())) {
                                                    preferences0 = getSharedPreferences(SHAREDPREFERENCES_NAME0, MODE_PRIVATE);
                                                    // This activity itself only ever writes false to
                                                    // LOCALPICTURE.
                                                    Boolean LOCALPICTURE = preferences0.getBoolean("LOCALPICTURE", false);
                                                    // The gallery write happens before the flag test;
                                                    // the flag decides only whether the confirmation
                                                    // dialog is shown and whether the path is recorded.
                                                    String imgpathpath = saveImageToGallery(LocalPictrueCenterActivity.this, upbm);
                                                    //如果不是相册回调则保存，否则不保存
                                                    if (!LOCALPICTURE) {
                                                        // The uploaded bitmap's compressed copy is recycled
                                                        // once the path has been recorded.
                                                        Bitmap compbm = ImageUtil.comp(upbm);
                                                        //打开对话框，提示已经保存成功

                                                        new SimpleDialog(LocalPictrueCenterActivity.this, "保存成功", "保存至本地相册成功", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {
                                                            @Override
                                                            public void dialogcloseimageclick() {

                                                            }

                                                            @Override
                                                            public void dialogsubmitclick() {

                                                            }

                                                            @Override
                                                            public void dialogignoreclick() {

                                                            }

                                                            @Override
                                                            public void dialogcancelclick() {

                                                            }
                                                        };
                                                        //保存本地相册图片路径
                                                        SharedPreferences.Editor editor = preferences.edit();
                                                        // Records the saved image's Uri string as a key with
                                                        // value true in the "pictrue" preferences; skipped
                                                        // when saveImageToGallery returned null.
                                                        if (imgpathpath != null) {
                                                            Uri imguri = Uri.parse(imgpathpath);
                                                            editor.putBoolean(imguri.toString(), true);
                                                            editor.apply();
                                                        }
                                                        if (compbm != null)
                                                            compbm.recycle();
                                                    }
                                                }
                                                //打开对话框，提示上传成功
                                                new SimpleDialog(this, "上传成功", "上传成功", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {
                                                    @Override
                                                    public void dialogcloseimageclick() {

                                                    }

                                                    @Override
                                                    public void dialogsubmitclick() {

                                                    }

                                                    @Override
                                                    public void dialogignoreclick() {

                                                    }

                                                    @Override
                                                    public void dialogcancelclick() {

                                                    }
                                                };
                                                // Returning here skips the shared failure handling
                                                // after the try block.
                                                return;
                                            }
                                        }
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                    // Reached on a non-zero result, a missing "result" key or a
                                    // JSON parse error.
                                    dialog.dismiss();
                                    Toast.makeText(LocalPictrueCenterActivity.this, "上传失败,请重新上传", Toast.LENGTH_SHORT).show();
                                }, error -> {
                                    // 关闭进度条
                                    dialog.dismiss();
                                    // Volley error path: closes the loading dialog and reports the
                                    // failure in a dialog instead of a toast.
                                    new SimpleDialog(this, "提示", "上传失败,请重新上传", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {
                                        @Override
                                        public void dialogcloseimageclick() {

                                        }

                                        @Override
                                        public void dialogsubmitclick() {

                                        }

                                        @Override
                                        public void dialogignoreclick() {

                                        }

                                        @Override
                                        public void dialogcancelclick() {

                                        }
                                    };
                                });
                                MultipartEntity mpe = req.getMultiPartEntity();
                                // The token comes from ParentActivity.cache under USERTOKEN, and
                                // the file name is "MaoytPhonePictrue" plus a random UUID, so
                                // every upload is sent under a different name.
                                mpe.addStringPart("token", (String) ParentActivity.cache.getAsString(ParentActivity.USERTOKEN));
                                // Bitmap2Bytes runs ImageUtil.comp and PNG encoding here, before
                                // the request is queued; bm and upbm refer to the same bitmap at
                                // this point.
                                mpe.addBinaryPart("Filedata", "image/png", Bitmap2Bytes(bm), "MaoytPhonePictrue" + UUID.randomUUID());
                                //请求volley添加到请求队列
                                queue.add(req);
                            }
                            else new SimpleDialog(this, "提示", "无照片，请重新勾选上传", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {
                                @Override
                                public void dialogcloseimageclick() {

                                }

                                @Override
                                public void dialogsubmitclick() {

                                }

                                @Override
                                public void dialogignoreclick() {

                                }

                                @Override
                                public void dialogcancelclick() {

                                }
                            };
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // More than one tick: only single-image upload is supported.
                    new SimpleDialog(this, "提示", "只能勾选1张图片上传", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {
                        @Override
                        public void dialogcloseimageclick() {

                        }

                        @Override
                        public void dialogsubmitclick() {

                        }

                        @Override
                        public void dialogignoreclick() {

                        }

                        @Override
                        public void dialogcancelclick() {

                        }
                    };
                }
            } else {
                // No ticks: asks the user to tick an image before uploading.
                new SimpleDialog(this, "提示", "请先勾选图片再上传", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {
                    @Override
                    public void dialogcloseimageclick() {

                    }

                    @Override
                    public void dialogsubmitclick() {

                    }

                    @Override
                    public void dialogignoreclick() {

                    }

                    @Override
                    public void dialogcancelclick() {

                    }
                };
            }
        });
        //首项为拍照入口
        Uri originalimageUri = Uri.parse("res://com.obtania.maoyt/" + R.drawable.addphoto);
        list.add(originalimageUri);
        PullToRefreshGridView gridView = (PullToRefreshGridView) findViewById(R.id.gridview);
        // Pull-to-refresh is turned off, so the widget serves as a plain grid.
        gridView.setMode(PullToRefreshBase.Mode.DISABLED);
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = getContentResolver();
        //只查询jpeg图片及其所在文件夹
        String filterType = "date_modified desc";
        String selection = MediaStore.Images.Media.MIME_TYPE + "=?";
        String[] selectionArgs = {"image/jpeg"};
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // This first query only collects bucket names; the spinner selection loads the images
        // themselves.
        Cursor mCursor = mContentResolver.query(mImageUri, projection, selection, selectionArgs, filterType);
        ArrayList<String> dirlist = new ArrayList<>();
        //避免报空指针
        dirlist.add("Maoyt");
        if (mCursor != null) {
            mCursor.moveToFirst();
            // Runs until position equals count; moveToNext past the last row sets position to
            // count. An empty cursor sits at position 0 == count, so the loop is skipped.
            while (mCursor.getPosition() != mCursor.getCount()) {
                String path = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                if (path != null) {
                    //过滤重复package
                    if (!path.equals(dirlist.get(dirlist.size() - 1)))
                        dirlist.add(path);
                }
                mCursor.moveToNext();
            }
            mCursor.close();
            // The HashSet removes duplicates but has no defined iteration order, so buckets do not
            // appear in date order in the spinner.
            HashSet hashSet = new HashSet(dirlist);
            //所有图片
            packagelist.add("所有图片");
            Iterator iterator = hashSet.iterator();
            while (iterator.hasNext()) {
                String path = (String) iterator.next();
                //Maoyt 显示为本地相册
                if ("Maoyt".equals(path)) {
                    packagelist.add("本地相册");
                } else
                    packagelist.add(path);
            }
            //获得相机的位置
            for (int i = 0; i < packagelist.size(); i++) {
                if ("Camera".equals(packagelist.get(i))) {
                    cameranum = i;
                }
            }
        }
        // The adapter starts with only the camera entry in list; the spinner's first selection
        // fills in the images.
        gridView.setAdapter(gridViewAdapter= new GridViewAdapter());
        spinner = (Spinner) findViewById(R.id.spinner_type);
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, packagelist);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        // The listener is attached before setAdapter and setSelection, so the first selection
        // fires onItemSelected and loads the first image set.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // All-pictures branch: re-queries MediaStore for ids and builds one content Uri
                // per JPEG.
                if (packagelist.get(position).equals("所有图片")) {
                    //保存LOCALPICTURE为false
                    preferences0 = getSharedPreferences(SHAREDPREFERENCES_NAME0, MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences0.edit();
                    editor.putBoolean("LOCALPICTURE", false);
                    editor.apply();
                    //可以保存
                    save.setEnabled(true);
                    save.setTextColor(getResources().getColor(R.color.textblack));
                    // list and map are cleared together so ticked positions never point into the
                    // new contents.
                    list.clear();
                    map.clear();
                    Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    String filterType = "date_modified desc";
                    String selection = MediaStore.Images.Media.MIME_TYPE + "=?";
                    String[] selectionArgs = {"image/jpeg"};
                    String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
                    // managedQuery leaves the cursor to the activity to manage, so it is not
                    // closed here.
                    Cursor mCursor = managedQuery(mImageUri, projection, selection, selectionArgs, filterType);
                    Uri originalimageUri = Uri.parse("res://com.obtania.maoyt/" + R.drawable.addphoto);
                    list.add(originalimageUri);
                    if (mCursor != null) {
                        mCursor.moveToFirst();
                        while (mCursor.getPosition() != mCursor.getCount()) {
                            String id0 = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                            Uri myuri = Uri.parse("content://media" + mImageUri.getPath() + "/" + id0);
                            list.add(myuri);
                            mCursor.moveToNext();
                        }
                    }
                    //去掉已有路径
                    ArrayList<Uri> nolist = ImageUtil.doImageSqlite("Maoyt", LocalPictrueCenterActivity.this);
                    for (int a = 0; a < list.size(); a++)
                        for (int b = 0; b < nolist.size(); b++)
                            if (list.get(a).equals(nolist.get(b))) {
                                list.remove(a);
                                a--;
                                break;
                            }
                    gridViewAdapter.notifyDataSetChanged();
                } else if (packagelist.get(position).equals("本地相册")) {
                    // 本地相册 opens ApplicationPictrueActivity, then resets the spinner to index 0,
                    // which fires this listener again and reloads "所有图片".
                    Intent intent = new Intent(LocalPictrueCenterActivity.this, ApplicationPictrueActivity.class);
                    startActivity(intent);
                    spinner.setSelection(0);
                } else {
                    //保存LOCALPICTURE为false
                    preferences0 = getSharedPreferences(SHAREDPREFERENCES_NAME0, MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences0.edit();
                    editor.putBoolean("LOCALPICTURE", false);
                    editor.apply();
                    //可以保存
                    save.setEnabled(true);
                    save.setTextColor(getResources().getColor(R.color.textblack));
                    list.clear();
                    map.clear();
                    // Other buckets: the field is replaced by the list from
                    // ImageUtil.doImageSqlite for that bucket name, and the camera entry is
                    // inserted at 0. The adapter reads the field on each call, so it sees the new
                    // list.
                    list = ImageUtil.doImageSqlite(packagelist.get(position), LocalPictrueCenterActivity.this);
                    Uri originalimageUri = Uri.parse("res://com.obtania.maoyt/" + R.drawable.addphoto);
                    list.add(0, originalimageUri);
                    gridViewAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner.setAdapter(adapter);
        //获得并定位相机位置
        spinner.setSelection(cameranum);
        //获取手机摄像头的权限
        toPermission();
    }

    /**
     * On API 23 and later, asks for the camera permission at startup when it is not yet granted,
     * using request code 1, which onRequestPermissionsResult handles.
     */
    private void toPermission() {
        String[] PERMISSION_CAMERA = {Manifest.permission.CAMERA};

        //判断是否为android6.0系统版本，如果是，需要动态添加权限
        if (Build.VERSION.SDK_INT >= 23) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {


                PermissionUtil.requestPermissions(this, 1, PERMISSION_CAMERA);

            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 将bitmap转为byte[]数组
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        // The compressed copy from ImageUtil.comp is encoded as PNG to match the "image/png" part
        // type; PNG is lossless, so the quality value 100 has no effect.
        Bitmap bm1 = ImageUtil.comp(bm);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm1.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Request code 1 comes from toPermission and from the camera cell; it is consumed here
        // with no further action, and other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults != null && grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Caches the checkbox of a recycled cell view so getView skips findViewById on reuse.
     */
    private class ViewHolder {
        CheckBox checkBox;
    }

    /**
     * Reads the outer list, map and checkboxOnOff on every call, so the activity's
     * notifyDataSetChanged calls are what keep the grid in step with them.
     */
    private class GridViewAdapter extends BaseAdapter {

        public GridViewAdapter() {
            super();
        }


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, matching the keys used in map.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new cell stores its holder in the view tag; a recycled cell takes the holder back
            // from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(LocalPictrueCenterActivity.this).inflate(R.layout.item_gridview, null);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Position 0 is the camera entry, so its checkbox stays hidden and it can never be
            // ticked.
            if (position != 0) {
                holder.checkBox.setVisibility(checkboxOnOff);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            // The old listener is detached before setChecked, so restoring a recycled cell's state
            // cannot fire the previous position's listener and change map.
            holder.checkBox.setOnCheckedChangeListener(null);
            if (map.get(position) != null) {
                holder.checkBox.setChecked(map.get(position));
            } else {
                holder.checkBox.setChecked(false);
            }

            // The new listener is bound to this position, so ticking adds the key and unticking
            // removes it.
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    map.put(position, true);
                } else {
                    map.remove(position);
                }
            });

            final Uri uri = Uri.parse(getItem(position).toString());
            SimpleDraweeView userhead = (SimpleDraweeView) convertView.findViewById(R.id.user_avator);
            if (position != 0) {
                // In select mode, tapping the image toggles the checkbox, and its listener updates
                // map. In browse mode, the tap opens PhotoAndPictureActivity with the image Uri
                // and LOCALPICTRUEFLAG.
                if (checkboxOnOff == 0) {
                    userhead.setOnClickListener(v -> {
                        if (holder.checkBox.isChecked()) {
                            holder.checkBox.setChecked(false);
                        } else {
                            holder.checkBox.setChecked(true);
                        }
                    });
                } else {
                    userhead.setOnClickListener(v -> {
                        //要与拍照进行区分
                        Intent intent = new Intent(LocalPictrueCenterActivity.this, PhotoAndPictureActivity.class);
                        intent.putExtra("url", list.get(position).toString());
                        intent.putExtra("LOCALPICTRUEFLAG", "LOCALPICTRUEFLAG");
                        startActivityForResult(intent, 0);
                    });
                }
            } else {
                // Camera cell: without the permission it requests it with code 1 and shows a toast
                // pointing to settings; with it, it opens PhotoAndPictureActivity marked with
                // PHOTOFLAG.
                userhead.setOnClickListener(v -> {
                    if (ContextCompat.checkSelfPermission(LocalPictrueCenterActivity.this,
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(LocalPictrueCenterActivity.this, new String[]{
                                Manifest.permission.CAMERA}, 1);
                        Toast.makeText(LocalPictrueCenterActivity.this,
                                "请在设置中开启该应用使用摄像头的权限", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(LocalPictrueCenterActivity.this, PhotoAndPictureActivity.class);
                        //要与本地相册进行区分
                        intent.putExtra("PHOTOFLAG", "PHOTOFLAG");
                        startActivityForResult(intent, 0);
                    }
                });
            }
            // Decodes a downsampled image of about 200 by 200 pixels without progressive
            // rendering, which keeps grid memory small.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(200, 200))
                    .setProgressiveRenderingEnabled(false)
                    .build();
            // Passing the old controller lets Fresco reuse it when the view is recycled.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(userhead.getController())
                    .setImageRequest(imageRequest)
                    .build();
            // A fresh hierarchy is built on each call, with a 350 ms fade, focus-crop scaling and
            // a progress bar while the image loads.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(350)
                    .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                    .setProgressBarImage(new ProgressBarDrawable())
                    .build();
            userhead.setController(controller);
            userhead.setHierarchy(hierarchy);
            return convertView;
        }

    }
}
