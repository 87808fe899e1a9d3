/*
 * Shows a list of name/value pairs as commission rows, with the name in the title view and the
 * value in the percentage view. RecyclerView calls onCreateViewHolder and onBindViewHolder, which
 * hand off to createHolder and bindHolder. Each row's holder reports clicks to the listener set
 * through setListener, which may be null.
 */
package com.ixnodor.unicorn.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.KeyValue;

import java.util.List;

public class CommissionAdapter extends RecyclerView.Adapter {

	private List< KeyValue > commissions;

	public CommissionAdapter( List< KeyValue > commissions ) {
		// The list is kept by reference, so changes made to it show only after the caller notifies
		// the adapter.
		this.commissions = commissions;
	}

	/**
	 * viewType is not read; every row uses the same layout.
	 */
	public CommissionHolder createHolder(ViewGroup parent, int viewType ) {
		View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_commissions,parent,false );
		return new CommissionHolder( view );
	}

	public void bindHolder(CommissionHolder holder,int position ) {
		KeyValue commission = commissions.get( position );
		holder.titleView.setText( commission.getName() );
		holder.percentageView.setText( commission.getValue() );
	}

	@Override
	public int getItemCount() {
		return commissions.size();
	}

	class CommissionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView titleView;
		TextView percentageView;

		private CommissionHolder(View view ) {
			super( view );
			view.setOnClickListener( this );
			titleView = view.findViewById( R.id.title );
			percentageView = view.findViewById( R.id.percentage );
		}

		/**
		 * getAdapterPosition gives the row's current position, or RecyclerView.NO_POSITION (-1)
		 * while the item is being removed. Clicks are dropped when no listener is set.
		 */
		@Override
		public void onClick( View v ) {
			if( listener != null ) {
				listener.onItemClick( v,getAdapterPosition() );
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType ) {
		return createHolder( parent,viewType );
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position ) {
		// The cast holds because onCreateViewHolder only makes CommissionHolder instances.
		bindHolder( (CommissionHolder) holder,position );
	}

	CommissionClickListener listener;

	public interface CommissionClickListener {
		public void onItemClick(View view, int position );
	}

	public void setListener( @Nullable CommissionClickListener listener ) {
		this.listener = listener;
	}
}
