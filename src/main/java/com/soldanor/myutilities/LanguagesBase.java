package com.soldanor.myutilities;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A list of selectable languages, each a flag drawable and a locale, with the index of the chosen one.
 */
public class LanguagesBase {
    public ArrayList<language> langList = new ArrayList<>();
    /**
     * selectedItem indexes langList; nothing here keeps it within the list's bounds.
     */
    public int selectedItem;

    /**
     * A non-static inner class, so each language is created from an instance, as base.new
     * language(image, locale).
     */
    public class language {
        public int langListItemImage;
        public Locale langListLocale;

        public language(int image, Locale locale) {
            langListItemImage = image;
            langListLocale = locale;
        }
    }
}
