/*
 * Shows Coupon goods in a layout fixed at construction: 1 inflates the horizontal item and 2 the
 * one-line item. Binding fills the sales count, the current price and the struck-through original
 * price, and shows or hides the coupon label and original price by coupon type. It builds a title
 * whose first character is red from the coupon's origin and name, and loads the picture with Glide
 * last. Row clicks reach the listener given to setListener.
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

public class GoodsListAdapter extends RecyclerView.Adapter {

	private List< Coupon > items;
	private Context context;
	private int viewType;

	/**
	 * viewType is kept for the adapter's lifetime and nothing changes it afterwards, so every row
	 * uses the same layout.
	 */
	public GoodsListAdapter( Context context, List< Coupon > items, int viewType ) {
		this.context = context;
		this.items = items;
		this.viewType = viewType;
	}

	/**
	 * One type for all positions lets any holder be reused for any row.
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
		bindHolder( (GoodsListHolder) holder,position );
	}

	/**
	 * The choice reads the value given to the constructor, which matches the viewType parameter
	 * because getItemViewType returns that value.
	 */
	public GoodsListHolder createHolder( ViewGroup parent, int viewType ) {
		View view = null;
		if( 1 == this.viewType ) {
			view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_goods_horizontal,parent,false );
		} else if( 2 == this.viewType ) {
			view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_one_line_goods,parent,false );
		}
		return new GoodsListHolder( view );
	}

	public void bindHolder( GoodsListHolder holder, int position ) {
		Coupon coupon = items.get( position );
		holder.monthlySalesView.setText( String.format( "月销%s件",coupon.getSales() ) );
		holder.prePriceView.setText( String.format( "￥%s",coupon.getDisplayPrice() ) );
		holder.priceView.setText( String.format( "原价:%s",coupon.getPrice() ) );
		// Replacing the paint flags leaves only strike-through and anti-aliasing on the original
		// price text.
		holder.priceView.setPaintFlags( Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG );

		// Type "优惠" hides the coupon label and shows the original price only for a positive
		// amount, so 0 hides it and 3 shows it. Other types show both, with the amount cut to
		// whole units, so 5.9 becomes 5.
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
			holder.couponView.setText( String.format( "%s元券",(int) coupon.getAmount() ) );
		}

		// TaoBao and Tmall prefix their icon string to the coupon name, JDCOM and VIPCOM show the
		// name alone; any origin not listed falls back to the TaoBao icon string.
		if( "TaoBao".equals( coupon.getOrigin() ) ) {
			holder.titleIcon.setText( context.getResources().getString( R.string.ic_taobao ) + coupon.getCouponName() );
		} else if( "Tmall".equals( coupon.getOrigin() ) ) {
			holder.titleIcon.setText( context.getResources().getString( R.string.ic_tmall ) + coupon.getCouponName() );
		} else if( "JDCOM".equals( coupon.getOrigin() ) || "VIPCOM".equals( coupon.getOrigin() ) ) {
			holder.titleIcon.setText( coupon.getCouponName() );
		} else {
			holder.titleIcon.setText( context.getResources().getString( R.string.ic_taobao ) + coupon.getCouponName() );
		}

		// Wraps the finished title so that its first character turns red: the icon glyph for
		// prefixed origins, or the first character of the name for JDCOM and VIPCOM.
		SpannableString spannableString = new SpannableString( holder.titleIcon.getText() );
		spannableString.setSpan( new ForegroundColorSpan( Color.RED ),0,1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE );
		holder.titleIcon.setText( spannableString );

		// Glide loads asynchronously into the recycled ImageView and replaces the request that the
		// view last had.
		Glide.with( context ).load( coupon.getPictureUrl() ).into( holder.icon );
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	class GoodsListHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		FontIconView titleIcon;
		ImageView icon;
		TextView prePriceView;// 现价
		TextView monthlySalesView;// 月销量
		TextView couponView;// 优惠券面额
		TextView priceView;// 原价

		public GoodsListHolder( View itemView ) {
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
		 * Sends the current adapter position, which is RecyclerView.NO_POSITION (-1) while the row
		 * is being removed.
		 */
		@Override
		public void onClick( View v ) {
			if( listener != null ) {
				listener.onItemClick( v,getAdapterPosition() );
			}
		}
	}

	private GoodsListClickListener listener;

	public interface GoodsListClickListener {
		public void onItemClick( View view, int position );
	}

	public void setListener( @Nullable GoodsListClickListener listener ) {
		this.listener = listener;
	}
}
