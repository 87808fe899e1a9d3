/*
 * Binds a phone number to an already authorized third-party user, which reaches this screen as the
 * serializable "bean" extra. After the phone number passes a length check, submitBindPhone sends
 * the user's profile fields, the phone number and an optional invite code in an "OAuthSMSSend"
 * request. If the server accepts, RegisterTwoByWeChatActivity is started with the openid and this
 * screen closes. If the extra is missing, the screen shows a toast and closes right away.
 */
package com.ixnodor.unicorn.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.WechatUser;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;

public class RegisterByWeChatActivity extends AppCompatActivity {
    private Context context;
    private EditText phoneEditText;
    private EditText inviteCodeEditText;
    private Button confirmButton;
    private String phone;
    private String inviteCode;
    /**
     * This field is filled from the intent in onCreate. The request and the next screen's openid
     * extra both read from it.
     */
    private WechatUser weChatUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_by_wechat);
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("绑定手机");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        phoneEditText = findViewById(R.id.et_userName);
        inviteCodeEditText = findViewById(R.id.et_inviteCode);
        confirmButton = findViewById(R.id.btn_confirm);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless validateInput returns true, and validateInput also stores
                // the phone and invite values.
                if (validateInput())
                    submitBindPhone();
            }
        });
        Intent intent = getIntent();
        // The click listener is attached before the extra is read. When the extra is absent,
        // finish() is called but onCreate still returns normally.
        Object bean = intent.getSerializableExtra("bean");
        if (bean != null)
            weChatUser = (WechatUser) bean;
        else {
            ToastUtils.show("操作失败，请重新授权");
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean validateInput() {
        phone = phoneEditText.getText().toString().trim();
        // Only emptiness and a length of exactly 11 characters are checked here, after trimming.
        // Unlike the password registration screen, this check does not test for digits.
        if (TextUtils.isEmpty(phone) || phone.length() != 11) {
            ToastUtils.show("手机号码不正确！");
            return false;
        } else {
            inviteCode = inviteCodeEditText.getText().toString().trim();
            // An empty invite code becomes null, the same as on the password registration screen.
            if (TextUtils.isEmpty(inviteCode)) inviteCode = null;
        }
        return true;
    }

    private void submitBindPhone() { // 绑定手机
        // The profile fields nick, sex, photo, unionid and openid come straight from the user
        // object, alongside the phone number as the account.
        RequestParams params = new RequestParams("OAuthSMSSend");
        params.put("invitation", inviteCode);
        params.put("nick", weChatUser.getNickName());
        params.put("sex", weChatUser.getSex());
        params.put("photo", weChatUser.getHeadImgUrl());
        params.put("unionid", weChatUser.getUnionId());
        // Here type is the string "WeChatAndroid", while the password registration requests send
        // the integer 0.
        params.put("type", "WeChatAndroid");
        params.put("account", phone);
        params.put("openid", weChatUser.getOpenId());
        LoadingDialog.show(context);
        ApiClient.getService().postBaseApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The dialog is dismissed first, so it closes even when the handling below throws.
                LoadingDialog.dismiss();
                try {
                    if (response.isSuccessful()) {
                        BaseResponse responseEntity = response.body();
                        Log.d("RegisterActivity", "请求返回  " + responseEntity.toJson(responseEntity));
                        if (responseEntity.isSuccess()) {
                            // The follow-up screen is identified by openid, not by the phone
                            // number.
                            Intent intent = new Intent(context, RegisterTwoByWeChatActivity.class);
                            intent.putExtra("openid", weChatUser.getOpenId());
                            startActivity(intent);
                            // This screen closes after a successful request, so back navigation
                            // skips it.
                            finish();
                        } else {
                            ToastUtils.show(responseEntity.getMessage());
                        }
                    } else {
                        ToastUtils.show("网络异常，请重试");
                    }
                } catch (Exception e) {
                    ToastUtils.show("网络异常，请重试");
                    Log.e("RegisterActivity", e.toString());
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
