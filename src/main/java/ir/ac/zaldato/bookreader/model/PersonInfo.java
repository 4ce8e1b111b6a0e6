/*
 * Holds the logged-in user's profile and token, passes it between components as a Parcelable, and
 * persists it in private SharedPreferences as Base64 text of its JSON under the key "data". load
 * reads that key back and returns null when it is missing or cannot be decoded or parsed, which
 * isLogin treats as logged out. A mobile number is kept separately under the key "mobile" in the
 * same preference file, also Base64, with its own save, read and remove methods, so logging out
 * through delete leaves it in place.
 */
package ir.ac.zaldato.bookreader.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import ir.misalia.tools.Base64;
import ir.misalia.tools.Base64DecoderException;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.json.JsonField;

public class PersonInfo implements Parcelable {
    /**
     * One preference file shared by the profile data and the separately stored mobile number.
     */
    private static final String PREF_NAME = "bookreaderpref";

    @JsonField
    public long userId;
    @JsonField
    public String name;
    @JsonField
    public String family;
    @JsonField
    public String token;
    @JsonField
    public String mobile;
    @JsonField
    public long balance;

    public PersonInfo() {

    }

    public PersonInfo(Parcel in) {
        // Fields are read in the exact order writeToParcel writes them; changing one order without
        // the other shifts values into the wrong fields.
        name = in.readString();
        family = in.readString();
        userId = in.readLong();
        token = in.readString();
        mobile = in.readString();
        balance = in.readLong();
    }

    public boolean isNameSet() {
        // Returns false only when both name and family are null or empty; either one alone counts
        // as set.
        if((this.name == null || this.name.isEmpty()) &&
                (this.family == null || this.family.isEmpty()))
            return false;

        return true;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(family);
        parcel.writeLong(userId);
        parcel.writeString(token);
        parcel.writeString(mobile);
        parcel.writeLong(balance);
    }

    public static final Creator<PersonInfo> CREATOR = new Creator<PersonInfo>() {
        @Override
        public PersonInfo createFromParcel(Parcel in) {
            return new PersonInfo(in);
        }

        @Override
        public PersonInfo[] newArray(int size) {
            return new PersonInfo[size];
        }
    };

    @Override
    public String toString() {
        return "Person{" +
                "userId='" + userId + '\'' +
                ", name='" + name + '\'' +
                ", family='" + family + '\'' +
                ", token='" + token + '\'' +
                ", mobile='" + mobile + '\'' +
                ", balance='" + balance + '\'' +
                '}';
    }

    public boolean save(Context context){
        JSONObject json = new JSONObject();
        // The JSON keys match the field names so load can deserialize them back into the same
        // fields.
        json.putOpt("name", this.name);
        json.putOpt("family", this.family);
        json.putOpt("token", this.token);
        json.putOpt("mobile", this.mobile);
        json.putOpt("userId", this.userId);
        json.putOpt("balance", this.balance);
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // getBytes and the String built in load both use the platform default charset, so they
        // must agree for non-ASCII names to survive.
        editor.putString("data", Base64.encode(json.toString().getBytes()));
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public boolean delete(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("data");
        return editor.commit();
    }

    static public PersonInfo load(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key yields the empty default, which returns null as not logged in.
        String data = settings.getString("data", "");
        if(data == null || data.isEmpty())
            return null;

        try {
            data = new String(Base64.decode(data));
            JSONObject jsData = new JSONObject(data);
            return jsData.deserialize(PersonInfo.class);
        } catch (Exception e) {
            // unreadable stored data counts as not logged in
        }
        return null;
    }

    static public boolean isLogin(Context context){
        return PersonInfo.load(context) != null;
    }

    static public boolean saveMobile(Context context, String mobile){
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // mobile must be non-null, or getBytes throws.
        editor.putString("mobile", Base64.encode(mobile.getBytes()));
        return editor.commit();
    }

    static public String getMobile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String mobile = settings.getString("mobile", "");
        try {
            mobile = new String(Base64.decode(mobile));
        } catch (Base64DecoderException e) {
            // Undecodable stored text is reported as null rather than as the raw string.
            mobile = null;
            e.printStackTrace();
        }
        return mobile;
    }

    static public boolean removeMobile(Context context) {
        // Removes only the mobile entry; the profile stored under "data" is left untouched.
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("mobile");
        return editor.commit();
    }
}
