/*
 * Lists Remark items as two kinds of row, chosen by each item's count: 1 gives a time row with
 * only a title, and 2 gives a fund row with a title, an amount, a time and an amount colour.
 * getItemViewType reads the count, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it according to the holder's type. Only fund rows report clicks, through
 * the listener set by setListener.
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
import com.ixnodor.unicorn.bean.Remark;

import java.util.List;

public class DetailAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder > {

	private List< Remark > items;
	private int viewType = 1;

	public DetailAdapter( List< Remark > items ) {
		this.items = items;
	}

	/**
	 * The item's count is the view type, so RecyclerView keeps and recycles time rows and fund
	 * rows separately.
	 */
	@Override
	public int getItemViewType(int position ) {
		this.viewType = items.get( position ).getCount();
		return viewType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType ) {
		RecyclerView.ViewHolder holder = null;
		if( 1 == viewType ) {
			View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_time,parent,false );
			holder = new TimeHolder( view );
		} else if( 2 == viewType ) {
			View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_fund_detail,parent,false );
			holder = new FundHolder( view );
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position ) {
		Remark item = items.get( position );
		if( 1 == holder.getItemViewType() ) {
			TimeHolder timeHolder = (TimeHolder) holder;
			timeHolder.titleView.setText( item.getRemark() );
		} else if( 2 == holder.getItemViewType() ) {
			FundHolder fundHolder = (FundHolder) holder;
			fundHolder.titleView.setText( item.getRemark() );
			fundHolder.moneyView.setText( item.getValue() );
			fundHolder.timeView.setText( item.getDtt() );
			// note must be a colour string that Color.parseColor accepts, such as "#FF0000" or a
			// name like "red". Any other value makes it throw IllegalArgumentException during the
			// bind.
			fundHolder.moneyView.setTextColor( Color.parseColor( item.getNote() ) );
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	class FundHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView titleView;
		TextView moneyView;
		TextView timeView;

		private FundHolder(View view ) {
			super( view );
			view.setOnClickListener( this );
			titleView = view.findViewById( R.id.tv_title );
			moneyView = view.findViewById( R.id.tv_money );
			timeView = view.findViewById( R.id.tv_time );
		}

		/**
		 * Reports the current adapter position, which is RecyclerView.NO_POSITION (-1) while the
		 * row is being removed.
		 */
		@Override
		public void onClick( View v ) {
			if( listener != null ) {
				listener.onItemClick( v,getAdapterPosition() );
			}
		}
	}

	/**
	 * Time rows set no click listener, so they never reach the DetailClickListener.
	 */
	class TimeHolder extends RecyclerView.ViewHolder {

		TextView titleView;

		private TimeHolder(View view ) {
			super( view );
			titleView = view.findViewById( R.id.tv_title );
		}
	}

	private DetailClickListener listener;

	public interface DetailClickListener {
		public void onItemClick(View view, int position );
	}

	public void setListener( @Nullable DetailClickListener listener ) {
		this.listener = listener;
	}
}
