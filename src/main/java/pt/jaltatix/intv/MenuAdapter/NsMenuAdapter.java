/*
 * Feeds the drawer's ListView from models added by addHeader and addItem, in the order added.
 * Header rows use their own layout, show no icon and cannot be clicked; item rows show a title and
 * an icon resource.
 */
package pt.jaltatix.intv.MenuAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pt.jaltatix.intv.R;

/**
 * Drawer list of a header and its items
 */
public class NsMenuAdapter extends ArrayAdapter<NsMenuItemModel> {

	public NsMenuAdapter(Context context) {
		// 0 is passed as the row layout because getView inflates its own layouts.
		super(context, 0);
	}

	public void addHeader(String title) {
		add(new NsMenuItemModel(title, -1, true));
	}

	public void addItem(String title, int iconRes) {
		add(new NsMenuItemModel(title, iconRes));
	}

	@Override
	public int getViewTypeCount() {
		// Two types, reported per row by getItemViewType, make the ListView hand getView only a
		// recycled row of the same layout, so the convertView reuse below never puts an item into
		// a header layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).isHeader ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return !getItem(position).isHeader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NsMenuItemModel item = getItem(position);
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(
					item.isHeader ? R.layout.ns_menu_row_header : R.layout.ns_menu_row, parent, false);

		((TextView) view.findViewById(R.id.menurow_title)).setText(item.title);
		if (!item.isHeader)
			((ImageView) view.findViewById(R.id.menurow_icon)).setImageResource(item.iconRes);
		return view;
	}
}
