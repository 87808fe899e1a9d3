/*
 * Shows Coupon goods in one of two layouts, picked for the whole list by setViewType: 1 gives the
 * one-line layout and any other value gives the two-line one. Each bind fills the sales count, the
 * current price and the struck-through original price, and loads the picture with Glide. It shows
 * or hides the coupon label and original price by coupon type, and builds a title whose first
 * character is coloured red. Row clicks go to the listener from setListener.
 */
package com.ixnodor.unicorn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.Coupon;
import com.ixnodor.unicorn.customview.FontIconView;

import java.util.List;

public class GoodsAdapter extends RecyclerView.Adapter {

	private String category;
	private List< Coupon > items;
	private Context context;
	private int viewType;

	/**
	 * The field starts at 0, which picks the two-line layout. A change reaches existing rows only
	 * when RecyclerView next asks for their type, so the caller must notify the adapter for those
	 * rows to switch layout.
	 */
	public void setViewType( int viewType ) {
		this.viewType = viewType;
	}

	public GoodsAdapter(Context context, List< Coupon > items, String category ) {
		this.items = items;
		this.category = category;
		this.context = context;
	}

	/**
	 * Every position reports the same type, so all rows share one layout at any time.
	 */
	@Override
	public int getItemViewType( int position ) {
		return viewType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
		return createHolder( parent,viewType );
	}

	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
		bindHolder( (GoodsHolder) holder,position );
	}

	/**
	 * Reads the field rather than the viewType parameter; the two agree because getItemViewType
	 * returns the field.
	 */
	public GoodsHolder createHolder( ViewGroup parent, int viewType ) {
		View view = null;
		if( 1 == this.viewType ) {
			view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_one_line_goods,parent,false );
		} else {
			view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_two_line_goods,parent,false );
		}
		return new GoodsHolder( view );
	}

	public void bindHolder( GoodsHolder holder, int position ) {
		Coupon coupon = items.get( position );
		holder.monthlySalesView.setText( String.format( "月销%s件",coupon.getSales() ) );
		holder.prePriceView.setText( String.format( "￥%s",coupon.getDisplayPrice() ) );
		holder.priceView.setText( String.format( "原价:%s",coupon.getPrice() ) );
		// setPaintFlags replaces all existing flags, so strike-through and anti-aliasing are the
		// only flags left on the original price.
		holder.priceView.setPaintFlags( Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG );
		Glide.with( context ).load( coupon.getPictureUrl() ).into( holder.icon );

		// Coupons of type "优惠" show no coupon label, and show their original price only when the
		// amount is positive; every other type shows both.
		if( "优惠".equals( coupon.getType() ) ) {
			holder.couponView.setVisibility( View.GONE );
			if( coupon.getAmount() <= 0 ) {
				holder.priceView.setVisibility( View.GONE );
			} else {
				holder.priceView.setVisibility( View.VISIBLE );
			}
		} else {
			holder.couponView.setVisibility( View.VISIBLE );
			holder.priceView.setVisibility( View.VISIBLE );
			// The cast drops the fraction, so an amount of 5.9 shows as 5.
			holder.couponView.setText( String.format( "%s元券",(int) coupon.getAmount() ) );
		}

		// TaoBao and Tmall put their icon string in front of the coupon name, JDCOM and VIPCOM show
		// the name alone; origins not listed get the TaoBao icon string.
		if( "TaoBao".equals( coupon.getOrigin() ) ) {
			holder.titleIcon.setText( context.getResources().getString( R.string.ic_taobao ) + coupon.getCouponName() );
		} else if( "Tmall".equals( coupon.getOrigin() ) ) {
			holder.titleIcon.setText( context.getResources().getString( R.string.ic_tmall ) + coupon.getCouponName() );
		} else if( "JDCOM".equals( coupon.getOrigin() ) || "VIPCOM".equals( coupon.getOrigin() ) ) {
			holder.titleIcon.setText( coupon.getCouponName() );
		} else {
			holder.titleIcon.setText( context.getResources().getString( R.string.ic_taobao ) + coupon.getCouponName() );
		}

		// Colours only the first character red. That is the platform icon glyph when one was
		// prefixed, and otherwise the first character of the coupon name.
		SpannableString spannableString = new SpannableString( holder.titleIcon.getText() );
		spannableString.setSpan( new ForegroundColorSpan( Color.RED ),0,1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
		holder.titleIcon.setText( spannableString );
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	class GoodsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		FontIconView titleIcon;
		ImageView icon;
		TextView prePriceView;// 现价
		TextView monthlySalesView;// 月销量
		TextView couponView;// 优惠券面额
		TextView priceView;// 原价

		public GoodsHolder( View itemView ) {
			super( itemView );
			itemView.setOnClickListener( this );
			titleIcon = itemView.findViewById( R.id.title );
			icon = itemView.findViewById( R.id.icon );
			prePriceView = itemView.findViewById( R.id.pre_price );
			monthlySalesView = itemView.findViewById( R.id.monthly_sales );
			couponView = itemView.findViewById( R.id.coupon_money );
			priceView = itemView.findViewById( R.id.tv_price );
		}

		/**
		 * Passes the current adapter position, or RecyclerView.NO_POSITION (-1) for a row that is
		 * being removed.
		 */
		@Override
		public void onClick( View v ) {
			if( listener != null ) {
				listener.onItemClick( v,getAdapterPosition() );
			}
		}
	}

	private GoodsClickListener listener;

	public interface GoodsClickListener {
		public void onItemClick( View view, int position );
	}

	public void setListener( @Nullable GoodsClickListener listener ) {
		this.listener = listener;
	}
}
