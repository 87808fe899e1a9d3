/*
 * Shows a paged coupon list with one tab per coupon pack, fetched from the app API through
 * Retrofit. Tabs come from a pack list read from the preference store or requested from the
 * server, and they are always led by a "全部" entry whose index 0 means no pack filter. Selecting a
 * tab sets the pack filter and then either restores that tab's pages from pageCache or clears the
 * list and requests page 1. Scrolling to the last item requests the next page. The shared fields
 * currentPage, lastPage and totalPages are set by each successful response and decide both the
 * next request and whether more pages remain.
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

import retrofit2.Call;
import retrofit2.Callback;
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
 * Acts as the listener for its own TabLayout, but populateTabs registers it only after the tabs
 * are added, so the selection TabLayout makes while tabs are added does not reach onTabSelected.
 */
public class PostageFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    private Context appContext;
    private ImageButton searchButton;
    private ImageButton listModeButton;
    private ImageButton pullDownButton;
    private TabLayout tabLayout;

    private RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    TextView emptyView;
    private GoodsAdapter couponAdapter;
    private List<AppPackage> packs;
    /**
     * Holds the tab titles in tab order. The picker dialog's index is used directly as a tab
     * index, so this list must stay aligned with the tabs.
     */
    private ArrayList<String> packNames = new ArrayList<>();

    private GridLayoutManager layoutManager;
    private List<Coupon> coupons;
    /**
     * 2 shows two items per row and 1 shows one item per row, matching the adapter view type set
     * together with it.
     */
    private int listMode = 2;

    private String keyword = "";
    private String sortField = "0";
    private String sortDirection = "0";
    private String packName = "";

    /**
     * The page number sent in the next request; after each successful load it is lastPage + 1.
     */
    private int currentPage = 1;
    /**
     * The last page received and the page count the server reported. Endless scrolling fetches
     * only while lastPage < totalPages, and the values 0 and 0 mean nothing has loaded yet.
     */
    private int lastPage = 0;
    private int totalPages = 0;
    /**
     * Updated on every scroll and compared with the item count when scrolling stops.
     */
    private int lastVisiblePosition = 0;

    private PreferenceStore settingsStore;
    /**
     * Keyed by tab index, each entry holds the last page number, the page count and the whole
     * accumulated list, so a tab can be restored without a request.
     */
    private SparseArray<CouponPage> pageCache;
    /**
     * viewCreated holds loading back until the views exist. firstLoad stays true until a coupon
     * response succeeds, and packListPending stays true until a pack list response succeeds.
     */
    private boolean viewCreated = false;
    private boolean firstLoad = true;
    private boolean packListPending = true;
    private int selectedTab = 0;

    public static PostageFragment newInstance()
    {
        return new PostageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getContext();
        packs = new ArrayList<>();
        // This entry takes index 0 in packs and therefore tab 0, which onTabSelected treats as no
        // pack filter.
        AppPackage packAll = new AppPackage();
        packAll.setName("全部");
        packs.add(packAll);
        coupons = new ArrayList<>();

        settingsStore = PreferenceStore.get(getActivity());
        pageCache = new SparseArray<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_postage, container, false);
        searchButton = (ImageButton) rootView.findViewById(R.id.btn_search);
        listModeButton = (ImageButton) rootView.findViewById(R.id.btn_list_mode);
        pullDownButton = (ImageButton) rootView.findViewById(R.id.btn_pull_down);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SearchCouponActivity.class));
            }
        });
        listModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // In the two-span grid, span size 2 gives one item per row and span size 1 gives
                // two.
                if (listMode == 1) {
                    listMode = 2;
                    couponAdapter.setViewType(2);
                    listModeButton.setImageResource(R.mipmap.ic_list_mode_one_line);
                    setSpanCount(1);
                } else {
                    listMode = 1;
                    couponAdapter.setViewType(1);
                    listModeButton.setImageResource(R.mipmap.ic_list_mode_two_line);
                    setSpanCount(2);
                }
            }
        });
        pullDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPackPicker();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Pull-to-refresh restarts the current tab from page 1. The spinner stays on until
                // loadCoupons gets a response, and the next successful page replaces the tab's
                // cache entry.
                currentPage = 1;
                totalPages = 0;
                lastPage = 0;
                coupons.clear();
                couponAdapter.notifyDataSetChanged();
                loadCoupons();
            }
        });

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        // A cached pack list builds the tabs at once. packs then holds more than the single
        // default entry, which keeps loadOnShow from requesting the list again.
        String packListCache = settingsStore.getAsString("pack_list_json");
        if (packListCache != null) {
            packs.addAll(AppPackage.parseList(packListCache));
            populateTabs();
        }

        setupRecyclerView();
        viewCreated = true;
        return rootView;
    }

    private void populateTabs() {
        // Tabs are added in packs order, so a tab's position is also its index in packs and in
        // packNames.
        for (AppPackage pack : packs) {
            tabLayout.addTab(tabLayout.newTab().setText(pack.getName()));
            packNames.add(pack.getName());
        }
        tabLayout.addOnTabSelectedListener(this);
    }

    private void setupRecyclerView() {
        // The grid keeps two spans; setSpanCount changes how many of those spans each item takes,
        // not the span count itself.
        layoutManager = new GridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL));

        couponAdapter = new GoodsAdapter(getActivity(), coupons, "coupon");
        recyclerView.setAdapter(couponAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // 实现列表循环加载增加
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires only when scrolling stops with the last item visible. For example, with 20
                // items a lastVisiblePosition of 19 gives 19 + 1 == 20.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == couponAdapter.getItemCount()) {
                    // The refreshing check keeps a second request from starting while one is in
                    // flight, because the spinner stays on until the response arrives.
                    if (lastPage < totalPages && !refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(true);
                        loadCoupons();
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 列表最后一个元素位置
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        couponAdapter.setListener(new GoodsAdapter.GoodsClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes coupons directly, which is the same list the adapter was built
                // with.
                GlobalState.broadcastCollectCoupon(appContext, coupons.get(position).getCoupon());
                Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
                intent.putExtra("coupon_bean", coupons.get(position));
                startActivity(intent);
            }
        });
    }

    private void showContent(boolean visible) {
        if (getActivity() == null)
            return;
        // Switches the views on the UI thread; true shows the list and false shows the empty view.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (visible) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showPackPicker() {
        int[] location = new int[2];
        pullDownButton.getLocationInWindow(location);
        // offsetY is the button's bottom edge in window coordinates, used to place the dialog
        // below it. For example, a top of 120 and a height of 48 give 168.
        int offsetY = location[1] + pullDownButton.getHeight();
        PackNameDialog dialog = PackNameDialog.newInstance(packNames, offsetY);
        if (getActivity() == null)
            return;
        dialog.show(getActivity().getFragmentManager(), "SwitchPackDialog");
        dialog.setOnPackSelectedListener(new PackNameDialog.OnPackSelectedListener() {
            @Override
            public void onPackSelected(View view, int index) {
                // Selecting the tab runs onTabSelected, which sets the pack filter and then
                // reloads or restores the list.
                tabLayout.getTabAt(index).select();
            }
        });
    }

    private void switchPack() {
        // selectedTab is set by onTabSelected just before this call.
        CouponPage pageRecord = pageCache.get(selectedTab);
        // With no cached pages, paging is reset and page 1 is requested with the spinner on.
        if (pageRecord == null) {
            currentPage = 1;
            lastPage = 0;
            totalPages = 0;
            coupons.clear();
            couponAdapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(true);
            loadCoupons();
        } else {
            showContent(true);
            // With cached pages, the list and paging are restored without a request; the record's
            // page size field holds the page count as loadCoupons stored it. For example, cached
            // page 3 of 7 gives lastPage 3, totalPages 7 and currentPage 4.
            lastPage = pageRecord.getPageNo();
            totalPages = pageRecord.getPageSize();
            currentPage = lastPage + 1;
            coupons.clear();
            coupons.addAll(pageRecord.getItems());
            couponAdapter.notifyDataSetChanged();
        }
    }

    private void loadOnShow() {
        // The pack list is requested only while none has loaded and packs holds just the default
        // entry, which means no cached list was found.
        if (viewCreated && packListPending && packs.size() == 1)
            loadPackList();
        // LoadingDialog is dismissed in both callbacks of loadCoupons.
        if (viewCreated && firstLoad) {
            LoadingDialog.show(getActivity());
            loadCoupons();
        }
    }

    private void loadPackList() {
        RequestParams params = new RequestParams("CouponPackList");
        params.put("type", 0);
        params.put("parent", "");
        params.put("layer", 1);
        ApiClient.getService().postAppApi(params.toMap()).enqueue(new Callback<BaseResponse>() {
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> resp) {
                try {
                    if (!resp.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    } else {
                        BaseResponse response = resp.body();
                        Log.d("PostageFragment", "请求返回  " + response.toJson(response));
                        if (response.isSuccess()) {
                            // Any successful response clears the pending flag, even an empty
                            // array, so the list is not requested again on the next show.
                            packListPending = false;
                            JSONArray jsonArray = new JSONArray(response.getDataJson());
                            if (jsonArray.length() > 0) {
                                // Only a non-empty list is cached and turned into tabs.
                                settingsStore.put("pack_list_json", response.getDataJson(), 300);
                                packs.addAll(AppPackage.parseList(response.getDataJson()));
                                populateTabs();
                            }
                        } else {
                            ToastUtils.show(response.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    Log.e("PostageFragment", ex.toString());
                    ex.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            public void onFailure(Call<BaseResponse> call, Throwable t) {
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    private void loadCoupons() {
        RequestParams params = new RequestParams("CouponSearch");
        // Ten items per page; currentPage picks which page.
        params.put("pageSize", 10);
        params.put("currentPage", currentPage);
        params.put("keyword", keyword);
        params.put("sort", sortField);
        params.put("sortDirect", sortDirection);
        params.put("channel", "channel99");
        params.put("pack", packName);
        // Records the tab at request time so a late response can be compared with the tab shown
        // now.
        final int requestTab = selectedTab;
        ApiClient.getService().postAppApi(params.toMap()).enqueue(new Callback<BaseResponse>(){
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> resp) {
                // The spinner and loading dialog are cleared before the tab check, so a response
                // for another tab still ends the loading state.
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                // A page for a tab left meanwhile is neither listed nor cached under the tab shown.
                if (requestTab != selectedTab)
                    return;
                try {
                    if (!resp.isSuccessful()) {
                        ToastUtils.show("网络异常，请重试");
                        return;
                    } else {
                        BaseResponse response = resp.body();
                        Log.d("PostageFragment", "请求返回  " + response.toJson(response));
                        if (response.isSuccess()) {
                            // firstLoad clears only on a successful response, so a failed first
                            // load is tried again the next time the fragment is shown.
                            firstLoad = false;
                            PageResult pageResult = PageResult.parse(response.getDataJson());
                            if (pageResult.getLength() > 0) {
                                showContent(true);
                                // For example, page 2 of 5 gives lastPage 2, totalPages 5 and
                                // currentPage 3, and the new items are appended to the list.
                                lastPage = pageResult.getCurrentPage();
                                totalPages = pageResult.getCountPage();
                                currentPage = lastPage + 1;
                                coupons.addAll(Coupon.parseList(pageResult.getDataJson()));
                                couponAdapter.notifyDataSetChanged();
                                // The record takes the whole accumulated list, not just this page,
                                // so switchPack can restore every page loaded so far. The page
                                // count goes into the page size field, which switchPack reads back
                                // as totalPages.
                                CouponPage pageRecord = new CouponPage();
                                pageRecord.setPageNo(pageResult.getCurrentPage());
                                pageRecord.setPageSize(pageResult.getCountPage());
                                pageRecord.setTotalCount(pageResult.getCount());
                                pageRecord.setTotalPages(pageResult.getLength());
                                pageRecord.getItems().addAll(coupons);
                                pageCache.put(selectedTab, pageRecord);
                            } else if (pageResult.getCurrentPage() <= 1) {
                                showContent(false);
                            }
                        } else {
                            ToastUtils.show(response.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    Log.e("PostageFragment", ex.toString());
                    ex.printStackTrace();
                    ToastUtils.show("抱歉，出现异常");
                }
            }

            public void onFailure(Call<BaseResponse> call, Throwable t) {
                refreshLayout.setRefreshing(false);
                LoadingDialog.dismiss();
                ToastUtils.show("网络异常，请重试");
            }
        });
    }

    /**
     * Loading starts only here, when the fragment becomes visible, and loadOnShow decides what
     * still needs loading.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadOnShow();
        }
    }

    public void onTabSelected(TabLayout.Tab tab) {
        // The tab position serves both as the pageCache key and as the index into packs.
        selectedTab = tab.getPosition();
        if (tab.getPosition() == 0) {
            packName = "";
        } else {
            packName = packs.get(tab.getPosition()).getPack();
        }
        switchPack();
    }

    public void onTabUnselected(TabLayout.Tab tab) {

    }

    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Every item takes spanSize of the grid's two spans, and notifyDataSetChanged makes the
     * existing rows lay out again.
     */
    private void setSpanCount(final int spanSize) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            public int getSpanSize(int position) {
                return spanSize;
            }
        });
        couponAdapter.notifyDataSetChanged();
    }
}
