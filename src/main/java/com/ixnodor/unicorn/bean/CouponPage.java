/*
 * Holds one page of coupon results together with paging counters that callers set one by one;
 * nothing here parses JSON or checks that the counters agree. Only pageNo and pageSize can be read
 * back, while totalPages and totalCount can only be written.
 */
package com.ixnodor.unicorn.bean;

import java.util.ArrayList;
import java.util.List;

/***
 * @desc：优惠券分页
 */
public class CouponPage {
    private int totalPages;
    private int pageNo;         //当前页
    private int totalCount;     //总记录数
    private int pageSize;       //每页大小
    /**
     * The list starts empty, and getItems returns this same instance, so callers add coupons to it
     * directly; there is no setter.
     */
    private List<Coupon> items = new ArrayList<>();

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<Coupon> getItems() {
        return items;
    }
}
