/*
 * Binds OrderInfo entries to item_order rows. Text fields come from the bean, some of them inside
 * fixed label formats, and the product picture is loaded through GlideWith into the row's
 * ImageView. The Context passed at construction is kept for those image loads. There is only one
 * row type, so the framework callbacks delegate to createOrderHolder and bindOrderHolder.
 */
package com.ixnodor.unicorn.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.OrderInfo;
import com.ixnodor.unicorn.customview.FontIconView;
import com.ixnodor.unicorn.global.GlideWith;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OrderInfo> items;
    /**
     * This context is used only for the GlideWith.with calls in bindOrderHolder.
     */
    private Context context;

    public OrderAdapter(List<OrderInfo> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, and every row is inflated from item_order.
        return createOrderHolder(parent, viewType);
    }

    public OrderViewHolder createOrderHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is valid because createOrderHolder is the only place this adapter creates
        // holders.
        bindOrderHolder((OrderViewHolder) holder, position);
    }

    public void bindOrderHolder(OrderViewHolder holder, int position) {
        OrderInfo orderInfo = items.get(position);

        holder.titleView.setText(orderInfo.getCouponName());
        // String.valueOf turns the price into text first; passing a bare int to setText would be
        // treated as a string resource id.
        holder.priceView.setText(String.valueOf(orderInfo.getPrice()));
        holder.timeView.setText(String.format("下单时间：%s", orderInfo.getShopName()));
        // Each label keeps its fixed prefix and %s inserts the getter's value as text; for
        // example, a quantity of 3 shows as x3.
        holder.numView.setText(String.format("x%s", orderInfo.getQuantity()));
        holder.orderNumView.setText(String.format("订单编号：%s", orderInfo.getDtt()));
        holder.statusView.setText(orderInfo.getOrderState());

        // the order source is checked, but no branch does anything with it
        if ("TaoBao".equals(orderInfo.getNote())) {
        } else if ("JDCOM".equals(orderInfo.getNote())) {
        } else if ("VIPCOM".equals(orderInfo.getNote())) {
        } else if ("Tmall".equals(orderInfo.getNote())) {
        }

        // TextUtils.isEmpty treats both null and "" as empty, so either case loads the launcher
        // icon instead of a URL.
        if (TextUtils.isEmpty(orderInfo.getPictureUrl())) {
            // Loading into iconView on every bind replaces whatever image a recycled row was
            // showing.
            GlideWith.with(context).load(R.mipmap.ic_launcher).into(holder.iconView);
        } else {
            GlideWith.with(context).load(orderInfo.getPictureUrl()).into(holder.iconView);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, priceView, timeView, numView, orderNumView, statusView;
        ImageView iconView;
        FontIconView sourceIconView;

        private OrderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            priceView = (TextView) itemView.findViewById(R.id.price);
            timeView = (TextView) itemView.findViewById(R.id.time);
            numView = (TextView) itemView.findViewById(R.id.num);
            sourceIconView = (FontIconView) itemView.findViewById(R.id.sourceIcon);
            orderNumView = (TextView) itemView.findViewById(R.id.tv_orderNum);
            statusView = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }
}
