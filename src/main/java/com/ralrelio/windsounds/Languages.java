/*
 * Builds the fixed list of languages the app offers, each pairing a flag drawable with a Locale,
 * by appending to the langList inherited from LanguagesBase. The list keeps the order of the add
 * calls, so an entry's position depends on the device, because two locales are added only on API
 * level 22 and later. Several locales share one drawable; the in drawable, for example, is used
 * for up to six Indian locales.
 */
package com.ralrelio.windsounds;

import android.os.Build;

import com.soldanor.myutilities.LanguagesBase;

import java.util.Locale;

public class Languages extends LanguagesBase
{
	/**
	 * Entries are added in display order. Nothing sorts or deduplicates them, so the same drawable
	 * can appear beside several different locales.
	 */
	public Languages()
	{
		langList.add(new language(R.drawable.gb, new Locale("en", "GB")));
		langList.add(new language(R.drawable.pl, new Locale("pl", "PL")));
		langList.add(new language(R.drawable.de, new Locale("de", "DE")));
		langList.add(new language(R.drawable.pt, new Locale("pt", "PT")));
		langList.add(new language(R.drawable.br, new Locale("pt", "BR")));
		langList.add(new language(R.drawable.ru, new Locale("ru", "RU")));
		langList.add(new language(R.drawable.it, new Locale("it", "IT")));
		langList.add(new language(R.drawable.es, new Locale("es", "ES")));
		langList.add(new language(R.drawable.hu, new Locale("hu", "HU")));
		langList.add(new language(R.drawable.in, new Locale("hi", "IN")));
		langList.add(new language(R.drawable.ae, new Locale("ar", "EG")));
		langList.add(new language(R.drawable.cn, new Locale("zh", "CN")));
		langList.add(new language(R.drawable.fr, new Locale("fr", "FR")));
		langList.add(new language(R.drawable.cz, new Locale("cs", "CZ")));
		langList.add(new language(R.drawable.sk, new Locale("sk", "SK")));
		langList.add(new language(R.drawable.jp, new Locale("ja", "JP")));
		langList.add(new language(R.drawable.se, new Locale("sv", "SE")));
		langList.add(new language(R.drawable.dk, new Locale("da", "DK")));
		langList.add(new language(R.drawable.bg, new Locale("bg", "BG")));
		langList.add(new language(R.drawable.el, new Locale("el", "GR")));
		langList.add(new language(R.drawable.ro, new Locale("ro", "RO")));
		langList.add(new language(R.drawable.tr, new Locale("tr", "TR")));
		langList.add(new language(R.drawable.vn, new Locale("vi", "VN")));
		langList.add(new language(R.drawable.hr, new Locale("hr", "HR")));
		langList.add(new language(R.drawable.ir, new Locale("fa", "IR")));
		langList.add(new language(R.drawable.ks, new Locale("ko", "KR")));
		// "in" is the older ISO 639 code for Indonesian, the one Java's Locale has long used for
		// that language.
		langList.add(new language(R.drawable.id, new Locale("in", "ID")));
        langList.add(new language(R.drawable.nl, new Locale("nl", "NL")));
        langList.add(new language(R.drawable.no, new Locale("no", "NO")));
        langList.add(new language(R.drawable.fi, new Locale("fi", "FI")));
        langList.add(new language(R.drawable.ph, new Locale("tl", "PH")));
        langList.add(new language(R.drawable.ua, new Locale("uk", "UA")));
        langList.add(new language(R.drawable.ms, new Locale("ms", "MY")));
        langList.add(new language(R.drawable.bd, new Locale("bn", "BD")));
        langList.add(new language(R.drawable.in, new Locale("mr", "IN")));
        langList.add(new language(R.drawable.in, new Locale("ta", "IN")));
        langList.add(new language(R.drawable.in, new Locale("te", "IN")));
        // Only on API 22 and later. On older devices these two entries are skipped and every later
        // entry moves up by two; counting from 0, sr-RS is at position 37 there and at position 39
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            langList.add(new language(R.drawable.ph, new Locale("fil", "PH")));
            langList.add(new language(R.drawable.in, new Locale("kn", "IN")));
        }
        langList.add(new language(R.drawable.rs, new Locale("sr", "RS")));
        langList.add(new language(R.drawable.sl, new Locale("sl", "SI")));
        langList.add(new language(R.drawable.th, new Locale("th", "TH")));
        // "iw" is the older ISO 639 code for Hebrew, the one Java's Locale has long used.
        langList.add(new language(R.drawable.iw, new Locale("iw", "IL")));
        selectedItem = 0;
	}
}
