/*
 * Shows one contact's profile, chosen by the "uid" extra, and lets the logged-in user change their
 * own avatar, birthday and online status. onCreate wires the views and binds to the IM service.
 * The contact is loaded and drawn only in onIMServiceConnected, so every editing listener exists
 * only after that callback. An avatar change runs the gallery picker or camera, then
 * onActivityResult, then uploadPic on a worker thread, then the handler on the main thread; the
 * handler sends the change to the server and updates the local database, login info and EventBus
 * subscribers. Status changes go through StatusActivity and come back under request code 1000.
 */
package com.obtania.maoyt.echat.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.protobuf.CodedInputStream;
import com.obtania.maoyt.CustomApplication;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.event.EventPush;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.obtania.maoyt.echat.widget.CustomDatePicker;
import com.obtania.maoyt.util.PathUtil;
import com.obtania.maoyt.util.PermissionUtil;
import com.obtania.maoyt.util.StringUtil;
import com.brivazo.tt.DB.entity.UserEntity;
import com.brivazo.tt.DB.sp.SystemConfigSp;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.manager.IMSocketManager;
import com.brivazo.tt.imservice.service.IMService;
import com.brivazo.tt.imservice.support.IMServiceConnector;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMLogin;
import com.brivazo.tt.protobuf.IMServer;
import com.brivazo.tt.utils.CommonUtil;
import com.brivazo.tt.utils.FileUtil;
import com.brivazo.tt.utils.Logger;
import com.brivazo.tt.utils.MoGuHttpClient;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PersonInfoActivity extends ParentActivity  {
    private TextView userNameTv;
    private TextView genderTv, titleTv;
    private TextView emailTv,birthdayTv,ageTv ;
    private TextView phoneTv,onLineTv;
    private ImageView onLineIv,backIv;
    private Logger logger = Logger.getLogger(PersonInfoActivity.class);
    private RelativeLayout onLineStatusLayout,picLayout,nameLayout,emailLayout,phoneLayout,birthdayLayout;
    /**
     * Contact id from the "uid" extra; 0 when the extra is absent.
     */
    private int pid;
    private LinearLayout leftTitleLayout;
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    private CharAvatarView charAvatarView;
    /**
     * Path the camera is told to write to. It is kept in a field because the camera result carries
     * no path, and onActivityResult reads it under request code 3023.
     */
    private String takePhotoSavePath;
    private Uri picUri;
    private CustomDatePicker customDatePicker;
    private Dialog dialog;
    private ImageView headerPic2,birthdayArrawTv;
    private View inflate;
    /**
     * Contact loaded in onIMServiceConnected. The birthday, avatar and status edits read and write
     * it, and they can only be reached after it is set.
     */
    private UserEntity userEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate, so the value is in place for anything the parent's onCreate
        // reads.
        layoutid = R.layout.activity_person_info;
        super.onCreate(savedInstanceState);
        getIntents();
        // findViews must run before initViews, which dereferences the views it looks up.
        findViews();
        initViews();

        // Binding comes after the views are set up, because the connection callback fills them
        // through setUserInfo.
        imServiceConnector.connect(this);
        // Asks for camera access up front. Below Android M the check is skipped, since permissions
        // there are granted at install time.
        toPermission();

    }

    private void toPermission() {
        String[] mPermissions = {Manifest.permission.CAMERA};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            int mCamStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (mCamStatePermission != PackageManager.PERMISSION_GRANTED){
                PermissionUtil.requestPermissions(this, 1, mPermissions);
            }
        }
    }

    private void getIntents() {
        pid =getIntent().getIntExtra("uid",0);
    }

    private void findViews() {
        leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        titleTv = (TextView) findViewById(R.id.title_center_tv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        picLayout  = (RelativeLayout) findViewById(R.id.pic_layout);
        charAvatarView = findViewById(R.id.header_pic);
        onLineStatusLayout  = (RelativeLayout) findViewById(R.id.oline_status_layout);
        onLineIv = (ImageView) findViewById(R.id.oline_status_iv);
        onLineTv = (TextView) findViewById(R.id.oline_status_tv);
        userNameTv = (TextView) findViewById(R.id.name_tv);
        genderTv = (TextView) findViewById(R.id.gender_tv);
        emailTv = (TextView) findViewById(R.id.email_Tv);
        phoneTv = (TextView) findViewById(R.id.phone_tv);
        birthdayLayout = (RelativeLayout) findViewById(R.id.birthday_layout);
        birthdayTv = (TextView) findViewById(R.id.birthday_tv);
        birthdayArrawTv = (ImageView) findViewById(R.id.birthday_arraw);
        ageTv = (TextView) findViewById(R.id.age_tv);
        headerPic2 = findViewById(R.id.header_pic2);
        nameLayout = (RelativeLayout) findViewById(R.id.name_layout);
        emailLayout = (RelativeLayout) findViewById(R.id.email_layout);
        phoneLayout = (RelativeLayout) findViewById(R.id.phone_layout);

    }

    private void initViews() {
        // Only the back area closes the screen. The name, email and phone rows show a hint toast
        // instead of opening an editor.
        leftTitleLayout.setOnClickListener(view -> finish());
        backIv.setBackgroundResource(R.mipmap.icon_back);
        titleTv.setText(getResources().getString(R.string.im_personal_info));
        emailLayout.setOnClickListener(view -> {

            Toast.makeText(PersonInfoActivity.this, getResources().getString(R.string.im_goto_pc_hit), Toast.LENGTH_SHORT).show();
        });
        nameLayout.setOnClickListener(view -> {
            Toast.makeText(PersonInfoActivity.this, getResources().getString(R.string.im_goto_pc_hit), Toast.LENGTH_SHORT).show();
        });
        phoneLayout.setOnClickListener(view -> {
            Toast.makeText(PersonInfoActivity.this, getResources().getString(R.string.im_goto_pc_hit), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Fills every field from contact, with "unknown" wherever a value is empty, then decides
     * whether the profile is editable by comparing the contact's peer id with the login id. It
     * reads imService, which is why it is only called from onIMServiceConnected after imService is
     * assigned.
     */
    private void setUserInfo(UserEntity contact) {
        // A non-empty avatar URL shows the image view and hides the letter avatar. Otherwise the
        // reverse happens, and the main name feeds the letter avatar.
        if (!TextUtils.isEmpty(contact.getAvatar())) {
            headerPic2.setVisibility(View.VISIBLE);
            charAvatarView.setVisibility(View.GONE);
            Glide.with(this)
                    .asBitmap()
                    .load(contact.getAvatar())
                    .centerCrop()
                    .into(new BitmapImageViewTarget(headerPic2) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // Wraps the loaded bitmap so it draws as a circle.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            headerPic2.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }else {
            headerPic2.setVisibility(View.GONE);
            charAvatarView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(contact.getMainName())) {
                charAvatarView.setText(contact.getMainName());
            } else {
                charAvatarView.setText("unknown");
            }
        }
        // 0 maps to offline, 1 to online, and every other value to departure.
        if(contact.getOnlineStatus() == 0) {
            onLineTv.setText("offline");
        }else if (1 == contact.getOnlineStatus()){
            onLineTv.setText("online");
        }else {
            onLineTv.setText("departure");
        }
        if (!TextUtils.isEmpty(contact.getMainName())) {
            userNameTv.setText(contact.getMainName());
        }else {
            userNameTv.setText("unknown");
        }
        if (!TextUtils.isEmpty(contact.getBirthday())) {
            birthdayTv.setText(contact.getBirthday());
            // Age is only written when parsing and computing succeed; on an exception the age text
            // keeps its previous value.
            Date date1 = StringUtil.parse(contact.getBirthday());
            try {
                int age = StringUtil.getAgeFromBirthTime(date1);
                ageTv.setText(String.valueOf(age));
            }catch (Exception e){
                e.getMessage();
            }

        }else {
            birthdayTv.setText("unknown");
        }
        if(contact.getGender() == 1) {
            genderTv.setText("Male");
        }else if (2 == contact.getGender()){
            genderTv.setText("Female");
        }else {
            genderTv.setText("unknown");
        }
        if (!TextUtils.isEmpty(contact.getEmail())) {
            emailTv.setText(contact.getEmail());
        }else {
            // Without an email, the part of the real name before the first '#' stands in, so
            // "alice#7" shows "alice". A real name without '#' is shown whole.
            if (!TextUtils.isEmpty(contact.getRealName()) && contact.getRealName().contains("#")) {
                String[] name = contact.getRealName().split("#");
                emailTv.setText(name[0]);
            }else {
                if (!TextUtils.isEmpty(contact.getRealName())) {
                    emailTv.setText(contact.getRealName());
                }else {
                    emailTv.setText("unknown");
                }
            }
        }
        if (!TextUtils.isEmpty(contact.getPhone())) {
            phoneTv.setText(contact.getPhone());
        }else {
            phoneTv.setText("unknown");
        }

        // Only the logged-in user's own profile is editable
        if (contact.getPeerId() != this.imService.getLoginManager().getLoginId()) {
            // For other users the edit indicators are hidden and no row listeners are attached.
            birthdayArrawTv.setVisibility(View.GONE);
            onLineIv.setVisibility(View.GONE);
        }else {

            // The dialog and picker are built only for the user's own profile. Otherwise dialog
            // stays null, which the click handler checks.
            initDialog();
            initDatePicker();
            picLayout.setOnClickListener(view -> {
                if (dialog != null) {
                    dialog.show();
                }
            });
            onLineStatusLayout.setOnClickListener(view -> {
                Intent intentThis = new Intent(PersonInfoActivity.this, StatusActivity.class);
                intentThis.putExtra("status", contact.getOnlineStatus());
                // Request code 1000 routes the chosen status back into onActivityResult.
                startActivityForResult(intentThis, 1000);
            });
            birthdayLayout.setOnClickListener(v -> {
                // Each opening starts the picker at 2000-01-01, not at the saved birthday.
                customDatePicker.show("2000-01-01");
            });
        }
    }
    /**
     * Builds the birthday picker, limited to 1900-01-01 00:00 up to the current minute, in
     * date-only mode with no wrap-around scrolling.
     */
    private void initDatePicker() {
        String now;
        now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        customDatePicker = new CustomDatePicker(this, time -> {
            // The picker returns "yyyy-MM-dd HH:mm". Keeping the text before the space turns
            // "1995-06-15 00:00" into "1995-06-15".
            String birthday = (time.split(" ")[0]);
            birthdayTv.setText(birthday);
            Date date1 = StringUtil.parse(birthday);
            try {
                int age = StringUtil.getAgeFromBirthTime(date1);
                ageTv.setText(String.valueOf(age));
                // The server is told about the new birthday only if the age computation above did
                // not throw.
                alterUserBirthday(birthday);
            }catch (Exception e){
                e.getMessage();
            }

        }, "1900-01-01 00:00", now);
        customDatePicker.showSpecificTime(false);
        customDatePicker.setIsLoop(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the connect call in onCreate.
        imServiceConnector.disconnect(this);
    }


    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            logger.e("PersonInfoActivity#recent#onIMServiceConnected");
            // imService must be assigned before setUserInfo, which reads the login manager from
            // it.
            imService = imServiceConnector.getIMService();
            // Looking up the contact needs an open database; without one the screen stays
            // unfilled.
            if (imService.getDbInterface().openHelper != null) {
                userEntity = imService.getContactManager().findContact(pid);
                setUserInfo(userEntity);
            }
        }

        @Override
        public void onServiceDisconnected() {
        }
    };
    private IMService imService;

    /**
     * Sends a modify-user request with the new birthday for the logged-in user, keeping the stored
     * real name as the user name. The reply is parsed but its content is not used, and failures
     * and timeouts are only logged.
     */
    private void alterUserBirthday(final String birthday) {
        final int loginId = IMLoginManager.instance().getLoginId();
        final IMLogin.IMModifyUserReq modifyUserReq = IMLogin.IMModifyUserReq.newBuilder()
                .setUserId(loginId)
                .setBirthday(birthday)
                .setNewUserName(userEntity.getRealName())
                .setAppId(10003)
                .build();

        imSocketManager.sendRequest(modifyUserReq,
                1,
                0x0112,
                new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            IMLogin.IMModifyUserRes.parseFrom((CodedInputStream) response);
                        } catch (IOException e) {
                            logger.e("failed,cause by " + e.getCause());
                        }
                    }

                    @Override
                    public void onFaild() {
                        logger.e("onFaild");
                    }

                    @Override
                    public void onTimeout() {
                        logger.e("onTimeout");

                    }
                });
    }
    /**
     * Sends the same modify-user request as the birthday change, but carrying the new avatar URL
     * and an empty user name. The outcome is shown as a toast.
     */
    private void alterUserPic(final String url) {
        final int loginId = IMLoginManager.instance().getLoginId();
        final IMLogin.IMModifyUserReq modifyUserReq = IMLogin.IMModifyUserReq.newBuilder()
                .setUserId(loginId)
                .setAvatar(url)
                .setNewUserName("")
                .setAppId(10003)
                .build();

        imSocketManager.sendRequest(modifyUserReq,
                1,
                0x0112,
                new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            // Toasts go through View.post, so they run on the UI thread whichever
                            // thread calls the listener.
                            charAvatarView.post(() -> Toast.makeText(PersonInfoActivity.this,R.string.im_avatar_update_success,Toast.LENGTH_SHORT).show());
                        } catch (Exception e) {
                            logger.e("failed,cause by " + e.getCause());
                        }
                    }

                    @Override
                    public void onFaild() {
                        logger.e("onFaild");
                        charAvatarView.post(() -> {
                            Toast toast = Toast.makeText(PersonInfoActivity.this, "pic upload fail", Toast.LENGTH_SHORT);
                            toast.setText("pic upload fail");
                            toast.show();
                        });
                    }

                    @Override
                    public void onTimeout() {
                        logger.e("onTimeout");
                        charAvatarView.post(() -> {
                            Toast toast = Toast.makeText(PersonInfoActivity.this, "pic upload fail", Toast.LENGTH_SHORT);
                            toast.setText("pic upload fail");
                            toast.show();
                        });
                    }
                });
    }
    /**
     * Builds the bottom sheet with gallery, camera and cancel options. It is anchored to the
     * bottom of the screen, spans the full width and is lifted 40 pixels.
     */
    private void initDialog() {
        dialog = new Dialog(PersonInfoActivity.this, R.style.time_dialog);
        inflate = LayoutInflater.from(this).inflate(R.layout.bottom_dialog, null);
        LinearLayout bookPic = inflate.findViewById(R.id.photo_layout);
        LinearLayout takePhoto = inflate.findViewById(R.id.take_photo_layout);
        LinearLayout cancelBtn = inflate.findViewById(R.id.cancle_layout);

        dialog.setContentView(inflate);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams dialogParams = dialogWindow.getAttributes();
        dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogParams.y = 40;
        dialogWindow.setAttributes(dialogParams);

        bookPic.setOnClickListener(v -> {
            String permission;
            // From API 33 (TIRAMISU), reading images needs the image-specific media permission
            // instead of broad external storage access.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permission = Manifest.permission.READ_MEDIA_IMAGES;
            } else {
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            }

            // If the permission is missing, it is requested and the dialog stays open. The pick
            // itself only starts on a later tap made with the permission granted.
            if (ContextCompat.checkSelfPermission(PersonInfoActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PersonInfoActivity.this, new String[]{permission}, 1);
                Toast.makeText(PersonInfoActivity.this, "Please enable the app to access your images", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // Request code 0 is handled in onActivityResult as a gallery pick.
                startActivityForResult(intent, 0);
                dialog.dismiss();
            }
        });
        takePhoto.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(PersonInfoActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //未开启摄像头权限
                ActivityCompat.requestPermissions(PersonInfoActivity.this,
                        new String[]{Manifest.permission.CAMERA}, 1);
                Toast.makeText(PersonInfoActivity.this, "Please enable the app to use the camera in the settings", Toast.LENGTH_SHORT).show();
            } else {
                // 启动相机程序
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                /*创建File对象，用于存储拍照后的图片*/
                takePhotoSavePath = CommonUtil.getImageSavePath(System.currentTimeMillis() + ".jpg");
                if (Build.VERSION.SDK_INT >= 24) {
                    File takePhotoSaveFile = new File(takePhotoSavePath);
                    Uri uri = FileProvider.getUriForFile(CustomApplication.mContext,
                            "com.obtania.maoyt.fileProvider", takePhotoSaveFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takePhotoSavePath)));
                }
                startActivityForResult(intent, 3023); //照相
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(v -> dialog.dismiss());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are 3023 for the camera, 0 for the gallery and 1000 for the status screen.
        // Any other code does nothing.
        switch (requestCode) {
            case 3023:
               // Uploads the file at the path chosen when the camera was launched, once a photo was
               // taken.
               if (resultCode == RESULT_OK) {
                   uploadPic(takePhotoSavePath);
               }
                return;

            case 0:
                if (resultCode == RESULT_OK && data != null) {
                    // Turns the returned content URI into a file path; an empty result skips the
                    // upload.
                    String strUri = PathUtil.getPathFromUri(this, data.getData());
                    if (!TextUtils.isEmpty(strUri)) {
                        uploadPic(strUri);
                    }
                }
                break;
            case 1000:

                // StatusActivity returns 1001 only when a row was chosen, and always with a status
                // extra. Backing out leaves this case untouched.
                if (1001 == resultCode) {
                    int status = data.getIntExtra("status", 1);
                    // Here 1 is online, 2 is departure and anything else is offline.
                    if (1 == status) {
                        onLineTv.setText("online");
                    }else if(2 == status){
                        onLineTv.setText("departure");
                    }else {
                        onLineTv.setText("offline");
                    }
                    // The server is told first, then the cached contact and the local database are
                    // updated, without waiting for the reply.
                    setUserStatus(status);
                    userEntity.setOnlineStatus(status);
                    imService.getDbInterface().insertOrUpdateUser(userEntity);
                }

                break;
        }
    }

    /**
     * Shows an uploading toast, then reads the file and posts it to the configured file server on
     * a new thread, because network I/O is not allowed on the main thread. The returned URL is
     * handed to handler.
     */
    private void uploadPic(final String path) {
        Toast.makeText(this, R.string.im_avatar_uploading, Toast.LENGTH_LONG).show();
        Thread uploadThread = new Thread(){
            @Override
            public void run() {
                MoGuHttpClient httpClient = new MoGuHttpClient();
                // Initialises the config store before reading the file server address from it.
                SystemConfigSp.instance().init(getApplicationContext());
                String servUrl = SystemConfigSp.instance().getStrConfig(SystemConfigSp.SysCfgDimension.MSFSSERVER);

                byte[] sendTxtBytes = FileUtil.File2byte(path);
                String picUrl = httpClient.uploadImage3(servUrl, sendTxtBytes, path, 5);

                Message message = handler.obtainMessage();
                message.obj = picUrl;
                handler.sendMessage(message);
            }
        };
        uploadThread.start();
    }
    /**
     * Created while the activity is constructed on the main thread, so messages from the upload
     * thread are handled there. An empty URL means the upload failed.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            if (TextUtils.isEmpty(msg.obj.toString())) {
                Toast toast = Toast.makeText(PersonInfoActivity.this, "pic upload fail", Toast.LENGTH_SHORT);
                toast.setText("pic upload fail");
                toast.show();
                return false;
            }
            String picUrl = msg.obj.toString();
            if (!TextUtils.isEmpty(picUrl)) {
                // Bound to the application, as the screen may have been left during the upload.
                Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(picUrl)
                        .centerCrop()
                        .into(new BitmapImageViewTarget(charAvatarView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                headerPic2.setImageDrawable(circularBitmapDrawable);
                            }
                        });
                // The visibility switch happens at once, while the image fills in when Glide
                // finishes loading.
                headerPic2.setVisibility(View.VISIBLE);
                charAvatarView.setVisibility(View.GONE);

                // The new URL goes to the server, the local database and the login info. EventBus
                // subscribers then receive IMAGE_UPLOAD_SUCESS.
                alterUserPic(picUrl);
                userEntity.setAvatar(picUrl);
                imService.getDbInterface().insertOrUpdateUser(userEntity);
                imService.getLoginManager().getLoginInfo().setAvatar(picUrl);
                EventBus.getDefault().post(EventPush.IMAGE_UPLOAD_SUCESS);

            }
            return false;
        }
    });
    /**
     * Sends the new status for the logged-in user as an Android client. On success it re-requests
     * the user's own details so the cached data picks up the change; failures and timeouts are
     * only logged.
     */
    private void setUserStatus(int status) {
        final int loginId = IMLoginManager.instance().getLoginId();

        final IMServer.IMUserStatusUpdate setUserStatus = IMServer.IMUserStatusUpdate.newBuilder()
                .setUserId(loginId)
                .setNewUserStatus(status)
                .setClientType(IMBaseDefine.ClientType.CLIENT_TYPE_ANDROID)
                .build();

        imSocketManager.sendRequest(setUserStatus, 7,
                1802,
                new Packetlistener() {
                    @Override
                    public void onSuccess(Object response) {
                            getUsesInfo(IMLoginManager.instance().getLoginId());
                    }

                    @Override
                    public void onFaild() {

                        logger.e("onFaild");
                    }

                    @Override
                    public void onTimeout() {
                        logger.e("onTimeout");

                    }
                });
    }
    /**
     * Wraps the single id in a list for the contact manager's batch request. The request is
     * skipped while the service is not connected.
     */
    private void getUsesInfo(int loginId) {
        ArrayList<Integer> userIdList = new ArrayList<>();
        userIdList.add(loginId);

        if (userIdList.size() != 0) {
            if (imService != null) {
                imService.getContactManager().reqGetDetaillUsers(userIdList);
            }
        }
    }
}
