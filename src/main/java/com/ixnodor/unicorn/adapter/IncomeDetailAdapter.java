/*
 * Shows ConfigItem rows in a RecyclerView, with each item's level choosing the layout. Level 1
 * rows are title-only headings, and level 2 rows are detail entries showing a title, an amount
 * from the subtitle and a time from the icon URL field. The level goes from getItemViewType to
 * onCreateViewHolder, which inflates the matching holder, and binding then branches on the
 * holder's stored type. Only detail rows take clicks, and they pass the clicked view and its
 * position to an optional listener.
 */
package com.ixnodor.unicorn.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.ConfigItem;

import java.util.List;

public class IncomeDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is kept by reference, so changes made to it by the caller show up only after the
     * adapter is notified.
     */
    private List<ConfigItem> items;
    private int viewType = 1;
    private OnItemClickListener listener;

    public IncomeDetailAdapter(List<ConfigItem> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Stores the level in the viewType field as well as returning it. Creation and binding
        // below branch on the row's own type rather than on that field.
        return viewType = items.get(position).getLevel();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;

        // Level 1 uses the shared item_time layout, and level 2 uses item_monthly_income_detail
        // with an IncomeDetailViewHolder.
        if (1 == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time, parent, false);
            holder = new TimeViewHolder(view);
        } else if (2 == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_monthly_income_detail, parent, false);
            holder = new IncomeDetailViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ConfigItem item = items.get(position);

        // The holder's type was fixed by RecyclerView when the holder was created, so each cast
        // matches the class built for that level.
        if (1 == holder.getItemViewType()) {
            TimeViewHolder timeViewHolder = (TimeViewHolder) holder;
            timeViewHolder.titleView.setText(item.getTitle());
        } else if (2 == holder.getItemViewType()) {
            IncomeDetailViewHolder incomeDetailViewHolder = (IncomeDetailViewHolder) holder;
            incomeDetailViewHolder.titleView.setText(item.getTitle());
            incomeDetailViewHolder.moneyView.setText(item.getSubtitle());
            // The time field is filled from getIconUrl, so the date text must arrive in that field
            // of the item.
            incomeDetailViewHolder.timeView.setText(item.getIconUrl());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * null is accepted and turns row clicks into no-ops.
     */
    public void setListener(@Nullable OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    class TimeViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        private TimeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
        }
    }

    /**
     * The holder is its own click handler for the whole row, so taps anywhere on a detail row are
     * reported.
     */
    class IncomeDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView, moneyView, timeView;

        private IncomeDetailViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            moneyView = (TextView) itemView.findViewById(R.id.tv_money);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position is read at click time with getAdapterPosition, not captured at bind
                // time.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
