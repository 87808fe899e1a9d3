/*
 * Shows WithdrawRecord entries as rows with an amount, a time and a status. The status text comes
 * from the record itself, and its colour depends only on the record's type. The framework
 * callbacks delegate to the public createWithdrawHolder and bindWithdrawHolder, since there is a
 * single layout.
 */
package com.ixnodor.unicorn.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.WithdrawRecord;

import java.util.List;

public class WithdrawRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is kept by reference, so updates need a notify call on the adapter.
     */
    private List<WithdrawRecord> items;

    public WithdrawRecordAdapter(List<WithdrawRecord> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWithdrawHolder(parent, viewType);
    }

    public WithdrawViewHolder createWithdrawHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_withdraw_record, parent, false);
        return new WithdrawViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is valid because createWithdrawHolder builds every holder.
        bindWithdrawHolder((WithdrawViewHolder) holder, position);
    }

    public void bindWithdrawHolder(WithdrawViewHolder holder, int position) {
        WithdrawRecord item = items.get(position);

        // The amount follows a full-width yuan sign and keeps its own text form; for example, an
        // amount of 50 shows as ￥50.
        holder.amountView.setText(String.format("￥%s", item.getAmount()));
        holder.timeView.setText(item.getDtt());
        holder.statusView.setText(item.getStatusText());
        // Only type 2 gets the grey colour, and any other type value shows red. Both branches set
        // a colour so recycled rows do not carry over the previous one.
        if (item.getType() == 2) {
            holder.statusView.setTextColor(Color.parseColor("#666666"));
        } else {
            holder.statusView.setTextColor(Color.parseColor("#fa2929"));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class WithdrawViewHolder extends RecyclerView.ViewHolder {
        TextView amountView, timeView, statusView;

        private WithdrawViewHolder(View itemView) {
            super(itemView);
            amountView = (TextView) itemView.findViewById(R.id.tv_amount);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            statusView = (TextView) itemView.findViewById(R.id.tv_status);
        }
    }
}
