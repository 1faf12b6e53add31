package com.ralrelio.windsounds.util;

import android.content.Context;

import com.ralrelio.windsounds.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The display order of the additional sounds: alphabetical by their names under the current locale.
 */
public class PositionSwitcher {
    /**
     * Indices into R.array.additional_sounds; element i is the sound index shown at display row i.
     */
    private final ArrayList<Integer> positions = new ArrayList<>();

    public PositionSwitcher(Context context) {
        final String[] names = context.getResources().getStringArray(R.array.additional_sounds);
        // Collator orders by the locale's rules rather than by UTF-16 code units as
        // String.compareTo does.
        final Collator collator = Collator.getInstance(context.getResources().getConfiguration().locale);
        for (int i = 0; i < names.length; i++)
            positions.add(i);
        // Collections.sort is stable, so names the collator finds equal keep their array order.
        Collections.sort(positions, (a, b) -> collator.compare(names[a], names[b]));
    }

    public int size() {
        return positions.size();
    }

    /**
     * The sound position shown at display index i.
     */
    public int getSwitchedPosition(int i) {
        // The order is fixed when this is built; an index outside 0..size()-1 throws
        // IndexOutOfBoundsException.
        return positions.get(i);
    }
}
