/*
 * Shows a paged coupon grid filtered by tabs, one tab per coupon pack. The tabs come from a cached
 * pack list or from loadPacks. Selecting a tab sets the pack filter, then either restores that
 * tab's snapshot from pageCache or fetches page 1. loadCoupons posts a CouponSearch, appends the
 * coupons it gets back, advances the page counters and saves a snapshot for the tab. Scrolling to
 * the end while pages remain loads the next page, and pull-to-refresh resets the counters and
 * reloads. Loading on show starts only after onCreateView has set initialized.
 */
package com.ixnodor.unicorn.coupon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import retrofit2.Response;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.activity.coupon.CouponDetailActivity;
import com.ixnodor.unicorn.activity.coupon.SearchCouponActivity;
import com.ixnodor.unicorn.adapter.GoodsAdapter;
import com.ixnodor.unicorn.api.ApiClient;
import com.ixnodor.unicorn.api.BaseResponse;
import com.ixnodor.unicorn.api.PageResult;
import com.ixnodor.unicorn.api.RequestParams;
import com.ixnodor.unicorn.bean.AppPackage;
import com.ixnodor.unicorn.bean.Coupon;
import com.ixnodor.unicorn.bean.CouponPage;
import com.ixnodor.unicorn.customview.DividerItemDecoration;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.ui.LoadingDialog;
import com.ixnodor.unicorn.ui.PackNameDialog;
import com.ixnodor.unicorn.ui.PreferenceStore;
import com.ixnodor.unicorn.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 优惠券页面
 */
public class CouponFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    private Context context;

    private ImageButton searchButton;
    private ImageButton listModeButton;
    private ImageButton pullDownButton;

    private TabLayout tabLayout;
    private List<AppPackage> packs;
    private ArrayList<String> packNames = new ArrayList<>();
    /**
     * Number of columns shown, either 1 or 2; the grid itself always keeps 2 spans, and
     * setSpanCount changes how many spans each item takes.
     */
    private int spanCount = 2;

    TextView emptyView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private GoodsAdapter adapter;
    SwipeRefreshLayout refreshLayout;

    /**
     * keyword, sort and sortDirect go unchanged into every CouponSearch; only pack changes here,
     * set from the selected tab.
     */
    private String keyword = "";
    private String sort = "0";
    private String sortDirect = "0";
    private String pack = "";

    /**
     * currentPage is the next page to request. lastPage is the last page received.
     * totalPages comes from CountPage.
     */
    private int currentPage = 1;
    /**
     * For example, after page 3 of 5 arrives, lastPage is 3, totalPages is 5 and currentPage is 4.
     */
    private int lastPage = 0;
    private int totalPages = 0;
    /**
     * Written in onScrolled and read once scrolling stops, to tell whether the last item is on
     * screen.
     */
    private int lastVisiblePosition = 0;
    /**
     * Set at the end of onCreateView; refreshOnShow does nothing before that, because the views
     * and the adapter do not exist yet.
     */
    private boolean initialized = false;
    /**
     * Both flags are cleared only by a successful reply, so a failed load is tried again the next
     * time the fragment is shown.
     */
    private boolean needsCouponLoad = true;
    private boolean needsPackLoad = true;


    /**
     * The same list object is handed to GoodsAdapter, so every change must be followed by a notify
     * call.
     */
    private List<Coupon> coupons;
    private PreferenceStore cacheManager;
    /**
     * Keyed by tab position; each entry holds the full list loaded so far for that tab and its
     * page counters.
     */
    private SparseArray<CouponPage> pageCache;
    private int tabPosition = 0;

    public static CouponFragment newInstance() {
        return new CouponFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Index 0 is the "全部" entry, which has no pack, so tab positions match packs indexes and a
        // size of 1 means no packs are loaded yet.
        packs = new ArrayList<>();
        AppPackage allPack = new AppPackage();
        allPack.setName("全部");
        packs.add(allPack);

        coupons = new ArrayList<>();
        cacheManager = PreferenceStore.get(getActivity());
        pageCache = new SparseArray<CouponPage>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_coupon, container, false);
        searchButton = (ImageButton) view.findViewById(R.id.btn_search);
        listModeButton = (ImageButton) view.findViewById(R.id.btn_list_mode);
        pullDownButton = (ImageButton) view.findViewById(R.id.btn_pull_down);

        recyclerView = view.findViewById(R.id.recyclerView);
        refreshLayout = view.findViewById(R.id.swipeRefresh);
        emptyView = view.findViewById(R.id.emptyView);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SearchCouponActivity.class));
            }
        });
        listModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The grid has 2 spans, so giving each item a span of 1 shows two columns and a
                // span of 2 shows one; the field and the argument therefore move in opposite
                // directions.
                if (spanCount == 1){
                    spanCount = 2;
                    adapter.setViewType(2);
                    listModeButton.setImageResource(R.mipmap.ic_list_mode_one_line);
                    setSpanCount(1);
                }else {
                    spanCount = 1;
                    adapter.setViewType(1);
                    listModeButton.setImageResource(R.mipmap.ic_list_mode_two_line);
                    setSpanCount(2);
                }
            }
        });
        pullDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPackSwitchDialog();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the counters and the list, then fetches page 1; the tab's pageCache entry
                // is overwritten when the reply arrives.
                currentPage = 1;
                lastPage = 0;
                totalPages = 0;
                coupons.clear();
                adapter.notifyDataSetChanged();

                loadCoupons();
            }
        });

        tabLayout = view.findViewById(R.id.tabLayout);
        String cacheJson = cacheManager.getAsString("pack_list_json");
        // With a cached pack list the tabs are built at once; otherwise they are built when
        // loadPacks succeeds.
        if (cacheJson != null){
            packs.addAll(AppPackage.parseList(cacheJson));
            initTabs();
        }
        initRecyclerView();
        initialized = true;
        return view;
    }

    /**
     * Adds one tab and one dialog name for each entry in packs, so tab positions, packNames
     * indexes and packs indexes line up. The listener is added last, so the automatic selection of
     * the first tab does not run switchPack.
     */
    private void initTabs(){
        for (AppPackage pack : packs){
            tabLayout.addTab(tabLayout.newTab().setText(pack.getName()));
            packNames.add(pack.getName());
        }
        tabLayout.addOnTabSelectedListener(this);
    }

    private void initRecyclerView() {
        layoutManager = new GridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL));

        adapter = new GoodsAdapter(getActivity(), coupons, "coupon");
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Example: with 20 items, a lastVisiblePosition of 19 matches, since 19 + 1 equals
                // 20.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    // lastPage < totalPages stops after the final page, and the refreshing check
                    // prevents a second request while one is in flight, because the spinner is set
                    // here and cleared in both callbacks.
                    if (lastPage < totalPages && !refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(true);
                        loadCoupons();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        adapter.setListener(new GoodsAdapter.GoodsClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes coupons directly, since the adapter shows that same list.
                GlobalState.broadcastCollectCoupon(context, coupons.get(position).getCoupon());
                Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
                intent.putExtra("coupon_bean", coupons.get(position));
                startActivity(intent);
            }
        });
    }

    private void showContent(final boolean display){
        // A reply may arrive after the fragment has been detached, and then there is no activity
        // to post to.
        if (getActivity() == null){
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(display){
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showPackSwitchDialog(){
        int[] location = new int[2];
        pullDownButton.getLocationInWindow(location);
        // The dialog's vertical offset is the button's window y plus its height, so the dialog
        // opens just below the button.
        PackNameDialog dialog = PackNameDialog.newInstance(packNames, location[1] + pullDownButton.getHeight());
        if (getActivity() == null){
            return;
        }
        dialog.show(getActivity().getFragmentManager(), "SwitchPackDialog");
        dialog.setOnPackSelectedListener(new PackNameDialog.OnPackSelectedListener() {
            @Override
            public void onPackSelected(View view, int position) {
             // Selecting the tab runs onTabSelected, so picking a pack in the dialog has the same
             // effect as tapping its tab.
             tabLayout.getTabAt(position).select();
            }
        });
    }

    private void switchPack(){
        CouponPage cachePage = pageCache.get(tabPosition);
        // With no snapshot, the list is emptied and page 1 is fetched with the pack that
        // onTabSelected just set.
        if (cachePage == null){
            lastPage = 0;
            totalPages = 0;
            currentPage = 1;
            coupons.clear();
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(true);

            loadCoupons();
        }else {
            showContent(true);
            // The snapshot's pageSize holds CountPage as loadCoupons stored it, so it restores
            // totalPages, and the next request continues after the last page received.
            lastPage = cachePage.getPageNo();
            totalPages = cachePage.getPageSize();
            currentPage = lastPage + 1;
            coupons.clear();
            coupons.addAll(cachePage.getItems());
            adapter.notifyDataSetChanged();
        }
    }



    private void refreshOnShow(){
        //优惠券包
        if (initialized && needsPackLoad && packs.size() == 1){
            loadPacks();
        }
        //优惠券列表
        if (initialized && needsCouponLoad) {
            // Dismissed in both the response callback and the failure callback of loadCoupons.
            LoadingDialog.show(getActivity());
            loadCoupons();
        }
    }

    private void loadPacks(){
        RequestParams params = new RequestParams("CouponPackList");
        params.put("type", 0);
        params.put("parent", "");
        params.put("layer", 1);

        ApiClient.getService().postAppApi(params.toMap()).enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse> call,  Response<BaseResponse> response) {
                try {
                    if (!response.isSuccessful()){
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse result = response.body();
                    Log.d("CouponFragment", "请求返回  "+ result.toJson(result));
                    if (result.isSuccess()){
                        // Cleared even when the list is empty; an empty list caches nothing and
                        // builds no tabs.
                        needsPackLoad = false;
                        JSONArray jsonArray = new JSONArray(result.getDataJson());
                        if (jsonArray.length() > 0){
                            // Lets a later onCreateView build the tabs from the cache without a
                            // request.
                            cacheManager.put("pack_list_json", result.getDataJson(), 300);
                            packs.addAll(AppPackage.parseList(result.getDataJson()));
                            initTabs();
                        }
                    }else {
                        ToastUtils.show(result.getMessage());
                    }
                }catch (Exception e){
                    Log.e("CouponFragment", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }

            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    private void loadCoupons(){
        RequestParams params = new RequestParams("CouponSearch");
        params.put("pageSize", 10);
        params.put("currentPage", currentPage);
        params.put("keyword", keyword);
        params.put("sort", sort);
        params.put("sortDirect", sortDirect);
        params.put("pack", pack);

        Log.d("CouponFragment", "loadCouponData: "+ params.toMap());
        // Captured so that a reply arriving after a tab switch can be recognised as stale.
        final int requestTab = tabPosition;

        ApiClient.getService().postAppApi(params.toMap()).enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public void onResponse(retrofit2.Call<BaseResponse> call,  Response<BaseResponse> response) {
                // Placed before the stale-tab check, so a stale reply still ends the loading
                // spinner and dialog.
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                // A page for a tab left meanwhile is neither listed nor cached under the tab shown.
                if (requestTab != tabPosition){
                    return;
                }
                try {
                    if (!response.isSuccessful()){
                        ToastUtils.show("网络异常，请重试");
                        return;
                    }
                    BaseResponse result = response.body();
                    Log.d("CouponFragment", "请求返回  "+ result.toJson(result));
                    if (result.isSuccess()){
                        needsCouponLoad = false;
                        PageResult pageResult = PageResult.parse(result.getDataJson());
                        // A Length above 0 means items arrived. An empty first page shows the
                        // empty view, and an empty later page leaves the current list on screen.
                        if (pageResult.getLength() > 0){
                            showContent(true);
                            // For example, CurrentPage 2 with CountPage 4 makes currentPage 3, so
                            // scrolling can fetch pages 3 and 4.
                            lastPage = pageResult.getCurrentPage();
                            totalPages = pageResult.getCountPage();
                            currentPage = lastPage + 1;
                            coupons.addAll(Coupon.parseList(pageResult.getDataJson()));
                            adapter.notifyDataSetChanged();

                            //缓存数据
                            CouponPage couponPage = new CouponPage();
                            couponPage.setPageNo(pageResult.getCurrentPage());
                            couponPage.setPageSize(pageResult.getCountPage());
                            couponPage.setTotalCount(pageResult.getCount());
                            couponPage.setTotalPages(pageResult.getLength());
                            // Copies the whole list built so far, not just this page, so returning
                            // to the tab restores every loaded item.
                            couponPage.getItems().addAll(coupons);
                            pageCache.put(tabPosition, couponPage);
                        }else if (pageResult.getCurrentPage() <= 1){
                            showContent(false);
                        }
                    }else {
                        ToastUtils.show(result.getMessage());
                    }
                }catch (Exception e){
                    Log.e("CouponFragment", e.toString());
                    e.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }

            }

            @Override
            public void onFailure(retrofit2.Call<BaseResponse> call, Throwable t) {
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Loading happens only when the fragment becomes visible through show or hide, not on
        // first creation.
        if (hidden == false){
            refreshOnShow();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        tabPosition = tab.getPosition();
        // Tab 0 is the "全部" entry, so its pack filter is the empty string.
        if (tab.getPosition() == 0){
            pack = "";
        }else {
            pack = packs.get(tab.getPosition()).getPack();
        }
        switchPack();

    }

    /**
     * Each item takes count of the grid's 2 spans, so a count of 2 gives one item per row and a
     * count of 1 gives two; the notify call makes the grid lay out again.
     */
    private void setSpanCount(final int count){
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return count;
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
