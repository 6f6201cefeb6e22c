/*
 * Backs an Android list view of countries. Each entry is either empty, shown as "World", or a
 * comma-separated dialing code and ISO region code, shown as a flag emoji plus the locale's
 * display name for that region. getView looks the dialing code up in the DialingCountryCode string
 * array through getCountryIso, then turns the ISO code it returns into a flag with toFlagEmoji.
 */
package com.dorvovik.toolwhatsapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvovik.toolwhatsapp.R;

import java.util.Locale;

public class CountryListAdapter extends BaseAdapter {
    String[] countries;
            Activity activity;
    public CountryListAdapter(Activity activity, String[] countries)
    {
        this.countries = countries;
        this.activity=activity;

    }
    /**
     * Scans the DialingCountryCode entries in order, splitting each on commas into a dialing code
     * and an ISO code. It returns the ISO code of the first entry whose first column equals cc as
     * text, so cc 44 matches a first column of "44". If no entry matches it returns "".
     */
    public String getCountryIso(Context context, int cc){
        final String[] countryCodes = context.getResources().getStringArray(R.array.DialingCountryCode);
        for(int i=0;i<countryCodes.length;i++){
            String[] column = countryCodes[i].split(",");
            if (column[0].equals(cc+"")){
                return column[1];
            }
        }
        return "";
    }
    // Maps a two-letter ISO country code to its regional indicator flag emoji.
    public String toFlagEmoji(String country){
        int flagOffset = 0x1F1E6;
        int asciiOffset = 0x41;

        // Shifts each capital letter onto the regional indicator block: 'U' (0x55) becomes 0x55 -
        // 0x41 + 0x1F1E6 = 0x1F1FA. The input needs at least two characters, or codePointAt
        // throws.
        int firstChar = Character.codePointAt(country, 0) - asciiOffset + flagOffset;
        int secondChar = Character.codePointAt(country, 1) - asciiOffset + flagOffset;

        String flag = new String(Character.toChars(firstChar))
                + new String(Character.toChars(secondChar));

        return flag;
    }
    @Override
    public int getCount() {
        return countries.length;
    }

    @Override
    public String getItem(int position) {
        return countries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated only when there is no recycled row to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item, parent, false);
        }

        // get the TextViews for the country name and the flag
        TextView textView = convertView.findViewById(R.id.cname);
        TextView flag = convertView.findViewById(R.id.flag);

        // an empty entry stands for the whole world
            String cname="";
        if (!countries[position].equals("")){
            // column[0] must parse as an int, or parseInt throws. column[1] is the region given to
            // Locale, and its display name follows the device's default locale.
            final String[] column = countries[position].split(",");
        String   countryName=getCountryIso(activity,Integer.parseInt(column[0]));
        if (!countryName.equals("")){
            String flag_emoji = toFlagEmoji(countryName);
            flag.setText(flag_emoji);
        }            Locale countryLocale = new Locale("", column[1]);
            cname=countryLocale.getDisplayCountry();

        }else {
            flag.setText("\uD83C\uDF0E");
            cname="World";
        }
        textView.setText(cname);

        // returns the view for the current row
        return convertView;
    }

}
