/*
 * Takes a Coupon and a share URL from the intent, shows the share text, and fills a three-column
 * grid. The grid's image list starts with the coupon picture and grows once the item description
 * images arrive from the network. The grid's adapter and loadDescImages share the paths list, and
 * the image button shares whatever the adapter reports as checked. That sharing downloads and
 * saves each image on a worker thread, then posts one weChatShare call per saved file back to the
 * main thread through MainHandler.
 */
package com.ixnodor.unicorn.activity.coupon;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.adapter.IconAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.bean.Coupon;
import com.ixnodor.unicorn.bean.PageImage;
import com.ixnodor.unicorn.common.MainHandler;
import com.ixnodor.unicorn.ui.StatusBarUtil;
import com.ixnodor.unicorn.ui.ToastUtils;
import com.ixnodor.unicorn.util.BitmapUtils;
import com.ixnodor.unicorn.util.FileUtils;
import com.ixnodor.unicorn.util.WeChatShare;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 创建分享：勾选商品图片分享到微信，或分享领券链接
 */
public class CreatShareActivity extends AppCompatActivity {

    private Coupon coupon;
    private String shareUrl;
    /**
     * Shared with the adapter by reference; loadDescImages only appends, so the coupon picture
     * stays at index 0.
     */
    private List<String> paths = new ArrayList<>();
    private IconAdapter adapter;
    /**
     * Created once here and used both by the link button on the main thread and by runnables
     * posted from the worker thread.
     */
    private WeChatShare weChatShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creat_share);
        StatusBarUtil.setup(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("创建分享");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        weChatShare = new WeChatShare(this);
        shareUrl = getIntent().getStringExtra("share_url");
        coupon = (Coupon) getIntent().getSerializableExtra("CouponData");

        TextView shareText = findViewById(R.id.tv_share_text);
        shareText.setText(coupon.getCouponName() + "\n券后价：￥" + coupon.getDisplayPrice()
                + "\n淘口令：" + coupon.getCouponToken() + "\n" + shareUrl);

        // Added before the grid is built, so the grid starts with at least this one image while
        // the description images load.
        paths.add(coupon.getPictureUrl());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new IconAdapter(this, paths);
        recyclerView.setAdapter(adapter);
        loadDescImages(coupon.getId());

        Button imageButton = findViewById(R.id.btn_share_image);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCheckedImages();
            }
        });
        Button linkButton = findViewById(R.id.btn_share_link);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!weChatShare.shareWebpage(shareUrl, coupon.getCouponName(), null, "券后价：￥" + coupon.getDisplayPrice(), 0)) {
                    ToastUtils.show("分享失败");
                }
            }
        });
    }

    /**
     * 商品详情图也加入可选图片
     */
    private void loadDescImages(String id) {
        // The item id is spliced into the query's data parameter; Retrofit delivers these
        // callbacks on the main thread on Android, so paths and the adapter are touched on the
        // same thread as the grid.
        ApiClient.getService().fetchUrl("https://hws.m.taobao.com/cache/mtop.wdetail.getItemDescx/4.1/?data={item_num_id:" + id + "}&type=json&dataType=json").enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    for (PageImage image : PageImage.parseList(response.body())) {
                        // Entries with an empty image URL are dropped; any exception while parsing
                        // is printed and the grid is not refreshed.
                        if (!image.getImageUrl().isEmpty()) {
                            paths.add(image.getImageUrl());
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A failed request is only logged, leaving the grid with the coupon picture.
                t.printStackTrace();
            }
        });
    }

    /**
     * 勾选的图片先下载到缓存目录，再逐张交给微信
     */
    private void shareCheckedImages() {
        final ArrayList<String> checked = adapter.getCheckedPaths();
        // With nothing checked the user is told to pick images and no thread starts.
        if (checked.isEmpty()) {
            ToastUtils.show("请选择要分享的图片");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < checked.size(); i++) {
                    // Files are named by position in the checked list, e.g. two checked images
                    // give share_0.png and share_1.png in the cache directory.
                    final String path = FileUtils.saveBitmap(CreatShareActivity.this, getCacheDir().getPath(),
                            "share_" + i + ".png", BitmapUtils.loadBitmapFromUrl(checked.get(i)));
                    // A null path skips that image and the loop carries on with the rest.
                    if (path == null) {
                        continue;
                    }
                    MainHandler.get().post(new Runnable() {
                        @Override
                        public void run() {
                            weChatShare.shareImageFromPath(path, 0);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
