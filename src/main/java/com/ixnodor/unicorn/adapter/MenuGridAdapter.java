/*
 * Backs a grid of AppInfo menu entries whose layout and icon source depend on mode. getView reuses
 * a convertView through the MenuGridHolder kept in its tag, then sets the name and chooses the
 * icon. homeMenu always loads the remote icon, centre-cropped. mineMenu uses the matching local
 * resource from iconResIds when the entry has no remote icon, and loads the remote icon otherwise.
 * Any other mode sets only the name.
 */
package com.ixnodor.unicorn.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.AppInfo;
import com.ixnodor.unicorn.global.GlideWith;

import java.util.List;

public class MenuGridAdapter extends BaseAdapter {
	private List< AppInfo > items;
	private List< Integer > iconResIds;
	private Context context;
	private String mode;

	public MenuGridAdapter(Context context, List< Integer > iconResIds, List< AppInfo > items, String mode ) {
		this.iconResIds = iconResIds;
		this.items = items;
		this.context = context;
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public AppInfo getItemAt(int position ) {
		return items.get( position );
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	public Object getItem( int position ) {
		return getItemAt( position );
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent ) {
		View view;
		MenuGridHolder holder;
		// Inflation happens only for a fresh cell. A recycled cell already carries its holder as
		// its tag, along with the layout for the adapter's mode.
		if( convertView == null ) {
			holder = new MenuGridHolder();
			if( "homeMenu".equals( mode ) ) {
				view = LayoutInflater.from( context ).inflate( R.layout.item_home_grid,null );
			} else {
				view = LayoutInflater.from( context ).inflate( R.layout.item_grid,null );
			}
			holder.iconView = (ImageView) view.findViewById( R.id.icon );
			holder.titleView = (TextView) view.findViewById( R.id.title );
			view.setTag( holder );
        } else {
			view = convertView;
			holder = (MenuGridHolder) convertView.getTag();
		}

		AppInfo item = getItemAt( position );
		if( item != null ) {
			holder.titleView.setText( item.getName() );
			// In mineMenu mode iconResIds needs an entry for every position the grid shows, or get
			// throws IndexOutOfBoundsException.
			if( "homeMenu".equals( mode ) ) {
				GlideWith.with( context ).load( item.getIcon() ).centerCrop().into( holder.iconView );
			} else if( "mineMenu".equals( mode ) ) {
				// local icon only when the item has no remote icon
				if( iconResIds.get( position ) != null && TextUtils.isEmpty( item.getIcon() ) ) {
					// Clearing first stops a pending remote load from overwriting the local icon
					// in a recycled cell.
					GlideWith.with( context ).clear( holder.iconView );
					holder.iconView.setImageResource( iconResIds.get( position ) );
				} else {
					GlideWith.with( context ).load( item.getIcon() ).placeholder( R.mipmap.ic_launcher_round ).into( holder.iconView );
				}
			}
		}

		return view;
	}

	class MenuGridHolder {
		ImageView iconView;
		TextView titleView;
	}
}
