/*
 * Shows a list of ConfigItem rows in a RecyclerView, using each item's level to choose the row
 * layout. Level 1 rows are headings with a title only, and level 2 rows show a title plus an
 * amount taken from the subtitle. getItemViewType reports the level to RecyclerView, which hands
 * it to onCreateViewHolder to inflate the matching holder; binding later branches on that holder's
 * own type. Only level 2 rows take clicks, and they forward them to the listener given through
 * setListener, which may stay null.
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

public class IncomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is kept by reference, so row count and contents follow the caller's list, and
     * whoever changes it must notify the adapter.
     */
    private List<ConfigItem> items;
    private int viewType = 1;
    private OnItemClickListener listener;

    public IncomeAdapter(List<ConfigItem> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Stores the level in the viewType field as well as returning it. onCreateViewHolder and
        // onBindViewHolder branch on the row's own type, not on that field.
        return viewType = items.get(position).getLevel();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;

        // The level chooses the layout: for example, an item whose level is 2 gets
        // item_monthly_income and a MonthlyIncomeViewHolder.
        if (1 == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time, parent, false);
            holder = new TimeViewHolder(view);
        } else if (2 == viewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_monthly_income, parent, false);
            holder = new MonthlyIncomeViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ConfigItem item = items.get(position);

        // RecyclerView stored this holder's type from getItemViewType when it created the holder,
        // so the cast below always matches the class built for that type.
        if (1 == holder.getItemViewType()) {
            TimeViewHolder timeViewHolder = (TimeViewHolder) holder;
            timeViewHolder.titleView.setText(item.getTitle());
        } else if (2 == holder.getItemViewType()) {
            MonthlyIncomeViewHolder monthlyIncomeViewHolder = (MonthlyIncomeViewHolder) holder;
            monthlyIncomeViewHolder.titleView.setText(item.getTitle());
            // The money field shows the item's subtitle string.
            monthlyIncomeViewHolder.moneyView.setText(item.getSubtitle());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Passing null clears the listener, and row clicks are then ignored by the null check in
     * onClick.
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
     * The holder registers itself on the whole row view, so a tap anywhere on a level 2 row is
     * reported.
     */
    class MonthlyIncomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView, moneyView;

        private MonthlyIncomeViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            moneyView = (TextView) itemView.findViewById(R.id.tv_money);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition gives the row's place in the adapter at click time, which can
                // differ from the position it was bound at.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
