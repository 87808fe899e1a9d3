/*
 * Lists Friend members, each row showing a display name, a time string, the buy and child counts,
 * and a photo. RecyclerView's create and bind calls hand off to createHolder and bindHolder. These
 * fill the MemberHolder views from the item at that position.
 */
package com.ixnodor.unicorn.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.Friend;
import com.ixnodor.unicorn.global.GlideWith;

import java.util.List;

public class MemberAdapter extends RecyclerView.Adapter {

	private List< Friend > items;

	public MemberAdapter( List< Friend > items ) {
		this.items = items;
	}

	/**
	 * viewType is not read; all rows share one layout.
	 */
	public MemberHolder createHolder(ViewGroup parent, int viewType ) {
		View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_member,parent,false );
		return new MemberHolder( view );
	}

	public void bindHolder(MemberHolder holder,int position ) {
		Friend member = items.get( position );
		// The nickname is used when present. An empty or null nickname falls back to the account.
		if( TextUtils.isEmpty( member.getNick() ) ) {
			holder.titleView.setText( member.getAccount() );
		} else {
			holder.titleView.setText( member.getNick() );
		}
		holder.timeView.setText( member.getDtt() );
		// Both counts are formatted with %s, so any value prints in its string form; a buy count
		// of 3 gives "购：3".
		holder.numView.setText( String.format( "购：%s",member.getBuyCount() ) );
		holder.childNumView.setText( String.format( "人数：%s",member.getChildCount() ) );
		// An empty photo cancels a recycled holder's pending load and sets the default image directly,
		// replacing what it showed. Otherwise the default shows until the photo loads.
		if( !TextUtils.isEmpty( member.getPhoto() ) ) {
			GlideWith.with( holder.itemView ).load( member.getPhoto() ).placeholder( R.mipmap.ic_user_default ).into( holder.iconView );
		} else {
			GlideWith.with( holder.itemView ).clear( holder.iconView );
			holder.iconView.setImageResource( R.mipmap.ic_user_default );
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Holds the row views, looked up once at creation so that binds avoid repeated findViewById
	 * calls.
	 */
	class MemberHolder extends RecyclerView.ViewHolder {

		TextView titleView;
		TextView timeView;
		TextView numView;
		ImageView iconView;
		TextView childNumView;

		private MemberHolder(View view ) {
			super( view );
			titleView = view.findViewById( R.id.tv_title );
			timeView = view.findViewById( R.id.tv_time );
			numView = view.findViewById( R.id.tv_num );
			iconView = view.findViewById( R.id.iv_icon );
			childNumView = view.findViewById( R.id.tv_childNum );
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType ) {
		return createHolder( parent,viewType );
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position ) {
		// The cast holds because createHolder only builds MemberHolder.
		bindHolder( (MemberHolder) holder,position );
	}
}
