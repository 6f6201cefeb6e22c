/*
 * Renders a JSONArray of user records as cards in an Android list view. getView reuses inflated
 * rows through a UserCardHolder kept in the view tag. It then fills in the name, phone, gender and
 * optional short message, a distance from the coordinates given to the constructor, and a country
 * flag. The flag comes from parsing the phone number with libphonenumber and mapping its country
 * code through getCountryIso and toFlagEmoji. Pictures come from the user_profile URL through
 * Glide, or from a random bundled avatar picked by gender when that field is empty. Tapping the
 * send control opens a WhatsApp chat, and tapping the picture opens DetailProfileActivity with the
 * record and an avatar resource id.
 */
package com.dorvovik.toolwhatsapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.dorvovik.toolwhatsapp.Activities.DetailProfileActivity;
import com.dorvovik.toolwhatsapp.Activities.OnlineUserActivity;
import com.dorvovik.toolwhatsapp.R;

import java.text.DecimalFormat;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListAdapter extends BaseAdapter {
    private JSONArray users;
    private Activity activity;
    /**
     * The viewer's coordinates as text. An empty value, or a latitude of "0.0", hides the distance
     * line on every card.
     */
    String currentLatitude="";
    String currentLongitude="";
    /**
     * Drawable ids picked at random in getView when a user has no picture URL.
     */
    Integer[] maleAvatars;
    Integer[] femaleAvatars;
    public UserListAdapter(Activity activity, JSONArray users,String currentLatitude,String currentLongitude) {
        this.users=users;
        this.activity=activity;
        this.currentLatitude=currentLatitude;
        this.currentLongitude=currentLongitude;
        maleAvatars=new Integer[]{ R.drawable.male1,R.drawable.male2,R.drawable.male3,R.drawable.male4,R.drawable.male5,R.drawable.male6,R.drawable.male7,R.drawable.male8, };
        femaleAvatars=new Integer[]{R.drawable.fmale1,R.drawable.fmale1,R.drawable.fmale2,R.drawable.fmale3,R.drawable.fmale4, R.drawable.fmale5, R.drawable.fmale6,R.drawable.fmale7,R.drawable.fmale8};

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
        // Rounding can push the cosine sum slightly above 1, and acos of that is NaN. The clamp
        // keeps identical points at a distance of 0.
        dist = Math.acos(Math.min(dist, 1));
        dist = toDegrees(dist);
        // The central angle in degrees times 60 gives nautical miles, and times 1.1515 gives
        // statute miles. For 'K' that mile figure is then multiplied by 1.609344.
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
    public int getCount() {
        return users.length();
    }

    /**
     * Caches a card's child views so a recycled row skips repeated findViewById lookups.
     */
    private class UserCardHolder {
        LinearLayout whatsappButton;
        ImageView messageIcon;
        TextView nameView,mobileView,messageView,genderView,flagView,distanceView;
        private CircularImageView profileImage;

        UserCardHolder(View v){
            profileImage = v.findViewById(R.id.profile_image);
            nameView=v.findViewById(R.id.name);
            flagView=v.findViewById(R.id.flag);
            genderView=v.findViewById(R.id.gender);
            distanceView=v.findViewById(R.id.distance);
            messageView=v.findViewById(R.id.message);
            mobileView=v.findViewById(R.id.mobile);
            messageIcon=v.findViewById(R.id.iv_message);
            whatsappButton  = v.findViewById(R.id.sendwhatsapp);
        }
    }
    /**
     * Returns the second comma-separated column of the first DialingCountryCode entry whose first
     * column equals cc written in decimal. If none does, it returns "".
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
    private String toFlagEmoji(String country){
        int flagOffset = 0x1F1E6;
        int asciiOffset = 0x41;

        int firstChar = Character.codePointAt(country, 0) - asciiOffset + flagOffset;
        int secondChar = Character.codePointAt(country, 1) - asciiOffset + flagOffset;

        String flag = new String(Character.toChars(firstChar))
                + new String(Character.toChars(secondChar));

        return flag;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, rather than the JSON record.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView( int position,  View convertView,  ViewGroup parent) {
        UserCardHolder holder;
        LayoutInflater inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =  convertView;

        // A null convertView gets a new card and a new holder; otherwise the holder saved in the
        // tag is reused. A reused card still shows the previous user's values, so each field below
        // must be set or hidden on every call.
        if (convertView==null){
            view=inflater.inflate(R.layout.item_card,parent,false);
            holder=new UserCardHolder(view);
            view.setTag(holder);
        }      else {
            holder=(UserCardHolder)view.getTag();
        }


        try {
            // If any of these five keys is missing, JSONException jumps to the final catch and the
            // row is returned without further filling.
            final JSONObject user = users.getJSONObject(position);
            String user_profile=user.getString("user_profile");
            String name=user.getString("name");
            final String mobile=user.getString("mobile_no");
            String short_message=user.getString("short_message");
            final String gender=user.getString("user_gender");
            // The resource id sent later to the detail screen: the placeholder when the picture
            // comes from a URL, otherwise the avatar chosen here.
            int avatarResource=0;
            Log.d("ASD","WEDR--"+user_profile);
            if (!user_profile.equals("")){
                RequestBuilder<Drawable> thumbnailRequest = Glide.with(activity).load(user_profile);
                RequestOptions requestOptions=new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.user_profile);
                thumbnailRequest.apply(requestOptions).into(holder.profileImage);
                avatarResource=R.drawable.user_profile;
            } else {
                if (gender.equals("Male")){
                    // A new random avatar is picked on every bind, so the same user's avatar can
                    // change when the row is drawn again.
                    Random rand = new Random();
                    int randomIndex = rand.nextInt(maleAvatars.length);
                    avatarResource=maleAvatars[randomIndex];
                    holder.profileImage.setImageResource(avatarResource);
                }
                else {
                    Random rand = new Random();
                    int randomIndex = rand.nextInt(femaleAvatars.length);
                    avatarResource=femaleAvatars[randomIndex];
                    holder.profileImage.setImageResource(avatarResource);
                }
            }
            holder. nameView.setText(name);
            holder. mobileView.setText(mobile);
            holder.  genderView.setText(gender);
            // The icon and the text are shown or removed together, and GONE frees their space in
            // the layout.
            if (!short_message.equals("")){
                holder.messageIcon.setVisibility(View.VISIBLE);

                holder.messageView.setVisibility(View.VISIBLE);
                holder.  messageView.setText(short_message);
            }else {
                holder.messageView.setVisibility(View.GONE);
                holder.messageIcon.setVisibility(View.GONE);
            }
            String distanceString="";
            // This inner try means a missing latitude or longitude skips only the distance, not
            // the rest of the card.
            try {
                final String latitude=user.getString("latitude");
                final String longitude=user.getString("longitude");
                if ((!currentLatitude.equals("0.0"))&&(!currentLatitude.equals(""))
                        &&(!currentLongitude.equals("")) &&(!latitude.equals("0.0"))
                        &&(!latitude.equals(""))&&(!longitude.equals(""))) {
                    try {
                        double distance=distance(Double.parseDouble(currentLatitude),Double.parseDouble(currentLongitude),Double.parseDouble(latitude),Double.parseDouble(longitude),'K');
                        // Distances under 1 km show in metres, so 0.35 gives "350 m Away" through
                        // the ##.## pattern. A distance of exactly 0, or of 1 km or more, shows in
                        // km, so 12.3456 gives "12.35 km Away".
                        if (distance>0&&distance<1)
                            distanceString=new DecimalFormat("##.##").format(distance*1000)+" m Away";
                        else
                            distanceString=new DecimalFormat("##.##").format(distance)+" km Away";


                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!distanceString.equals("")){
                holder.  distanceView.setText(distanceString);
                holder.  distanceView.setVisibility(View.VISIBLE);
            }else {
                holder. distanceView.setVisibility(View.GONE);
            }
            PhoneNumberUtil phoneUtil=PhoneNumberUtil.getInstance();
            // Cleared first so a recycled card does not keep another user's flag when parsing
            // fails or the country code is unknown.
            holder.flagView.setText("");
            try {
                // Only numbers with a leading '+' parse with an empty region. Otherwise the flag
                // text stays empty.
                Phonenumber.PhoneNumber number = phoneUtil.parse(mobile, "");
                int countryCode= number.getCountryCode();
                String   countryName=getCountryIso(activity,countryCode);
                if (!countryName.equals("")){
                    String flag = toFlagEmoji(countryName);
                    holder.     flagView.setText(flag);
                }

            } catch (Exception e) {
                System.err.println("Number was thrown: " + e.toString());
            }
            // A new listener is attached on each bind and replaces the one from the row's previous
            // user. The '+' is stripped before the number is passed to openWhatsAppChat.
            holder.whatsappButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnlineUserActivity.openWhatsAppChat(mobile.replace("+",""), activity);
                }
            });
            // Copied into an effectively final local so the anonymous listener can capture it.
            int finalAvatarResource = avatarResource;
            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(activity, DetailProfileActivity.class);
                    // The whole record goes as JSON text under "obj", and the avatar resource id
                    // goes under "img".
                    intent.putExtra("obj",user.toString());
                    intent.putExtra("img",finalAvatarResource);
                    activity.startActivity(intent);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
}
