/*
 * Shows a progress dialog, then queries the device MediaStore on a background thread once for each
 * of six document categories: word, xls, ppt, pdf, txt, and ara/zip. Each query fills that
 * category's FileInfo list. After the sixth query, the worker sends a Handler message with what ==
 * 1. That message runs initData on the main thread, which builds one FolderDataFragment per list
 * and places them in a ViewPager linked to a TabLayout. The per-category lists are written only by
 * the worker and read only after that message, so the signal must come last. The destroyed flag
 * and the message removal in onDestroy stop initData from running after the activity is torn down.
 */
package com.obtania.maoyt.echat.file;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.brivazo.tt.ui.adapter.album.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 展示手机目录下文件
 */
public class MediaStoreActivity extends ParentActivity {
    private List<String> mTabTitle = new ArrayList<>();
    private List<Fragment> mFragment = new ArrayList<>();
    private ViewPager vpFile;
    private TabLayout tlFile;
    private ArrayList<FileInfo> wordData = new ArrayList<>();
    private ArrayList<FileInfo> xlsData = new ArrayList<>();
    private ArrayList<FileInfo> pptData = new ArrayList<>();
    private ArrayList<FileInfo> pdfData = new ArrayList<>();
    private ArrayList<FileInfo> txtData = new ArrayList<>();
    private ArrayList<FileInfo> zipData = new ArrayList<>();
    private ProgressDialog progressDialog;
    private boolean destroyed;
    /**
     * The handler is created during activity construction, so handleMessage runs on the main
     * thread's looper; what == 1 is the "all queries finished" signal from getFolderData.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1 && !destroyed) {
                initData();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeMessages drops a completion signal that is already queued. The flag also covers a
        // signal the still-running worker thread sends after this point, which removal cannot
        // catch.
        destroyed = true;
        handler.removeMessages(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_folder;
        super.onCreate(savedInstanceState);
        tlFile = findViewById(R.id.tl_file);
        vpFile = findViewById(R.id.vp_file);
        progressDialog = new ProgressDialog(this,3);
        progressDialog.setMessage("正在加载中...");
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog stays up until initData dismisses it, after all six queries have finished.
        progressDialog.show();
        // The queries run off the main thread because each one can scan the whole external Files
        // table; results reach the UI only through the handler.
        new Thread() {
            @Override
            public void run() {
                super.run();
                getFolderData();
            }
        }.start();
    }

    /**
     * 异步获取数据
     */
    public void getFolderData() {
        // Types 1 to 6 are word, xls, ppt, pdf, txt and ara/zip, the same order as the tabs built
        // in initData. Each call appends to its own list.
        getDocumentData(1);
        getDocumentData(2);
        getDocumentData(3);
        getDocumentData(4);
        getDocumentData(5);
        getDocumentData(6);
        // This is sent only after the last query, so initData reads complete lists.
        handler.sendEmptyMessage(1);
    }


    private void initData() {
        // Fresh lists are made so titles and fragments always number six and index i of each pairs
        // with the same category.
        mTabTitle = new ArrayList<>();
        mFragment = new ArrayList<>();
        mTabTitle.add("word");
        mTabTitle.add("xls");
        mTabTitle.add("ppt");
        mTabTitle.add("pdf");
        mTabTitle.add("txt");
        mTabTitle.add("zip");
        FolderDataFragment folderDataFragment = new FolderDataFragment();
        Bundle bundle = new Bundle();
        // Each fragment gets its category's list under "file_data", and every tab here passes
        // is_image as false.
        bundle.putParcelableArrayList("file_data", wordData);
        bundle.putBoolean("is_image", false);
        folderDataFragment.setArguments(bundle);
        mFragment.add(folderDataFragment);
        // Loading is over once the first fragment is set up, so the dialog is closed here rather
        // than at the end.
        progressDialog.dismiss();
        FolderDataFragment folderDataFragment1 = new FolderDataFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putParcelableArrayList("file_data", xlsData);
        bundle1.putBoolean("is_image", false);
        folderDataFragment1.setArguments(bundle1);
        mFragment.add(folderDataFragment1);
        FolderDataFragment folderDataFragment2 = new FolderDataFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putParcelableArrayList("file_data", pptData);
        bundle2.putBoolean("is_image", false);
        folderDataFragment2.setArguments(bundle2);
        mFragment.add(folderDataFragment2);
        FolderDataFragment folderDataFragment3 = new FolderDataFragment();
        Bundle bundle3 = new Bundle();
        bundle3.putParcelableArrayList("file_data", pdfData);
        bundle3.putBoolean("is_image", false);
        folderDataFragment3.setArguments(bundle3);
        mFragment.add(folderDataFragment3);
        FolderDataFragment folderDataFragment4 = new FolderDataFragment();
        Bundle bundle4 = new Bundle();
        bundle4.putParcelableArrayList("file_data", txtData);
        bundle4.putBoolean("is_image", false);
        folderDataFragment4.setArguments(bundle4);
        mFragment.add(folderDataFragment4);
        FolderDataFragment folderDataFragment5 = new FolderDataFragment();
        Bundle bundle5 = new Bundle();
        bundle5.putParcelableArrayList("file_data", zipData);
        bundle5.putBoolean("is_image", false);
        folderDataFragment5.setArguments(bundle5);
        mFragment.add(folderDataFragment5);
        FragmentManager fm = getSupportFragmentManager();
        // Titles and fragments go in as parallel lists, so mTabTitle index i labels mFragment
        // index i.
        PublicTabViewPagerAdapter publicTabViewPagerAdapter = new PublicTabViewPagerAdapter(fm, mFragment, mTabTitle);
        vpFile.setAdapter(publicTabViewPagerAdapter);
        tlFile.setupWithViewPager(vpFile);
        // Selecting a tab moves the pager to the same index; unselecting and reselecting a tab do
        // nothing.
        tlFile.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                vpFile.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * 通过MediaStore 访问多媒体数据库获取文件数据
     *
     * @param type 文件类型
     */
    public void getDocumentData(int type) {
        String[] mImageProjection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATA
        };
        Uri uri;
        String imageSelection;
        // Every case queries the same external Files URI; only the selection differs. It matches
        // the end of the _data path, so '%.docx' matches a path such as /sdcard/a/report.docx.
        // SQLite LIKE ignores ASCII case by default, so '.DOCX' matches too.
        switch (type) {
            //word
            case 1:
                uri = MediaStore.Files.getContentUri("external");
                imageSelection = "(_data LIKE '%.doc' or _data LIKE '%.docx')";
                break;
            //xls
            case 2:
                uri = MediaStore.Files.getContentUri("external");
                imageSelection = "(_data LIKE '%.xls' or _data LIKE '%.xlsx')";
                break;
            //ppt
            case 3:
                uri = MediaStore.Files.getContentUri("external");
                imageSelection = "(_data LIKE '%.ppt' or _data LIKE '%.pptx')";
                break;
            //pdf
            case 4:
                uri = MediaStore.Files.getContentUri("external");
                imageSelection = "(_data LIKE '%.pdf')";
                break;
            //txt
            case 5:
                uri = MediaStore.Files.getContentUri("external");
                imageSelection = "(_data LIKE '%.txt')";
                break;
            //ara zip
            case 6:
                uri = MediaStore.Files.getContentUri("external");
                imageSelection = "(_data LIKE '%.ara' or _data LIKE '%.zip')";
                break;
            default:
                uri = MediaStore.Files.getContentUri("external");
                imageSelection = "";
                break;

        }


        // The query passes no selection arguments and a null sort order, so rows come back in the
        // provider's default order. A null cursor is skipped and leaves the list empty.
        Cursor cursor = this.getContentResolver().query(uri,
                mImageProjection,
                imageSelection,
                null,
                null);
        if (cursor != null) {
            // The DATA column is requested in the projection, so looking it up by name succeeds;
            // it holds the file's path.
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            FileInfo fileInfo;
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                // Each row's path becomes a FileInfo through FileUtil, and the type decides which
                // category list receives it.
                fileInfo = FileUtil.getFileInfoFromFile(new File(path));
                switch (type) {
                    case 1:
                        wordData.add(fileInfo);
                        break;
                    case 2:
                        xlsData.add(fileInfo);
                        break;
                    case 3:
                        pptData.add(fileInfo);
                        break;
                    case 4:
                        pdfData.add(fileInfo);
                        break;
                    case 5:
                        txtData.add(fileInfo);
                        break;
                    case 6:
                        zipData.add(fileInfo);
                        break;
                    default:
                        break;

                }
            }
            // The cursor is closed once every row has been read.
            cursor.close();
        }
    }
}
