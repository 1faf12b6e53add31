/*
 * Lists the languages of a Languages object, each with an image, its display name and a radio
 * button checked at selectedItem. Count and items come from languages.langList rather than from
 * ArrayAdapter's own storage, which stays empty, and a null languages gives zero rows. Child views
 * are looked up once per inflated row and kept in its tag for reuse.
 */
package com.ralrelio.windsounds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soldanor.myutilities.LanguagesBase;

public class LangListAdapter extends ArrayAdapter<LanguagesBase.language> {
    int layoutResId;
    Languages languages;
    Context context;

    @Nullable
    @Override
    public LanguagesBase.language getItem(int position) {
        if (languages != null)
            if (position < languages.langList.size())
                return languages.langList.get(position);
        return null;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    static class LangViewHolder {
        ImageView image;
        TextView name;
        RadioButton checkBox;
    }

    public LangListAdapter(Context context, int layoutResId, Languages languages) {
        super(context, layoutResId);
        this.layoutResId = layoutResId;
        this.context = context;
        this.languages = languages;
    }

    @Override
    public int getCount() {
        if (languages != null)
            return languages.langList.size();
        else
            return 0;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LangViewHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater gInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = gInflater.inflate(layoutResId, null);
            holder = new LangViewHolder();
            holder.image = rowView.findViewById(R.id.langListItemImage);
            holder.name = rowView.findViewById(R.id.langListItemName);
            holder.checkBox = rowView.findViewById(R.id.langListItemChecked);
            rowView.setTag(holder);
        } else {
            holder = (LangViewHolder) rowView.getTag();
        }

        // Rows past the end of langList are returned without being filled.
        if (position < languages.langList.size()) {
            holder.image.setImageResource(languages.langList.get(position).langListItemImage);
            // getDisplayLanguage with no argument uses the default locale, so names appear in the
            // device's current language.
            holder.name.setText(languages.langList.get(position).langListLocale.getDisplayLanguage());
            // The check state is reset on every bind, so recycled rows never keep an old
            // selection.
            holder.checkBox.setChecked(languages.selectedItem == position);
        }
        return rowView;
    }

}
