/*
 * Turns each Message into one row, showing its type as the heading, its dtt value as the time and
 * its title as the body text. A single layout serves every row, so onCreateViewHolder and
 * onBindViewHolder only delegate to the public createMessageHolder and bindMessageHolder. Text
 * colours are reset on every bind because RecyclerView reuses holders between messages.
 */
package com.ixnodor.unicorn.adapter;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.Message;

import java.util.List;

/**
 * Lists Message rows, drawing read ones in grey. A click on a row goes to an optional listener.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is held by reference, so the caller must notify the adapter after changing it.
     */
    private List<Message> items;
    private OnItemClickListener listener;

    public MessageAdapter(List<Message> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed on but not used: every row gets item_message.
        return createMessageHolder(parent, viewType);
    }

    public MessageViewHolder createMessageHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createMessageHolder is the only place this adapter builds
        // holders.
        bindMessageHolder((MessageViewHolder) holder, position);
    }

    public void bindMessageHolder(MessageViewHolder holder, int position) {
        Message item = items.get(position);

        holder.titleView.setText(item.getType());
        holder.timeView.setText(item.getDtt());
        holder.contentView.setText(item.getTitle());
        // Both branches set all three colours, so a recycled grey row does not stay grey when it
        // shows an unread message, and the reverse.
        if (item.isRead()) {
            holder.titleView.setTextColor(Color.parseColor("#999999"));
            holder.timeView.setTextColor(Color.parseColor("#999999"));
            holder.contentView.setTextColor(Color.parseColor("#999999"));
        } else {
            holder.titleView.setTextColor(Color.parseColor("#333333"));
            holder.timeView.setTextColor(Color.parseColor("#333333"));
            holder.contentView.setTextColor(Color.parseColor("#333333"));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * null is allowed; clicks are then dropped by the check in onClick.
     */
    public void setListener(@Nullable OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView, timeView, contentView;

        private MessageViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position comes from getAdapterPosition when the click happens, so it
                // reflects the row's current place in the adapter.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
