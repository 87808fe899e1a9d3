/*
 * Runs the account settings screen: it fills its rows from GlobalState when created, and it sends
 * each change to the server before updating the screen. Changing the avatar is a chain of screen
 * results. A permission check opens a picker, then the camera or gallery, then the system cropper,
 * and handleCropResult finally uploads a multipart request. Nickname, sex, referrer and logout
 * each build RequestParams from GlobalState.userToken and a command name, then post them through
 * ApiClient; their callbacks update labels, GlobalState or send broadcasts. Clearing the cache
 * empties Glide's memory cache on the UI thread and its disk cache on a worker thread, then shows
 * the new size.
 */
package com.ixnodor.unicorn.activity.user;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.baoyz.actionsheet.ActionSheet;
import com.bumptech.glide.Glide;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.CacheUtil;
import com.ixnodor.unicorn.ui.InputDialog;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.util.DateUtils;
import com.ixnodor.unicorn.util.FileUtils;
import com.ixnodor.unicorn.util.PermissionUtils;
import com.ixnodor.unicorn.util.Validator;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Handles clicks for every settings row and the logout button, and listens to the avatar picker's
 * action sheet; the sex picker has its own anonymous listener instead.
 */
public class UserSettingActivity extends AppCompatActivity implements View.OnClickListener, ActionSheet.ActionSheetListener {
    private static final String TAG = "UserSettingActivity";

    // request codes for the avatar flow
    private static final int REQUEST_CHOOSE_CODE = 257;
    /**
     * Result of the camera capture; the photo itself is in the file at photoPath, not in the
     * returned intent.
     */
    private static final int REQUEST_CAMERA_CODE = 258;
    /**
     * Result of the cropper; the returned intent carries either the cropped bitmap in its extras
     * or a URI.
     */
    private static final int REQUEST_CROP_CODE = 259;
    /**
     * Compared only in onRequestPermissionsResult, which shows a toast when any permission was
     * refused.
     */
    private static final int REQUEST_CAMERA_PERMISSIONS_CODE = 51;

    /**
     * Clickable rows bound in onCreate; each one routes to onClick, where its view id picks the
     * action.
     */
    RelativeLayout userIconLayout;
    RelativeLayout userPhoneLayout;
    RelativeLayout referrerPhoneLayout;
    RelativeLayout resetPwdLayout;
    RelativeLayout aboutUsLayout;
    RelativeLayout feedbackLayout;
    RelativeLayout clearCacheLayout;
    private RelativeLayout nickNameLayout;
    private RelativeLayout sexLayout;

    ImageView userIconView;
    TextView userPhoneText;
    TextView referrerPhoneText;
    TextView cacheSizeText;
    private TextView nickNameText;
    private TextView sexText;
    private TextView versionText;
    private Button logoutButton;

    /**
     * Set to the activity itself and used for Glide, dialogs, file helpers and GlobalState
     * broadcasts.
     */
    private Context context;   //上下文

    /**
     * Path of the cropped image to upload, written by handleCropResult; an empty or null value
     * makes uploadAvatar stop with a toast.
     */
    private String imagePath;

    /**
     * Absolute path of the file the camera writes into. createImageFile sets it before launch,
     * onSaveInstanceState saves it, onCreate restores it, and onActivityResult reads it for the
     * camera result.
     */
    private String photoPath;

    /**
     * Asked for before the avatar picker opens: the camera to take a photo, and write access
     * because the photo file is created in the public Pictures directory.
     */
    private static String [] cameraPermissions = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_setting);

        // Must be assigned before the cache size lookup and Glide calls below, which read it.
        context = this;
        // 相机返回前本页可能已被销毁重建，照片路径从保存的状态取回
        if (null != savedInstanceState) {
            photoPath = savedInstanceState.getString("photoPath");
        }

        StatusBarUtil.setup(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        userIconLayout = (RelativeLayout) findViewById(R.id.action_userIcon);
        userPhoneLayout = (RelativeLayout) findViewById(R.id.action_userPhone);
        referrerPhoneLayout = (RelativeLayout) findViewById(R.id.action_referrerPhone);
        resetPwdLayout = (RelativeLayout) findViewById(R.id.action_resetPwd);
        aboutUsLayout = (RelativeLayout) findViewById(R.id.action_aboutUS);
        feedbackLayout = (RelativeLayout) findViewById(R.id.action_feedback);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.action_clearCache);
        nickNameLayout = (RelativeLayout) findViewById(R.id.action_nickName);
        sexLayout = (RelativeLayout) findViewById(R.id.action_sex);

        userIconView = (ImageView) findViewById(R.id.iv_userIcon);
        userPhoneText = (TextView) findViewById(R.id.tv_userPhone);
        referrerPhoneText = (TextView) findViewById(R.id.tv_referrerPhone);
        cacheSizeText = (TextView) findViewById(R.id.tv_cacheSize);
        nickNameText = (TextView) findViewById(R.id.tv_nickName);
        sexText = (TextView) findViewById(R.id.tv_sex);
        versionText = (TextView) findViewById(R.id.tv_versionName);

        logoutButton = (Button) findViewById(R.id.btn_logout);

        toolbar.setTitle("账户设置");

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        userIconLayout.setOnClickListener(this);
        userPhoneLayout.setOnClickListener(this);
        referrerPhoneLayout.setOnClickListener(this);
        resetPwdLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        nickNameLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        userIconView.setImageResource(R.mipmap.ic_user_default);
        userPhoneText.setText(Validator.maskPhone(GlobalState.userPhone));
        referrerPhoneText.setText(GlobalState.referrer);
        // Computes the cache size on the UI thread while the screen is being built;
        // refreshCacheSize recomputes it after a clear.
        cacheSizeText.setText(CacheUtil.getInstance().getCacheSize(context));

        nickNameText.setText(GlobalState.userNickname);
        sexText.setText(GlobalState.userGender);

        // A null or empty avatar URL keeps the bundled default icon; otherwise Glide loads the
        // remote image into the view asynchronously.
        if (TextUtils.isEmpty(GlobalState.userAvatarUrl)) {
            userIconView.setImageResource(R.mipmap.ic_user_default);
        } else {
            Glide.with(this)
                    .load(GlobalState.userAvatarUrl)
                    .into(userIconView);
        }

        // Shows an empty label if the package lookup fails.
        versionText.setText(getVersionName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a screen recreated while the camera is open would lose the path and could
        // not crop the photo that comes back.
        outState.putString("photoPath", photoPath);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on every resume so the masked phone reflects GlobalState.userPhone after returning
        // from another screen, such as the bind screen started from onClick.
        userPhoneText.setText(Validator.maskPhone(GlobalState.userPhone));
    }

    /**
     * Reads versionName from this app's own package info; a NameNotFoundException is logged and
     * turns into an empty string.
     */
    private String getVersionName() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Clears memory first, then disk. The two parts run on different threads, so the disk clear
     * can finish after this method returns.
     */
    private void clearCache() {
        clearImageMemory();
        clearDiskCache();
    }

    /**
     * Glide's clearMemory must run on the main thread; runOnUiThread runs it at once when called
     * from the UI thread, as it is from onClick.
     */
    private void clearImageMemory() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearMemory();
            }
        });
    }

    /**
     * Glide's clearDiskCache must not run on the main thread, so it gets a new thread. The size
     * label is refreshed only after the clear completes.
     */
    private void clearDiskCache() {
        Runnable clearCacheThread = new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
                refreshCacheSize();
            }
        };

        new Thread(clearCacheThread).start();
    }

    /**
     * Called from the worker thread, so the toast and the recomputed size label are posted back to
     * the UI thread.
     */
    private void refreshCacheSize() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ToastUtils.show("清除缓存成功");
                cacheSizeText.setText(CacheUtil.getInstance().getCacheSize(context));
            }
        });
    }

    /**
     * Cancel plus two buttons, camera at index 0 and gallery at index 1. Because this activity is
     * the listener, the choice arrives in onOtherButtonClick.
     */
    private void showAvatarPicker() {
        // add iOS 7 style action sheet
        ActionSheet.createBuilder(context, getSupportFragmentManager()).setCancelButtonTitle("取消")
                .setOtherButtonTitles("相机", "相册")
                .setCancelableOnTouchOutside(true)
                .setListener(this).show();
        setTheme(R.style.ActionSheetStyleiOS7);
    }

    /**
     * The button index is sent as the sex value: the first button sends 0 and the second sends 1,
     * and updateSex maps 0 back to the first label and any other value to the second.
     */
    private void showSexPicker() {
        // add iOS 7 style action sheet
        ActionSheet.createBuilder(context, getSupportFragmentManager()).setCancelButtonTitle("取消")
                .setOtherButtonTitles("女", "男")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        updateSex(index);
                    }

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }
                }).show();
        setTheme(R.style.ActionSheetStyleiOS7);
    }

    /**
     * Whatever text the user confirms goes to updateNickName as is, empty text included; the
     * server decides whether to accept it.
     */
    private void showNickNameDialog() {
        InputDialog inputDialog = InputDialog.newInstance("设置昵称", "请输入昵称");
        inputDialog.show(getFragmentManager(), "SingleInputDialog");
        inputDialog.setOnInputConfirmListener(new InputDialog.OnInputConfirmListener() {
            @Override
            public void onInputConfirmed(View dialog, String inputText) {
                updateNickName(inputText);
            }
        });
    }

    /**
     * Opened from onClick only while GlobalState.referrer is empty; the confirmed code or phone
     * number goes unchecked to updateInvitation.
     */
    private void showReferrerDialog() {
        final InputDialog inputDialog = InputDialog.newInstance("设置推荐人", "请输入推荐码或手机号码");
        inputDialog.show(getFragmentManager(), "SingleInputDialog");
        inputDialog.setOnInputConfirmListener(new InputDialog.OnInputConfirmListener() {
            @Override
            public void onInputConfirmed(View dialog, String inputText) {
                updateInvitation(inputText);
            }
        });
    }

    /**
     * Starts nothing unless a camera app can handle the intent. createImageFile also records
     * photoPath, so the later camera result can find the photo. An IOException shows a toast,
     * leaves photoFile null and skips the launch.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ToastUtils.show("无法启动相机");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // With EXTRA_OUTPUT the camera writes the full photo into this file, and
                // onActivityResult reads it back through photoPath.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(intent, REQUEST_CAMERA_CODE);
            }
        } else {
            ToastUtils.show("无法启动相机");
        }
    }

    /**
     * Lets the user pick from external image content; the chosen item's URI comes back in the
     * result intent's data and goes straight to cropImage.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CHOOSE_CODE);
        } else {
            ToastUtils.show("未找到相册");
        }
    }

    /**
     * The prefix is "JPEG_" plus a seconds timestamp. createTempFile then adds random digits
     * between prefix and ".jpg", so two photos taken in the same second still get different files.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "JPEG_" + DateFormat.format("yyyyMMddHHmmss", new Date()).toString();
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Stored before returning, as a side effect that openCamera and onActivityResult depend
        // on.
        photoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Asks the cropper for a square (1:1) crop scaled to 200 by 200 pixels. The result comes back
     * under REQUEST_CROP_CODE.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP",MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        // 是否返回数据
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CROP_CODE);
    }

    /**
     * With return-data set to true the crop screen hands back the bitmap in the "data" extra,
     * which is saved to a file before upload. With no bitmap there the result URI is used instead.
     * Either path can yield an empty imagePath, which uploadAvatar turns into a toast.
     */
    private void handleCropResult(Intent intent) {
        // Extras can be null, so they are tested before reading the bitmap.
        Bundle extras = intent.getExtras();
        // get the cropped bitmap
        if (null != extras && null != extras.getParcelable("data")) {
            Bitmap cropBitmap = extras.getParcelable("data");
            BitmapDrawable bmpDraw = new BitmapDrawable(null, cropBitmap);
            userIconView.setImageDrawable(bmpDraw);

            // A timestamped ".jpg" name, so each saved crop gets its own file.
            String fileName = "JPEG_" + DateUtils.formatNow("yyyyMMddHHmmss") + ".jpg";
            // FileUtils.saveBitmap returns the path of the written file; that path is what gets
            // uploaded.
            imagePath = FileUtils.saveBitmap(context, fileName, cropBitmap);
        } else {
            imagePath = FileUtils.getFilePathFromUri(context, intent.getData());
            // The preview is set from the URI even when no file path could be resolved from it.
            userIconView.setImageURI(intent.getData());
        }

        // The avatar view already shows the new image at this point. If the upload fails
        // afterwards, the view keeps the new image.
        uploadAvatar(imagePath);
    }

    /**
     * Sends the file as the "files" part, next to text parts t (the token), c (the command name)
     * and d (an empty JSON object). The loading dialog shown before enqueue is dismissed first
     * thing in both callbacks.
     */
    private void uploadAvatar(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            ToastUtils.show("未能获取到选中的图片");
            return;
        }

        RequestParams params = new RequestParams(GlobalState.userToken, "SetMemberInfo");
        File file = new File(filePath);

        // The file is read when OkHttp writes the request body, not here, so it must still exist
        // when the call runs.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part avatarPart = MultipartBody.Part.createFormData("files", file.getName(), requestBody);
        MultipartBody.Part t = MultipartBody.Part.createFormData("t", GlobalState.userToken);
        MultipartBody.Part c = MultipartBody.Part.createFormData("c", "SetMemberInfo");
        MultipartBody.Part d = MultipartBody.Part.createFormData("d", "{}");

        LoadingDialog.show(context);

        ApiClient.getService().uploadFiles(t, c, d, avatarPart)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        LoadingDialog.dismiss();

                        try {
                            // Returns early when response.isSuccessful() is false. Any exception while
                            // reading the body is caught below and shown as the same network
                            // toast.
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");

                                return;
                            }

                            BaseResponse result = response.body();

                            // Logs the whole response body serialized as JSON.
                            Log.d(TAG, "请求返回  " + result.toJson(result));

                            if (result.isSuccess()) {
                                // Tells other screens to reload the avatar; this screen already
                                // shows the cropped image.
                                GlobalState.broadcastRefreshUserIcon(context);
                            } else {
                                // A request that reached the server but was refused shows the
                                // server's own message.
                                ToastUtils.show(result.getMessage());
                            }
                        } catch (Exception ex) {
                            ToastUtils.show("网络异常，请重试");

                            Log.e(TAG, ex.toString());
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        LoadingDialog.dismiss();
                        ToastUtils.show("网络异常");
                        Log.e(TAG, "", t);
                    }
                });
    }

    /**
     * Posts the "nick" field under the SetMemberInfo command. On success it sets the label to the
     * submitted name and broadcasts a user refresh. No loading dialog is shown, and an exception
     * while reading the body is only logged, with no toast.
     */
    private void updateNickName(final String name) {
        RequestParams params = new RequestParams(GlobalState.userToken, "SetMemberInfo");
        params.put("nick", name);

        ApiClient.getService().postBaseApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        try {
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }

                            BaseResponse result = response.body();

                            Log.d(TAG, "请求返回  " + result.toJson(result));

                            if (result.isSuccess()) {
                                // The label is changed only after the server accepts, so a refused
                                // name leaves the old text.
                                nickNameText.setText(name);
                                GlobalState.broadcastRefreshUser(context);
                            } else {
                                ToastUtils.show(result.getMessage());
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, ex.toString());
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        ToastUtils.show("网络异常");
                    }
                });
    }

    /**
     * Posts the "invitation" field under the SetInvitation command. On success the label and
     * GlobalState.referrer take the submitted text.
     */
    private void updateInvitation(final String inviteCode) {
        RequestParams params = new RequestParams(GlobalState.userToken, "SetInvitation");
        params.put("invitation", inviteCode);

        ApiClient.getService().postBaseApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        try {
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }

                            BaseResponse result = response.body();

                            Log.d(TAG, "请求返回  " + result.toJson(result));

                            if (result.isSuccess()) {
                                referrerPhoneText.setText(inviteCode);
                                // After a success referrer is no longer empty, so later taps on
                                // the referrer row no longer open the dialog.
                                GlobalState.referrer = inviteCode;
                            } else {
                                ToastUtils.show(result.getMessage());
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, ex.toString());
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        ToastUtils.show("网络异常");
                    }
                });
    }

    /**
     * Posts "sex" as an int under SetMemberInfo. On success GlobalState.userGender and the label
     * take the label text, not the number.
     */
    private void updateSex(final int sex) {
        RequestParams params = new RequestParams(GlobalState.userToken, "SetMemberInfo");
        params.put("sex", sex);

        ApiClient.getService().postBaseApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        try {
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }

                            BaseResponse result = response.body();

                            Log.d(TAG, "请求返回  " + result.toJson(result));

                            if (result.isSuccess()) {
                                // For example, index 1 from the picker sends sex 1 and stores the
                                // second label; 0 stores the first.
                                GlobalState.userGender = sex == 0? "女" : "男";
                                sexText.setText(GlobalState.userGender);
                            } else {
                                ToastUtils.show(result.getMessage());
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, ex.toString());
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        ToastUtils.show("网络异常");
                    }
                });
    }

    /**
     * Ends the session on the server. On success it broadcasts the logout and closes this screen;
     * on refusal or error the screen stays open with a toast.
     */
    private void logout() {
        RequestParams params = new RequestParams(GlobalState.userToken, "SessionLogOut");

        ApiClient.getService().postBaseApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        try {
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }

                            BaseResponse result = response.body();

                            Log.d(TAG, "请求返回  " + result.toJson(result));

                            if (result.isSuccess()) {
                                GlobalState.broadcastLogoutUser(context);
                                finish();
                            } else {
                                ToastUtils.show(result.getMessage());
                            }
                        } catch (Exception ex) {
                            ToastUtils.show("网络异常，请重试");
                            Log.e(TAG, ex.toString());
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        ToastUtils.show("网咯异常");
                    }
                });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow enabled in onCreate arrives as android.R.id.home and just closes the
        // screen.
        if (id == android.R.id.home) {
            finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.action_userIcon:
                // The picker opens only when PermissionUtils.requestPermissions returns true. When
                // it returns false, nothing opens, and onRequestPermissionsResult does not open it
                // later either.
                if (PermissionUtils.requestPermissions(context, cameraPermissions)) {
                    showAvatarPicker();
                }
                break;
            case R.id.action_userPhone:
                intent = new Intent(context, BindPhoneActivity.class);
                // BindPhoneActivity gets "action_bind_phone" when no phone is stored yet and
                // "action_change_phone" otherwise.
                if (TextUtils.isEmpty(GlobalState.userPhone)) {
                    intent.putExtra("action_type", "action_bind_phone");
                } else {
                    intent.putExtra("action_type", "action_change_phone");
                }
                startActivity(intent);
                break;
            case R.id.action_referrerPhone:
                // Once a referrer is set, tapping this row does nothing.
                if (TextUtils.isEmpty(GlobalState.referrer)) {
                    showReferrerDialog();
                }
                break;
            case R.id.action_resetPwd:
                intent = new Intent(context, ResetPasswordActivity.class);
                // ResetPasswordActivity receives the "action" extra with the value "resetPwd".
                intent.putExtra("action", "resetPwd");
                startActivity(intent);
                break;
            case R.id.action_aboutUS:
                intent = new Intent(context, AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_feedback:
                intent = new Intent(context, FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.action_clearCache:
                clearCache();
                break;
            case R.id.action_nickName:
                showNickNameDialog();
                break;
            case R.id.action_sex:
                showSexPicker();
                break;
            case R.id.btn_logout:
                // When the loggedIn flag is false the button does nothing and no request is sent.
                if (GlobalState.loggedIn) {
                    logout();
                }
                break;
        }
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // Indexes follow the button title order set in showAvatarPicker; any other index is
        // ignored.
        if (0 == index) {
            openCamera();
        } else if (1 == index) {
            openGallery();
        }
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only shows a toast on refusal; a full grant does not reopen the avatar picker.
        if (REQUEST_CAMERA_PERMISSIONS_CODE == requestCode) {
            if (!PermissionUtils.allGranted(grantResults)) {
                ToastUtils.show("缺少相应的权限");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK goes on, so a cancelled camera, gallery or crop screen leaves the
        // avatar unchanged and uploads nothing.
        if (RESULT_OK == resultCode) {
            if (REQUEST_CAMERA_CODE == requestCode) {
                // The camera's result intent is not read. The photo is in the file created before
                // launch, found through photoPath, which is restored even after recreation.
                cropImage(Uri.fromFile(new File(photoPath)));
            } else if (REQUEST_CHOOSE_CODE == requestCode) {
                // The gallery's chosen URI goes straight to the cropper.
                cropImage(data.getData());
            } else if (REQUEST_CROP_CODE == requestCode) {
                // A crop result with no intent is dropped, so nothing is uploaded.
                if (null != data) {
                    handleCropResult(data);
                }
            }
        }
    }
}
