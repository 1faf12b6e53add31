/*
 * Builds the entries of the app's menu, each one an icon drawable and a styled label, in a fixed
 * order. Two entries are added only when the device's current state calls for them.
 * MenuListAdapter reads the resulting list, and removeItem lets callers drop an entry later by its
 * icon.
 */
package com.ralrelio.windsounds;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.ralrelio.windsounds.util.Utilities;

import java.util.ArrayList;

public class ListMenu
{
	/**
	 * One menu row. Its icon resource id also serves as the row's identity for removeItem.
	 */
	public class menuItem
    {
		public menuItem()
		{
			// -1 marks a row that has no icon.
			listItemImage = -1;
			listItemName = new SpannableString("");
		}
		public menuItem(int image, SpannableString name)
		{
			listItemImage = image;
			listItemName = name;
		}

        public int listItemImage;
        public SpannableString listItemName;
    }

    public ArrayList<menuItem> menuListArray;

	public ListMenu(Context context)
	{
		menuListArray = new ArrayList<>();
		menuListArray.add(new menuItem(R.drawable.button_menu_more_apps, new SpannableString(context.getString(R.string.otherAppsTitle))));
		menuListArray.add(new menuItem(R.drawable.button_menu_clock_reminder, new SpannableString(context.getString(R.string.bedtime_reminder))));
		menuListArray.add(new menuItem(R.drawable.button_menu_language, new SpannableString(context.getString(R.string.jezyk))));
		menuListArray.add(new menuItem(R.drawable.button_menu_like, new SpannableString(context.getString(R.string.rateBtnTxt))));
		menuListArray.add(new menuItem(R.drawable.button_menu_share, new SpannableString(context.getString(R.string.shareApp))));
		menuListArray.add(new menuItem(R.drawable.button_menu_message, new SpannableString(context.getString(R.string.errorReport))));
		menuListArray.add(new menuItem(R.drawable.button_menu_licences, new SpannableString(context.getString(R.string.licence))));
		menuListArray.add(new menuItem(R.drawable.button_menu_termofuse, new SpannableString(context.getString(R.string.terms_of_use))));
		// Added only while posting notifications is not allowed, so the menu can differ from one
		// run to the next.
		if (!Utilities.isPostNotificationAllowed(context))
			menuListArray.add(new menuItem(R.drawable.button_menu_notifi_permission, new SpannableString(context.getString(R.string.menu_notification_permission))));
		// The battery row shows its title on the first line and, on the second, its description in
		// red at half size. Both spans start at stringOne.length(), which counts the "\n", so only
		// the description is styled. With a 7-character title the spans cover index 8 to the end.
		if (com.soldanor.myutilities.Utilities.checkIfBatteryOptimizationsIsOn(context))
		{
			String stringOne = context.getString(R.string.battery_optimization_settings) + "\n";
			String stringTwo = context.getString(R.string.battery_optimization_description);
			SpannableString ss = new SpannableString(stringOne + stringTwo);
			ss.setSpan(new RelativeSizeSpan(0.5f), stringOne.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(Color.RED), stringOne.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			menuListArray.add(new menuItem(R.drawable.button_menu_battery_opt, ss));
		}

		// Added after the conditional rows, so at construction it is the last entry.
		menuListArray.add(new menuItem(R.drawable.button_menu_removeads, new SpannableString(context.getString(R.string.removeAdView))));


	}

	/**
	 * Matches on the icon resource id, not on the position, and removes only the first match. An
	 * id that is not in the list leaves the list unchanged.
	 */
	public void removeItem(int list_item_id)
	{
		if (menuListArray != null)
			for (int i = 0; i < menuListArray.size(); i++)
				if (menuListArray.get(i).listItemImage == list_item_id)
				{
					menuListArray.remove(i);
					return;
				}
	}
}
