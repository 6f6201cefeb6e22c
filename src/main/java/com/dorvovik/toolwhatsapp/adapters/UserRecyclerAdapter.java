/*
 * Feeds a RecyclerView with a mixed list: JSONObject entries are user records, and any other
 * object is an ad slot. getItemViewType picks the row kind, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills each user row. A user row gets the name, phone,
 * flag, gender, picture, short message, and a distance from the device position read once in the
 * constructor. For users without a picture URL, the avatar comes from avatarIndexes, a list given
 * by the caller that updateItems extends as the data grows. Opening a chat goes through
 * OnlineUserActivity.openWhatsAppChat and then notifies the listener, and tapping a row opens
 * DetailProfileActivity.
 */
package com.dorvovik.toolwhatsapp.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.dorvovik.toolwhatsapp.Activities.AllUserActivity;
import com.dorvovik.toolwhatsapp.Activities.DetailProfileActivity;
import com.dorvovik.toolwhatsapp.Activities.OnlineUserActivity;
import com.dorvovik.toolwhatsapp.R;
import com.dorvovik.toolwhatsapp.location.LocationHelper;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRecyclerAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The two values only need to differ: getItemViewType returns one of them and
     * onCreateViewHolder branches on it.
     */
    int userViewType =13;
    int adViewType=45;
    private AllUserActivity.OnChatOpenListener listener;

    /**
     * Holds user JSONObjects and ad entries together; updateItems replaces the whole list.
     */
    List<Object> items;

    private Activity activity;
    String currentLatitude;
    String currentLongitude;
    Integer[] maleAvatars;
    Integer[] femaleAvatars;
    /**
     * Per-position indexes into the avatar arrays, and a position at or past its size gets only
     * the placeholder. Each index added by updateItems is between 0 and 7, which fits both
     * eight-entry arrays.
     */
    List<Integer> avatarIndexes;
    public UserRecyclerAdapter(Activity activity, List<Object> dataItems,List<Integer> avatarIndexes, AllUserActivity.OnChatOpenListener listener){
        this.activity=activity;
        this.listener=listener;
        items=dataItems;
        // The position is read once here, so every row bound later measures from it. When location
        // is unavailable both values stay "", which hides every distance.
        LocationHelper locationHelper=new LocationHelper(activity);
        if(locationHelper.canGetLocation()) {
            currentLatitude=String.valueOf(locationHelper.latitude);
            currentLongitude=String.valueOf(locationHelper.longitude);
        }else {
            currentLatitude="";
            currentLongitude="";
        }
        maleAvatars=new Integer[]{ R.drawable.male1,R.drawable.male2,R.drawable.male3,R.drawable.male4,R.drawable.male5,R.drawable.male6,R.drawable.male7,R.drawable.male8, };
        femaleAvatars=new Integer[]{R.drawable.fmale1,R.drawable.fmale2,R.drawable.fmale3,R.drawable.fmale4, R.drawable.fmale5, R.drawable.fmale6,R.drawable.fmale7,R.drawable.fmale8};
        this.avatarIndexes=avatarIndexes;
    }

    private double toRadians(double deg) {
        return deg * Math.PI / 180;
    }

    // Great-circle distance; 'K' gives kilometres, 'N' nautical miles, anything else statute miles.
    private double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2))
                + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2))
                * Math.cos(toRadians(theta));
        // Clamping stops rounding error above 1 from turning acos into NaN.
        dist = Math.acos(Math.min(dist, 1));
        dist = toDegrees(dist);
        // Degrees of arc times 60 give nautical miles, and times 1.1515 give statute miles. For
        // 'K' the result is then converted at 1.609344 km per mile.
        dist = dist * 60 * 1.1515;

        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        return (dist);
    }

    private double toDegrees(double rad) {
        return (rad * 180 / Math.PI);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Scans DialingCountryCode from the start, splitting each entry on commas. The first entry
     * whose first column equals cc in decimal gives its second column; if none matches, the result
     * is "".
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
    /**
     * items must be the full new list, because entries from the old size onward count as new. For
     * the same reason the loop has to run before this.items is replaced.
     */
    public void updateItems(List<Object> items){

        // every sixth newly added position gets a random avatar index, at most at the list's end
        for (int i=this.items.size(); i<items.size(); i++){
            // Example, with avatarIndexes empty and the list growing from 0 to 13 items: i = 0, 6
            // and 12 insert at min(0,0)=0, min(6,1)=1 and min(12,2)=2. So only positions 0 to 2
            // get an avatar index.
            if (i % 6 == 0)
                avatarIndexes.add(Math.min(i, avatarIndexes.size()),new Random().nextInt(8));
        }
        this.items=items;
        // Rebinds every visible row, since no narrower changed range is passed.
        notifyDataSetChanged();
    }
    @Override
    public int getItemViewType(int position) {
        // Any non-JSONObject within range is an ad, and a position out of range falls back to the
        // user type.
        return position < items.size() && position >= 0 && !(items.get(position) instanceof JSONObject)? adViewType : userViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        if (viewType == adViewType) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.naitve_template, parent, false);
            return new NativeAdViewHolder(itemView);

        } else {

            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alluser, null);

            return new UserViewHolder(itemView);
        }

    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder.getItemViewType() == adViewType && position < items.size()){
            Object objectItem = items.get(position);
        }
        else if(holder.getItemViewType() == userViewType){
            try{
                // The cast holds because getItemViewType gives userViewType to in-range positions
                // only when they hold a JSONObject.
                final JSONObject user= (JSONObject) items.get(position);
                UserViewHolder userViewHolder= (UserViewHolder) holder;
                // Turns Java-style escape sequences stored in the name, such as backslash-u
                // escapes, into the characters they stand for.
                String name=  StringEscapeUtils.unescapeJava(user.getString("name"));
                userViewHolder.nameView.setText(name);
                final String phone=user.getString("mobile_no");
                PhoneNumberUtil phoneUtil=PhoneNumberUtil.getInstance();
                // Cleared before parsing so a recycled row does not keep the previous user's flag.
                userViewHolder.flagView.setText("");
                try {
                    // With an empty default region, only numbers in international form with a
                    // leading '+' parse. Any other number throws here, and the flag text stays
                    // empty.
                    Phonenumber.PhoneNumber number = phoneUtil.parse(phone, "");
                    int countryCode= number.getCountryCode();
                    String   countryName=getCountryIso(activity,countryCode);
                    if (!countryName.equals("")){
                        String flag = toFlagEmoji(countryName);
                        userViewHolder.flagView.setText(flag);
                    }
                } catch (Exception e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }
                userViewHolder. phoneView.setText(phone);
                final String gender=user.getString("user_gender");
                userViewHolder. genderView.setText(gender);
                final String profileImage=user.getString("user_profile");
                // A non-empty user_profile is loaded through Glide with a placeholder drawable. An
                // empty one falls back to a bundled avatar, and positions with no index get the
                // placeholder.
                if (!profileImage.equals("")){
                    RequestBuilder<Drawable> thumbnailRequest = Glide.with(activity).load(profileImage);
                    RequestOptions requestOptions=new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.user_profile);
                    thumbnailRequest.apply(requestOptions).into(userViewHolder.profileImage);
                }     else {
                    // Cancels any Glide load still aimed at this recycled view, so that load
                    // cannot later overwrite the avatar set below.
                    Glide.with(activity).clear(userViewHolder.profileImage);
                    userViewHolder.profileImage.setImageResource(R.drawable.user_profile);
                    if (gender.equals("Male")){
                        if (position<avatarIndexes.size()) {
                            Integer avatarIndex=avatarIndexes.get(position);
                            Integer avatarResource=maleAvatars[avatarIndex];
                            userViewHolder.profileImage.setImageResource(avatarResource);
                        }
                    }
                    else {
                        if (position<avatarIndexes.size()) {
                            Integer avatarIndex=avatarIndexes.get(position);
                            Integer avatarResource=femaleAvatars[avatarIndex];
                            userViewHolder.profileImage.setImageResource(avatarResource);
                        }

                    }
                }
                final String latitude=user.getString("latitude");
                final String longitude=user.getString("longitude");
                String message=user.getString("short_message");
                // org.json returns the text "null" for a JSON null, so that text is handled like
                // an empty message. INVISIBLE keeps the row's layout space.
                if ((!message.equals(""))&&(!message.equals("null"))){
                    userViewHolder.messageView.setText(message);
                    userViewHolder.messageView.setVisibility(View.VISIBLE);}
                else {
                    userViewHolder.messageView.setVisibility(View.INVISIBLE);
                }
                Log.e("size",currentLatitude+"-"+currentLongitude+",  "+latitude+"-"+longitude);
                // An empty value, or a latitude of exactly "0.0" on either side, means there is no
                // position, and the distance text stays empty.
                userViewHolder.distanceView.setText("");
                if ((!currentLatitude.equals("0.0"))&&(!currentLatitude.equals(""))
                        &&(!currentLongitude.equals("")) &&(!latitude.equals("0.0"))
                        &&(!latitude.equals(""))&&(!longitude.equals(""))) {
                    try {
                        // A value that is not a number makes parseDouble throw. The catch below
                        // then leaves the distance text empty.
                        double distance = distance(Double.parseDouble(currentLatitude), Double.parseDouble(currentLongitude), Double.parseDouble(latitude), Double.parseDouble(longitude), 'K');
                        // Distances under 1 km show in metres, so 0.35 becomes "350 m". A distance
                        // of exactly 0, or of 1 km or more, stays in km, so 12.3456 becomes "12.35
                        // km".
                        if (distance>0&&distance<1)
                            userViewHolder.      distanceView.setText(new DecimalFormat("##.##").format(distance*1000)+" m");
                        else
                            userViewHolder.         distanceView.setText(new DecimalFormat("##.##").format(distance)+" km");

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // At click time this re-reads mobile_no, strips the '+', opens the chat and then
                // tells the listener a chat was opened. A JSONException skips both steps.
                userViewHolder. whatsappButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String phone=user.getString("mobile_no");
                            OnlineUserActivity.openWhatsAppChat(phone.replace("+",""), activity);
                            listener.onChatOpened();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                userViewHolder.  rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, DetailProfileActivity.class);
                        intent.putExtra("obj",user.toString());
                        // Uses the same gender and index rule as the binding above. When this
                        // position has no index, no "img" extra is added.
                        if (gender.equals("Male")){
                            if (position<avatarIndexes.size()){
                                Integer avatarIndex=avatarIndexes.get(position);
                                Integer avatarResource=maleAvatars[avatarIndex];
                                intent.putExtra("img",avatarResource);
                            }
                        }
                        else {
                            if (position<avatarIndexes.size()){
                                Integer avatarIndex=avatarIndexes.get(position);
                                Integer avatarResource=femaleAvatars[avatarIndex];
                                intent.putExtra("img",avatarResource);
                            }

                        }
                        activity.startActivity(intent);

                    }
                });
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Holds a user row's child views, looked up once when the holder is created.
     */
    class UserViewHolder extends RecyclerView.ViewHolder{
        private CircularImageView profileImage;
        private ImageView whatsappButton;
        private LinearLayout rowLayout;
        private TextView nameView,phoneView,messageView,genderView,flagView,distanceView;
        public UserViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            phoneView = itemView.findViewById(R.id.phone);
            genderView= itemView.findViewById(R.id.gender);

            flagView= itemView.findViewById(R.id.flag);
            distanceView= itemView.findViewById(R.id.distance);

            whatsappButton = itemView.findViewById(R.id.sendwhatsapp);

            profileImage = itemView.findViewById(R.id.profile_image);
            messageView = itemView.findViewById(R.id.message);
            rowLayout = itemView.findViewById(R.id.rl);
        }
    }
    // Maps a two-letter ISO country code to its regional indicator flag emoji.
    private String toFlagEmoji(String country){
        int flagOffset = 0x1F1E6;
        int asciiOffset = 0x41;

        int firstChar = Character.codePointAt(country, 0) - asciiOffset + flagOffset;
        int secondChar = Character.codePointAt(country, 1) - asciiOffset + flagOffset;

        String flag = new String(Character.toChars(firstChar))
                + new String(Character.toChars(secondChar));

        return flag;
    }
    /**
     * Keeps a reference to the native_ad_container view of the ad layout.
     */
    private class NativeAdViewHolder extends RecyclerView.ViewHolder {
        LinearLayout adContainer;
        NativeAdViewHolder(View view) {
            super(view);
            adContainer = view.findViewById(R.id.native_ad_container);
        }
    }
}
