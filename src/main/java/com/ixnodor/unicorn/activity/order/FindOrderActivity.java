/*
 * Lets the user look up an order by its number and reports the outcome only through toasts. The
 * radio group keeps the label of the checked option in selectedType. The find button first
 * validates the typed text, then posts it to the back-end API while a loading dialog is shown.
 * validateOrderNumber must run before queryOrder, because it is what stores the trimmed number
 * that queryOrder sends.
 */
package com.ixnodor.unicorn.activity.order;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.util.Validator;

public class FindOrderActivity extends AppCompatActivity {

    private Context context;
    private RadioGroup radioGroup;
    private EditText orderNumberInput;
    private ImageButton findButton;

    /**
     * Label of the currently checked radio button, refreshed on every change; it stays null until
     * the user checks one.
     */
    private String selectedType;
    /**
     * Set by validateOrderNumber and read later by queryOrder, so it always holds the last value
     * that was checked.
     */
    private String orderNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_order);
        initToolbar();
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        orderNumberInput = (EditText) findViewById(R.id.et_order_number);
        findButton = (ImageButton) findViewById(R.id.btn_find);

        //按钮组选中事件回调
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is a view id inside this layout, so the activity-wide lookup returns
                // the RadioButton whose label is stored.
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
                selectedType = radioButton.getText().toString();
            }
        });

        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A request is sent only when the digit check passes; otherwise the validator
                // shows a toast and nothing is posted.
                if (validateOrderNumber()) {
                    queryOrder();
                }
            }
        });
    }

    private void initToolbar() {
        // context is assigned here because queryOrder later passes it to the loading dialog;
        // onCreate calls this before any click listener exists.
        context = this;
        StatusBarUtil.setup(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("找回订单");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private boolean validateOrderNumber() {
        // Surrounding whitespace is trimmed before the check, so a number typed with stray spaces
        // still passes and is sent without them.
        orderNumber = orderNumberInput.getText().toString().trim();

        if (Validator.isDigits(orderNumber)) {
            return true;
        }

        ToastUtils.show("请输入订单号！");

        return false;
    }

    private void queryOrder() {
        LoadingDialog.show(context);
        // The request carries the stored user token and an action name, plus the order number as
        // its single extra field.
        RequestParams params = new RequestParams(GlobalState.userToken, "SeekBackOrder");
        params.put("orderNum", orderNumber);
        ApiClient.getService()
                .postBackApi(params.toMap())
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // The dialog is dismissed before any branch, so it closes on every reply,
                        // including one whose handling later throws.
                        LoadingDialog.dismiss();
                        try{
                            // If response.isSuccessful() is false, the body is not read and a network error
                            // is shown.
                            if (!response.isSuccessful()) {
                                ToastUtils.show("网络异常，请重试");
                                return;
                            }
                            BaseResponse br = response.body();
                            Log.d("FindOrderActivity", "请求返回  "+ br.toJson(br));
                            // On success the server message is shown when it is non-empty,
                            // otherwise a generic success text; on failure the server message is
                            // shown as is.
                            if(br.isSuccess()){
                                if (TextUtils.isEmpty(br.getMessage())) {
                                    ToastUtils.show("操作成功");
                                } else {
                                    ToastUtils.show(br.getMessage());
                                }
                            }else{
                                ToastUtils.show(br.getMessage());
                            }
                        }catch (Exception e){
                            // A null body or an error raised while reading it ends here and
                            // produces a generic error toast instead of a crash.
                            Log.e("FindOrderActivity", e.toString());
                            e.printStackTrace();
                            ToastUtils.show("抱歉，出现异常");
                        }
                    }
                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        // A transport failure also closes the dialog, so the screen is not left
                        // blocked.
                        LoadingDialog.dismiss();
                        ToastUtils.show("网络异常，请重试");
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in initToolbar closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
