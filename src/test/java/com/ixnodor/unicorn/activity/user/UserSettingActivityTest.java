/*
 * Tests the account settings screen. It covers the displayed fields, changing the avatar through
 * gallery or camera then crop then upload, and editing nickname, sex and referrer through an
 * action sheet or a single-input dialog. It also covers the navigation rows, cache clearing and
 * logout. open logs in and copies session fields into the static GlobalState before building the
 * activity, since the screen is fed from those fields the way the Mine tab feeds them. Results are
 * checked three ways: on the server's user record, in broadcasts recorded by the shadow
 * application, and in toasts. Picking and cropping are simulated by registering resolvers with the
 * shadow package manager and feeding results back through ShadowActivity.
 */
package com.ixnodor.unicorn.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.ServerTest;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.Account;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.CacheUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class UserSettingActivityTest extends ServerTest {

    /**
     * A seeded account logged in with 123456. Its phone is shown masked, keeping the first 3 and
     * last 4 digits, so it appears as 138****0001.
     */
    private static final String ACCOUNT = "13800000001";
    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);

    /**
     * Sends any command with the current GlobalState.userToken and blocks for the body, so the
     * caller can check its status or data.
     */
    private static BaseResponse call(String command) throws Exception {
        return ApiClient.getService().postBaseApi(new RequestParams(GlobalState.userToken, command).toMap()).execute().body();
    }

    /** Logs in and fills GlobalState from GetSession and GetMemberPhoto2 as the Mine tab does, then opens the screen. */
    private UserSettingActivity open() throws Exception {
        logIn(ACCOUNT, "123456");
        // GetSession returns its data as an untyped tree, so the data is serialized back to JSON
        // and reparsed into Account.
        Account account = Account.parse(new Gson().toJson(call("GetSession").getData()));
        GlobalState.userNickname = account.getNick();
        // Sex 0 becomes 女 and any other value becomes 男; setsSex checks the same coding on the
        // server.
        GlobalState.userGender = account.getSex() == 0 ? "女" : "男";
        GlobalState.userAccount = account.getAccount();
        GlobalState.referrer = account.getInvitation();
        GlobalState.userPhone = account.getPhone();
        // The avatar URL comes from its own command, not from the session.
        GlobalState.userAvatarUrl = call("GetMemberPhoto2").getDataString();
        return Robolectric.buildActivity(UserSettingActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the sheet fragment is added, then clicks the first view whose text contains the
     * title. found.get(0) throws if no button matches.
     */
    private static void tapSheetButton(UserSettingActivity a, String title) throws Exception {
        assertTrue(idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("actionSheet") != null));
        ArrayList<View> found = new ArrayList<>();
        a.getSupportFragmentManager().findFragmentByTag("actionSheet").getView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * The input dialog is a framework DialogFragment, so it is looked up in getFragmentManager.
     * The action sheet lives in the support fragment manager.
     */
    private static void enterInDialog(UserSettingActivity a, String input) throws Exception {
        assertTrue(idleUntil(() -> a.getFragmentManager().findFragmentByTag("SingleInputDialog") != null));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("SingleInputDialog")).getDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_input)).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Scans the broadcasts the shadow application has recorded for one with the given action.
     */
    private static boolean broadcastSent(String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    // J56: the settings show the masked phone, referrer, nickname, sex, version and cache size.
    @Test
    public void showsAccount() throws Exception {
        UserSettingActivity activity = open();
        assertEquals("138****0001", text(activity, R.id.tv_userPhone));
        // The account starts with no referrer, which setsReferrerOnce relies on.
        assertEquals("", text(activity, R.id.tv_referrerPhone));
        assertEquals("小明", text(activity, R.id.tv_nickName));
        assertEquals("男", text(activity, R.id.tv_sex));
        assertEquals("1.0", text(activity, R.id.tv_versionName));
        // The expected value comes from CacheUtil itself, because the size depends on the
        // environment.
        assertEquals(CacheUtil.getInstance().getCacheSize(activity), text(activity, R.id.tv_cacheSize));
    }

    /** Grants the permissions, picks this picture in the gallery through the sheet, and returns the crop request. */
    private static Intent pickFromGallery(UserSettingActivity activity, Uri picture) throws Exception {
        // Both permissions are granted up front. Without them the icon tap asks for permissions
        // instead of showing the sheet, as avatarFailures shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.gallery3d";
        gallery.activityInfo.name = "com.android.gallery3d.app.Gallery";
        // Registers a handler for an image ACTION_PICK so the pick intent resolves in
        // Robolectric's package manager.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);

        activity.findViewById(R.id.action_userIcon).performClick();
        tapSheetButton(activity, "相册");
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick with the given URI; the screen reacts by starting the crop.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(idleUntil(() -> shadow.peekNextStartedActivityForResult() != null));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picture, crop.getData());
        // The crop asks for an output 200 pixels wide.
        assertEquals(200, crop.getIntExtra("outputX", 0));
        return crop;
    }

    // J57: a gallery picture, cropped (the crop hands the bitmap back, as asked), uploaded; GetMemberPhoto2 then gives its URL.
    @Test
    public void uploadsAvatarFromGallery() throws Exception {
        UserSettingActivity activity = open();
        String before = server.avatarUrl(ACCOUNT);
        // The picture is written to the app's files, so the URI and decodeFile read the same
        // bytes.
        File picture = new File(activity.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(PNG);
        }
        Intent crop = pickFromGallery(activity, Uri.fromFile(picture));
        Bitmap cropped = BitmapFactory.decodeFile(picture.getPath());
        // Delivers the decoded bitmap in the data extra, where the screen reads the crop result.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        // Waiting for the refresh broadcast means waiting for the upload to complete.
        assertTrue(idleUntil(() -> broadcastSent("action_broadcast_refresh_user_icon")));
        String after = server.avatarUrl(ACCOUNT);
        assertNotEquals(before, after);
        // The server holds a new URL ending in .jpg, and GetMemberPhoto2 returns that same URL.
        assertTrue(after.endsWith(".jpg"));
        assertEquals(after, call("GetMemberPhoto2").getDataString());
    }

    // J57 by camera: the shot's path outlives the screen being rebuilt while the camera is in front.
    @Test
    public void cameraShotSurvivesRecreate() throws Exception {
        // Does not log in, because only the camera-to-crop handoff is checked.
        ActivityController<UserSettingActivity> controller = Robolectric.buildActivity(UserSettingActivity.class).setup();
        UserSettingActivity activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera2";
        camera.activityInfo.name = "com.android.camera.CaptureActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Creates the public Pictures directory so the camera output file can be created inside
        // it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // SDK 30+ hands a file:// output of an app targeting below 30 to the media scanner, which Robolectric lacks
        activity.getApplicationInfo().targetSdkVersion = 30;

        activity.findViewById(R.id.action_userIcon).performClick();
        tapSheetButton(activity, "相机");
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        // recreate() saves instance state and builds a new activity instance, which must still
        // know the output path.
        UserSettingActivity rebuilt = controller.recreate().get();
        // With EXTRA_OUTPUT set the result carries no data, so null is passed and the crop source
        // has to come from the screen's own state.
        rebuilt.onActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        Intent crop = shadowOf(rebuilt).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop reads the exact file the camera was told to write.
        assertEquals(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
    }

    // J57 failures: permissions refused (request code 51), and a crop that hands back no picture.
    @Test
    public void avatarFailures() throws Exception {
        UserSettingActivity activity = open();
        String before = server.avatarUrl(ACCOUNT);
        activity.findViewById(R.id.action_userIcon).performClick();
        // Nothing has been granted yet, so the icon tap requests permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(51, request.requestCode);
        // One denial is enough to refuse, even though the other permission was granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("缺少相应的权限", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // After the refusal no sheet is shown.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("actionSheet"));

        // The URI names no real file; what matters is the crop result that follows.
        Intent crop = pickFromGallery(activity, Uri.parse("content://media/external/images/media/99"));
        // A crop result without a bitmap toasts and uploads nothing, so the server's URL stays as
        // it was.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", (Bitmap) null));
        assertTrue(toastShown("未能获取到选中的图片"));
        assertEquals(before, server.avatarUrl(ACCOUNT));
    }

    // J58: a new nickname is saved, shown, and Mine is told to refresh.
    @Test
    public void setsNickname() throws Exception {
        UserSettingActivity activity = open();
        activity.findViewById(R.id.action_nickName).performClick();
        enterInDialog(activity, "大明");
        assertTrue(idleUntil(() -> "大明".equals(text(activity, R.id.tv_nickName))));
        // The nickname is saved on the server, not only shown on screen.
        assertEquals("大明", server.user(ACCOUNT).nick);
        assertTrue(broadcastSent("action_broadcast_refresh_user"));
    }

    // J59: the sheet's 女 sends sex 0.
    @Test
    public void setsSex() throws Exception {
        UserSettingActivity activity = open();
        activity.findViewById(R.id.action_sex).performClick();
        tapSheetButton(activity, "女");
        assertTrue(idleUntil(() -> "女".equals(text(activity, R.id.tv_sex))));
        assertEquals(0, server.user(ACCOUNT).sex);
    }

    // J60: an unknown code is refused with M; a good one is set once, and the row then opens nothing.
    @Test
    public void setsReferrerOnce() throws Exception {
        UserSettingActivity activity = open();
        activity.findViewById(R.id.action_referrerPhone).performClick();
        // The server refuses an unknown code, and the label stays empty.
        enterInDialog(activity, "U99999");
        assertTrue(toastShown("推荐码不存在"));
        assertEquals("", text(activity, R.id.tv_referrerPhone));

        activity.findViewById(R.id.action_referrerPhone).performClick();
        // An existing code is accepted and shown.
        enterInDialog(activity, "U10004");
        assertTrue(idleUntil(() -> "U10004".equals(text(activity, R.id.tv_referrerPhone))));
        assertEquals("U10004", server.user(ACCOUNT).invitation);

        // With a referrer already set, tapping the row opens no dialog.
        activity.findViewById(R.id.action_referrerPhone).performClick();
        // Idling flushes pending fragment work, so a dialog would be found if the tap had opened
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("SingleInputDialog"));
    }

    // J61: the rows open the phone, reset-password, about and feedback screens.
    @Test
    public void rowsOpenScreens() throws Exception {
        UserSettingActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.action_userPhone).performClick();
        Intent next = shadow.getNextStartedActivity();
        assertEquals(BindPhoneActivity.class.getName(), next.getComponent().getClassName());
        // The extra tells the phone screen to change the phone rather than bind one.
        assertEquals("action_change_phone", next.getStringExtra("action_type"));

        activity.findViewById(R.id.action_resetPwd).performClick();
        next = shadow.getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
        // Opened from settings, the reset screen takes the reset title and is pre-filled with the
        // masked phone.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
        assertEquals("重置密码", reset.getSupportActionBar().getTitle());
        assertEquals("138****0001", text(reset, R.id.et_userName));

        activity.findViewById(R.id.action_aboutUS).performClick();
        next = shadow.getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), next.getComponent().getClassName());
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, next).setup().get();
        assertEquals("Unicorn", text(about, R.id.tv_appName));
        // The version label puts a prefix before the same versionName, 1.0, that settings shows.
        assertEquals("版本 1.0", text(about, R.id.tv_versionName));

        activity.findViewById(R.id.action_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    // J62: clearing empties Glide's disk cache and refreshes the size label.
    @Test
    public void clearsCache() throws Exception {
        Glide.tearDown(); // the Glide singleton outlives a test, and with it the last test's cache directory
        // Puts a 50,000-byte file into Glide's photo cache so the size label starts above zero.
        File cached = new File(Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication()), "cached.0");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[50_000]);
        }
        UserSettingActivity activity = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        String full = text(activity, R.id.tv_cacheSize);
        activity.findViewById(R.id.action_clearCache).performClick();
        assertTrue(toastShown("清除缓存成功"));
        // The cached file itself is deleted, not just the label.
        assertFalse(cached.exists());
        assertNotEquals(full, text(activity, R.id.tv_cacheSize));
        assertEquals(CacheUtil.getInstance().getCacheSize(activity), text(activity, R.id.tv_cacheSize));
    }

    // J63: logout ends the session on the server, tells Mine (logout_user) and closes the screen.
    @Test
    public void logsOut() throws Exception {
        UserSettingActivity activity = open();
        activity.findViewById(R.id.btn_logout).performClick();
        assertTrue(idleUntil(activity::isFinishing));
        assertTrue(broadcastSent("action_broadcast_logout_user"));
        // After logout GetSession returns -81 instead of the 1 that a live session gives in
        // logoutNeedsLiveSession.
        assertEquals(-81, call("GetSession").getStatus());
    }

    // J63 rules: logged out nothing is sent; an expired session toasts M and stays.
    @Test
    public void logoutNeedsLiveSession() throws Exception {
        UserSettingActivity activity = open();
        // With loggedIn false the tap sends nothing, so the session survives and GetSession still
        // returns 1.
        GlobalState.loggedIn = false;
        activity.findViewById(R.id.btn_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, call("GetSession").getStatus());

        GlobalState.loggedIn = true;
        // Dropping every session under server.state's lock leaves the screen holding a token the
        // server no longer knows.
        synchronized (server.state) {
            server.state.sessions.clear();
        }
        activity.findViewById(R.id.btn_logout).performClick();
        assertTrue(toastShown("登录已过期，请重新登录"));
        assertFalse(activity.isFinishing());
        // A failed logout sends no logout broadcast.
        assertFalse(broadcastSent("action_broadcast_logout_user"));
    }
}
