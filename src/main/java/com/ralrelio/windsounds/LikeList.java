/*
 * Saves a list of integers to the WSpreferences file and loads it back. The count goes under
 * Like_size and each element goes under its own Like_<i> key, so saving and loading must agree on
 * both the file and the keys.
 */
package com.ralrelio.windsounds;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class LikeList
{
	public static boolean saveLikeListInSharedPreferences(Context context, ArrayList<Integer> list)
	{
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences("WSpreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Only this count is read back, so entries left from a longer earlier list are ignored.
		// Saving [5, 9] after [1, 2, 3] leaves Like_2 stored but never read.
		editor.putInt("Like_size", list.size());

		for (int i = 0; i < list.size(); i++)
		{
			editor.remove("Like_" + i);
			editor.putInt("Like_" + i, list.get(i));
		}

		return editor.commit();
	}

	public static ArrayList<Integer> loadLikeListFromSharedPreferences(Context context)
	{
		ArrayList<Integer> list = new ArrayList<Integer>();

		SharedPreferences settings = context.getApplicationContext().getSharedPreferences("WSpreferences", Context.MODE_PRIVATE);
		// With nothing saved the size is 0 and an empty list comes back. A missing Like_i entry
		// reads as 0.
		int size = settings.getInt("Like_size", 0);
		for (int i = 0; i < size; i++)
		{
			list.add(settings.getInt("Like_" + i, 0));
		}
		return list;
	}
}
