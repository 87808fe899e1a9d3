/*
 * Runs the login screen, which offers two ways to log in: phone number and password, or WeChat
 * authorization. For the password path, the login button validates the input into the account and
 * password fields and then posts a login request. A rejection with status -1 or -2 reveals an
 * image-captcha row, and the captcha key and code are sent with later attempts. For the WeChat
 * path, the SDK auth request carries a random state, and a local broadcast returns the code. The
 * code is then exchanged for the WeChat user, which goes into the OAuth login request. On success,
 * either path stores the token in GlobalState, saves login flags to YmPrefs, broadcasts a user
 * refresh and finishes.
 */
package com.ixnodor.unicorn.activity.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.WechatUser;
import com.ixnodor.unicorn.global.GlideWith;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.YmPrefs;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.util.BitmapUtils;
import com.ixnodor.unicorn.util.WeChatShare;
import com.ixnodor.unicorn.util.Validator;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * 用户登录
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous listeners and Retrofit callbacks can use it for
     * intents, dialogs and image loading.
     */
    private Context context;
    private EditText accountInput, passwordInput; // "账号&密码"输入框
    private Button loginButton; // "登录"按钮
    private TextView findPwdView, registerView; // 找回密码、注册入口

    private View verifyLayout; // 图片验证布局
    private EditText verifyCodeInput; // 图片验证码输入框
    private ImageView verifyImage; // 图片验证图
    /**
     * verifyKey comes from the latest fetchVerifyCode response and is replaced on each refresh, so
     * the login sends the key of the captcha currently shown; verifyCode is read from the input
     * only at login time.
     */
    private String verifyKey, verifyCode; // 图片验证信息

    private LinearLayout wxLoginButton; // 微信登录按钮
    private IWXAPI wxApi; // 微信API
    /**
     * Set once per activity instance in onCreate; a WeChat result broadcast is acted on only if it
     * echoes this exact value.
     */
    private String wxState; // state随机数

    /**
     * Filled by validateInput and read by loginWithPassword, so validation must run first on each
     * attempt.
     */
    private String account, password; // 账号&密码

    /**
     * Becomes true after the server rejects a login with status -1 or -2 and is never reset, so
     * every later attempt from this screen includes the captcha fields.
     */
    private boolean needVerifyCode = false; // 标识是否需要输入验证码登录

    /**
     * Binds the views and click handlers, then sets up WeChat in an order that matters: the state
     * is generated before the receiver is registered, because the receiver dereferences wxState on
     * every broadcast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        StatusBarUtil.setup(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("登录");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        accountInput = (EditText) findViewById(R.id.et_userName);
        passwordInput = (EditText) findViewById(R.id.et_userPassword);
        loginButton = (Button) findViewById(R.id.btn_confirm);
        findPwdView = (TextView) findViewById(R.id.action_findPwd);
        registerView = (TextView) findViewById(R.id.action_register);

        verifyLayout = findViewById(R.id.layout_verify_code);
        verifyCodeInput = (EditText) findViewById(R.id.et_verifyCode);
        verifyImage = (ImageView) findViewById(R.id.action_send_verify_code);

        wxLoginButton = findViewById(R.id.action_wxLogin);

        verifyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchVerifyCode();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) { // 登录，输入校验
                    loginWithPassword();
                }
            }
        });
        findPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ResetPasswordActivity.class);
                intent.putExtra("action", "findPwd");
                startActivity(intent);
            }
        });
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, RegisterActivity.class));
            }
        });
        wxLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendWxAuthRequest();
            }
        });

        wxState = generateWxState(); // 生成state随机数
        registerWxApi(context); // 注册到微信api
        registerWxReceiver(); // 注册广播接收器
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate, so a destroyed activity no longer receives
        // login-code broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wxLoginReceiver);
    }

    /**
     * EditText输入校验
     */
    private boolean validateInput() {
        // Only the ends are trimmed; the number must be exactly 11 characters, for example
        // "13800000000" passes while a 10-digit entry shows the toast and stops the login.
        account = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(account) || account.length() != 11) {
            ToastUtils.show("手机号码不正确！");
            return false;
        }
        password = passwordInput.getText().toString().trim();
        // The length rule lives in Validator.isPasswordLength; the message shown refers to 6 to 12
        // characters.
        if (!Validator.isPasswordLength(password)) {
            ToastUtils.show("请输入6位至12位长度的密码！");
            return false;
        }
        return true;
    }

    /**
     * 注册到微信API
     */
    private void registerWxApi(Context context) {
        // The same app id from WeChatShare is used to create the API object and to register it,
        // and sendWxAuthRequest relies on this object.
        wxApi = WXAPIFactory.createWXAPI(context, WeChatShare.appId);
        wxApi.registerApp(WeChatShare.appId);
    }

    /**
     * 微信授权
     */
    private void sendWxAuthRequest() {
        // Stops early with a toast when WeChat is absent, since the auth request could not be
        // handled.
        boolean isInstalled = wxApi.isWXAppInstalled();
        if (!isInstalled) {
            ToastUtils.show("手机未安装微信");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo"; // 应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
        // The state goes out with the request so that the code broadcast back can be matched to
        // this activity instance.
        req.state = wxState;
        wxApi.sendReq(req);
    }

    /**
     * 注册广播接收器
     */
    private void registerWxReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // This action string must match the one checked in wxLoginReceiver and used by whatever
        // sends the code broadcast.
        intentFilter.addAction("action_broadcast_wx_login_code");
        LocalBroadcastManager.getInstance(this).registerReceiver(wxLoginReceiver, intentFilter);
    }

    /**
     * 广播接收器
     */
    private BroadcastReceiver wxLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 只接受本次授权请求的state，其他state的code不登录
            if ("action_broadcast_wx_login_code".equals(intent.getAction())
                    && wxState.equals(intent.getStringExtra("wx_login_state"))) {
                // The code is a one-off value that fetchWxUser sends to the server, which returns
                // the WeChat user.
                String code = intent.getStringExtra("wx_login_code");
                fetchWxUser(code); // 请求获取微信用户信息
            }
        }
    };

    /**
     * 生成state随机数
     */
    private String generateWxState() {
        // Builds a token such as "better1000042" from a millisecond count of 1000000 plus a random
        // offset of 42 in the range 0 to 9999. A recreated activity gets a new value, so a
        // broadcast meant for an earlier instance is ignored.
        SecureRandom random = new SecureRandom();
        int result = random.nextInt(10000);
        return String.format("better%s", System.currentTimeMillis() + result);
    }

    /**
     * 保存用户信息
     */
    private void saveWxUserInfo(WechatUser user) {
        // Stores the WeChat identifiers before the OAuth login starts, so they are saved even if
        // that login later fails.
        YmPrefs.put("wx_openid", user.getOpenId()); // 保存openid
        YmPrefs.put("wx_unionid", user.getUnionId()); // 保存unionid

        loginWithWxUser(user); // 发起微信登录
    }

    /**
     * 接口：登录（用户名、密码）
     */
    private void loginWithPassword() {
        RequestParams requestParams = new RequestParams("Login2");
        requestParams.put("account", account); // 用户名
        requestParams.put("password", password); // 密码
        requestParams.put("type", 0); // 登录类型
        requestParams.put("client", 5); // 登录客户端
        // The captcha key and code are added only once the server has asked for them; until then,
        // the request carries just the credentials, login type and client id.
        if (needVerifyCode) {
            // 读取输入的图片验证码
            verifyCode = verifyCodeInput.getText().toString().trim();
            requestParams.put("verifyKey", verifyKey);
            requestParams.put("code", verifyCode);
        }
        LoadingDialog.show(context);
        // The callback runs after the request finishes, and every branch dismisses the loading
        // dialog first, including a non-2xx response and a network failure.
        Call<BaseResponse> call = ApiClient.getService().postBaseApi(requestParams.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                LoadingDialog.dismiss();
                try {
                    // A null body or a malformed response throws inside this try block and ends up
                    // in the catch below, showing the same retry toast.
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse baseResponse = response.body();
                    Log.d("LoginActivity", "请求返回  " + baseResponse.toJson(baseResponse));
                    // 请求错误
                    if (!baseResponse.isSuccess()) {
                        // Any failure shows the server message; only statuses -1 and -2 also
                        // reveal the captcha row and load a new image, and any other status leaves
                        // the form unchanged.
                        ToastUtils.show(baseResponse.getMessage());
                        // 如果需要验证码
                        if (baseResponse.getStatus() == -1
                                || baseResponse.getStatus() == -2) {
                            needVerifyCode = true;
                            verifyLayout.setVisibility(View.VISIBLE);
                            fetchVerifyCode();
                        }
                        return;
                    }
                    // 请求成功：账号密码登录
                    YmPrefs.put("login_mode", "login_default");
                    // The data string is the session token used by the rest of the app; a user
                    // refresh is broadcast after the credentials and auto-login flag are stored.
                    GlobalState.userToken = baseResponse.getDataString();
                    // 保存账号&密码
                    GlobalState.userAccount = account;
                    YmPrefs.put("account", account);
                    // The password is saved together with the auto_login flag, so a later
                    // automatic login has both values.
                    YmPrefs.put("pwd", password);
                    YmPrefs.put("auto_login", true);
                    GlobalState.broadcastRefreshUser(context);
                    finish();
                } catch (Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e("LoginActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * 接口：登录（微信开放平台）
     */
    private void loginWithWxUser(WechatUser user) {
        // This call does not show a loading dialog itself; it dismisses the one fetchWxUser left
        // open on its success path.
        RequestParams requestParams = new RequestParams("OAuthLogin2");
        // The invitation code is always sent as null from this screen.
        requestParams.put("invitation", null);    // 邀请码
        requestParams.put("nick", user.getNickName());    // 用户昵称
        requestParams.put("sex", user.getSex());    // 性别
        requestParams.put("photo", user.getHeadImgUrl());    // 用户头像
        requestParams.put("unionid", user.getUnionId());
        requestParams.put("openid", user.getOpenId());
        requestParams.put("client", 5);    // 登录客户端
        Call<BaseResponse> call = ApiClient.getService().postBaseApi(requestParams.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Closes the dialog that fetchWxUser opened, which stays visible throughout the
                // two requests of the WeChat flow.
                LoadingDialog.dismiss();
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse baseResponse = response.body();
                    Log.d("LoginActivity", "请求返回  " + baseResponse.toJson(baseResponse));
                    // 请求错误
                    if (!baseResponse.isSuccess()) {
                        // Every unsuccessful OAuth response leads to the binding screen, which
                        // gets the fetched user under the extra "bean"; this login screen then
                        // finishes.
                        ToastUtils.show(baseResponse.getMessage());
                        // 微信未绑定手机：去绑定
                        Intent intent = new Intent(context, RegisterByWeChatActivity.class);
                        intent.putExtra("bean", user);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // 请求成功：微信开放平台登录
                    YmPrefs.put("login_mode", "login_WeChat");
                    // Unlike the password path, no account or password is stored here; only the
                    // login mode, token and auto-login flag change.
                    GlobalState.userToken = baseResponse.getDataString();
                    YmPrefs.put("auto_login", true);
                    GlobalState.broadcastRefreshUser(context);
                    finish();
                } catch (Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e("LoginActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * 接口：获取微信信息
     */
    private void fetchWxUser(String code) {
        RequestParams requestParams = new RequestParams("GetWechatUser");
        requestParams.put("code", code);
        requestParams.put("type", "WeChatAndroid");
        // The dialog is dismissed on every failure branch below, but not on success, where the
        // chained OAuth login takes over.
        LoadingDialog.show(context);
        Call<BaseResponse> call = ApiClient.getService().postBaseApi(requestParams.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()) {
                        LoadingDialog.dismiss();
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse baseResponse = response.body();
                    Log.d("LoginActivity", "请求返回  " + baseResponse.toJson(baseResponse));
                    if (baseResponse.isSuccess()) {
                        // Parses the data JSON into a WechatUser; a parse exception falls through
                        // to the catch, which dismisses the dialog.
                        WechatUser user = WechatUser.parse(baseResponse.getDataJson());
                        saveWxUserInfo(user);
                    } else {
                        LoadingDialog.dismiss();
                        ToastUtils.show(baseResponse.getMessage());
                    }
                } catch (Exception e) {
                    LoadingDialog.dismiss();
                    ToastUtils.show("网络异常，请重试");
                    Log.e("LoginActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * 接口：获取图片验证码
     */
    private void fetchVerifyCode() {
        RequestParams requestParams = new RequestParams("GetVerifyCode");
        // Both parameters are sent as empty strings.
        requestParams.put("length", "");
        requestParams.put("outTime", "");
        Call<BaseResponse> call = ApiClient.getService().postBaseApi(requestParams.toMap());
        call.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // No dialog is shown before this request, so the dismiss here only closes one that
                // another request left open.
                LoadingDialog.dismiss();
                try {
                    if (!response.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse baseResponse = response.body();
                    Log.d("LoginActivity", "请求返回[图片验证码]  " + baseResponse.toJson(baseResponse));
                    if (baseResponse.isSuccess()) {
                        // 成功：显示图片
                        JSONObject body = new JSONObject(baseResponse.getDataJson());
                        // The response data is a JSON object: "key" identifies the captcha for the
                        // next login, and "value" is the image as Base64.
                        verifyKey = body.getString("key");
                        // Decodes the Base64 image and loads it into the same ImageView the user
                        // taps to request a new captcha.
                        GlideWith.with(context)
                                .load(BitmapUtils.decodeBase64(body.getString("value")))
                                .into(verifyImage);
                    } else {
                        ToastUtils.show(baseResponse.getMessage());
                    }
                } catch (Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e("LoginActivity", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常");
            }
        });
    }
}
