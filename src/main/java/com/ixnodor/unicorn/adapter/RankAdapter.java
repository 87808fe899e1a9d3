/*
 * Lists Income entries as member rows, showing a name from getRemark and a joined or not-joined
 * status from isPaid. There is one layout, so the framework callbacks hand off to createRankHolder
 * and bindRankHolder, and each bind sets both text and colour on the status view.
 */
package com.ixnodor.unicorn.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.Income;

import java.util.List;

public class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is kept by reference, so the row count follows the caller's list.
     */
    private List<Income> items;

    public RankAdapter(List<Income> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRankHolder(parent, viewType);
    }

    public RankViewHolder createRankHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member_rank, parent, false);
        return new RankViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createRankHolder.
        bindRankHolder((RankViewHolder) holder, position);
    }

    public void bindRankHolder(RankViewHolder holder, int position) {
        Income item = items.get(position);

        holder.nameView.setText(item.getRemark());
        holder.statusView.setText(item.isPaid() ? "已加盟" : "未加盟");
        // Paid entries get a grey status and unpaid ones pink. The colour is set in both branches
        // so a recycled row never keeps the previous entry's colour.
        if (item.isPaid()) {
            holder.statusView.setText("已加盟");
            holder.statusView.setTextColor(Color.parseColor("#666666"));
        } else {
            holder.statusView.setText("未加盟");
            holder.statusView.setTextColor(Color.parseColor("#FF4081"));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class RankViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, statusView;

        private RankViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.rankName);
            statusView = (TextView) itemView.findViewById(R.id.rankStatus);
        }
    }
}
