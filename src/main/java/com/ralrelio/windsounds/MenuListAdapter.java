/*
 * Connects a ListMenu to a list widget. The base ArrayAdapter is created without data, and
 * getCount, getItem and getView read menu.menuListArray directly. An item removed from that list
 * therefore disappears once the adapter is refreshed.
 */
package com.ralrelio.windsounds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

public class MenuListAdapter extends ArrayAdapter<ListMenu.menuItem>
{
	Context  context;
	int      layoutId;
	ListMenu menu;

	@Override
	public ListMenu.menuItem getItem(int position)
	{
		// A position past the end returns null instead of throwing.
		if (menu != null && position < menu.menuListArray.size())
			return menu.menuListArray.get(position);
		return null;
	}

	public MenuListAdapter(Context context, int layoutResourceId, ListMenu menu)
	{
		super(context, layoutResourceId);
		this.layoutId = layoutResourceId;
		this.context = context;
		this.menu = menu;
	}

	@Override
	public int getCount()
	{
		// Unlike getItem, this assumes menu is not null.
		return menu.menuListArray.size();
	}

	@NonNull
	@Override
	public View getView(int position, View convert_view, @NonNull ViewGroup parent)
	{
		ViewHolder holder = null;

		// Rows are recycled. A view is inflated, and its two child views cached in a ViewHolder
		// tag, only on first use; a reused view takes its holder from the tag.
		if (convert_view == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convert_view = inflater.inflate(layoutId, null);

			holder = new ViewHolder();
			holder.icon = convert_view.findViewById(R.id.menuListItemImage);
			holder.name = convert_view.findViewById(R.id.menuListItemName);
			convert_view.setTag(holder);
		}
		else
			holder = (ViewHolder) convert_view.getTag();

		// Guards against a stale position if the list shrank before this row is redrawn.
		if (position < menu.menuListArray.size())
		{
			holder.icon.setImageResource(menu.menuListArray.get(position).listItemImage);
			holder.name.setText(menu.menuListArray.get(position).listItemName);
		}
		return convert_view;
	}

	static class ViewHolder
	{
		AppCompatImageView icon;
		TextView name;
	}
}
