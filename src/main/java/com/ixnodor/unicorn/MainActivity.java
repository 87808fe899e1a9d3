/*
 * Two fields carry the tab state: the fragment array and the index of the visible tab. onCreate
 * fills the array either with new instances or, after recreation, by looking up the tags "tab0" to
 * "tab3". onCheckedChanged moves visibility from that index to the checked radio button's
 * position, and onActivityResult hands results that no fragment claimed to the visible tab.
 */
package com.ixnodor.unicorn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

import com.ixnodor.unicorn.coupon.CouponFragment;
import com.ixnodor.unicorn.coupon.HomeFragment;
import com.ixnodor.unicorn.coupon.MineFragment;
import com.ixnodor.unicorn.coupon.PostageFragment;
import com.ixnodor.unicorn.ui.StatusBarUtil;

/**
 * 主界面：底部四个选项卡（首页、优惠券、9.9包邮、我的）。四个碎片启动时一并添加，只显示首页，
 * 用 hide/show 切换，这样各碎片的 onHiddenChanged 加载得以运行，“我的”的自动登录和广播接收也从启动起生效
 */
public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Array order must match the order of the radio buttons inside rg_tabs, because a button's
     * child index is used as the array index.
     */
    private Fragment[] fragments = new Fragment[4];
    private int current = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtil.setup(this);
        FragmentManager manager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fragments = new Fragment[]{HomeFragment.newInstance(), CouponFragment.newInstance(),
                    PostageFragment.newInstance(), MineFragment.newInstance()};
            FragmentTransaction transaction = manager.beginTransaction();
            for (int i = 0; i < fragments.length; i++) {
                // The restore branch finds fragments by this same "tab" plus index tag, so the two
                // must change together.
                transaction.add(R.id.container, fragments[i], "tab" + i);
                if (i > 0) {
                    transaction.hide(fragments[i]);
                }
            }
            transaction.commitNow();
        } else {
            // 重建时碎片已由 FragmentManager 恢复（含隐藏状态）
            for (int i = 0; i < fragments.length; i++) {
                fragments[i] = manager.findFragmentByTag("tab" + i);
                if (!fragments[i].isHidden()) {
                    current = i;
                }
            }
        }
        ((RadioGroup) findViewById(R.id.rg_tabs)).setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // E.g. checking the third button gives index 2, which hides the current tab and shows
        // PostageFragment.
        int index = group.indexOfChild(group.findViewById(checkedId));
        if (index == current) {
            return;
        }
        // current is updated right after commit, which runs later, so a quick second click already
        // starts from the newly chosen tab.
        getSupportFragmentManager().beginTransaction().hide(fragments[current]).show(fragments[index]).commit();
        current = index;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 碎片自己发起的请求（高 16 位带碎片序号）已由 super 送达；QQ 分享以 getActivity() 发起，结果交给发起分享的当前碎片
        if ((requestCode & 0xffff0000) == 0) {
            // Reached for e.g. requestCode 100; a code such as 0x20064 masks to 0x20000 and is
            // left to super.
            fragments[current].onActivityResult(requestCode, resultCode, data);
        }
    }
}
