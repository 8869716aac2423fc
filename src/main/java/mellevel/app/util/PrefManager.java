/*
 * Wraps a single private SharedPreferences file named "pref" with typed getters and setters for
 * the app's stored values: account and referral data, device and token data, wallet and task
 * totals, and timestamps. One Editor is created in the constructor and shared by every value
 * setter. Each setter commits at once, so a write is on disk and visible to getters when the call
 * returns. Getters fall back to fixed defaults when a key is absent: 0 or false for numbers and
 * flags, empty text or null for strings, or a built-in sentence for the referral and review texts.
 * resetPreferences wipes the file but carries four values across the clear.
 */
package mellevel.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class PrefManager {
   private String TAG = PrefManager.class.getSimpleName();

    final String prefName = "pref";
    final int mode = Context.MODE_PRIVATE;
    /**
     * The key strings are what is saved on the device; changing any of them makes values stored
     * under the old text unreadable through these methods.
     */
    public static final String KEY_MOBILE_NUMBER = "mobile_number";
    public static final String KEY_UUID = "uuid";

    public static final String KEY_SAFETYNET_TOKEN = "safetynettoken";
    public static final String KEY_GOOGLE_ADVERTISER_ID = "google_advertiser_id";

    public static final String KEY_DEVICE_INTEGRITY = "deviceintegrity";
    public static final String KEY_LAST_SYNC_TIME = "last_sync_time";
    public static final String KEY_TOTAL_OFFER_AMOUNT = "total_offer_amount";

    public static final String KEY_REFERRER_CODE = "referrer_code";
    public static final String KEY_REFERRAL_CODE = "referral_code";


    public static final String KEY_GCM_TOKEN = "gcm_token";
    public static final String KEY_WALLET_AMOUNT = "waller_amount";
    public static final String KEY_TOTAL_EARNED = "total_earned";
    public static final String KEY_TOTAL_TASKS = "total_tasks";
    public static final String KEY_TOTAL_COMPLETED_TASKS = "total_completed_tasks";
    public static final String KEY_OFFER_CLICK_COUNT = "noclickingoffer";
    public static final String KEY_REFERRAL_MESSAGE = "referral_message";

    public static final String KEY_REVIEW_SUGGESTION = "review_suggestion";
    public static final String KEY_AUTO_OFFER_FETCH_TIMESTAMP = "auto_offer_fetch_timestamp";

    public static final String KEY_RAW_REFER = "key_raw_refer";

    Context context;
    SharedPreferences preferences;
    /**
     * Because this single editor is shared, anything staged on it by one method is written by
     * whichever commit runs next.
     */
    SharedPreferences.Editor editor;


    /**
     * A strong reference to the registered listener is kept here because SharedPreferences holds
     * its listeners only weakly, and a listener with no other reference could be collected and
     * stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;

    public PrefManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(prefName,mode);
        editor = preferences.edit();

    }

    /**
     * Returns 0 until markAutoOfferFetchTimestamp has stored a time in epoch milliseconds.
     */
    public long getAutoOfferFetchTimestamp(){
        return preferences.getLong(KEY_AUTO_OFFER_FETCH_TIMESTAMP,0);
    }


    public boolean getDeviceIntegrity(){
        return preferences.getBoolean(KEY_DEVICE_INTEGRITY,false);
    }
    public float getFromPreferenceTotalEarnedAmount(){
        return preferences.getFloat(KEY_TOTAL_EARNED,0);
    }

    public float getFromPreferenceTotalOfferAmount(){
        return preferences.getFloat(KEY_TOTAL_OFFER_AMOUNT,0);
    }



    public String getGcmToken() {
        return preferences.getString(KEY_GCM_TOKEN,"");
    }

    public String getGoogleAdvertiserId() {
        return preferences.getString(KEY_GOOGLE_ADVERTISER_ID,"");
    }

    public int getKeyTotalCompletedTasks() {
        return preferences.getInt(KEY_TOTAL_COMPLETED_TASKS,0);
    }

    public int getKeyTotalTasks() {
        return preferences.getInt(KEY_TOTAL_TASKS,0);
    }

    /**
     * The primitive long is boxed, so this is never null; it is 0 until setLastSyncTime has run.
     */
    public Long getLastSyncTime() {
        return preferences.getLong(KEY_LAST_SYNC_TIME,0);
    }

    public String getMobileNumber(){
        return preferences.getString(KEY_MOBILE_NUMBER,null);
    }

    public String getRawRefer() {
        return preferences.getString(KEY_RAW_REFER,null);

    }

    public String getReferralCode() {
        return preferences.getString(KEY_REFERRAL_CODE,null);

    }

    public String getReferralMessage() {
        return preferences.getString(KEY_REFERRAL_MESSAGE,"Earn ₹5 when your friend completes his first task.");
    }

    public String getReferrerCode(){
        return preferences.getString(KEY_REFERRER_CODE,"");
    }

    public String getReviewSuggestions(){
        return preferences.getString(KEY_REVIEW_SUGGESTION,"It is a good app . Helpful to me");
    }
    public String getSafetynetToken(){
        return preferences.getString(KEY_SAFETYNET_TOKEN,null);
    }
    /**
     * The id is created on the first read. With nothing stored, the current epoch milliseconds are
     * turned into text (a clock reading of 1234 gives "1234"), saved, and returned. Every later
     * read returns the saved text.
     */
    public String getUUID(){
        String string_UUID =  preferences.getString(KEY_UUID,null);
        if(string_UUID == null){
            string_UUID = "" + System.currentTimeMillis();
            setUUID(string_UUID);
        }
        return string_UUID;
    }

    public float getWalletAmount() {
        return preferences.getFloat(KEY_WALLET_AMOUNT,0);
    }

    public void markAutoOfferFetchTimestamp(){
        editor.putLong(KEY_AUTO_OFFER_FETCH_TIMESTAMP,new Date().getTime());
        editor.commit();
    }

    public void resetPreferences(){
        // If any important shared prefernece then store and retrieve it.
        String mobileNumber = getMobileNumber();
        // The four values are read before the wipe. getUUID also creates and saves an id when none
        // exists, so the file always holds a uuid after a reset.
        String referrer_code = getReferrerCode();
        String gcm_token = getGcmToken();
        String uuid = getUUID();
        editor.clear();
        editor.commit();

        // A null mobile number is written back as null, which SharedPreferences treats as a
        // removal, so getMobileNumber still returns null afterwards.
        setMobileNumber(mobileNumber);
        setReferrerCode(referrer_code);
        setGcmToken(gcm_token);
        setUUID(uuid);
    }

    public void setDeviceIntegrity(boolean integrity){
        editor.putBoolean(KEY_DEVICE_INTEGRITY,integrity);
        editor.commit();
    }
    public void setGcmToken(String gcmToken) {
        editor.putString(KEY_GCM_TOKEN,gcmToken);
        editor.commit();
    }

    public void setGoogleAdvertiserId(String google_advertiser_id) {
        editor.putString(KEY_GOOGLE_ADVERTISER_ID,google_advertiser_id);
        editor.commit();
    }

    public void setInPreferenceTotalEarnedAmount(float amount){
        editor.putFloat(KEY_TOTAL_EARNED,amount);
        editor.commit();
    }

    public void setInPreferenceTotalOfferAmount(float amount){
        // The old value is removed and committed before the new one is put and committed. The
        // final stored value matches a single put, but it takes two writes, and a change listener
        // hears about the key twice.
        if(preferences.contains(KEY_TOTAL_OFFER_AMOUNT)){
            editor.remove(KEY_TOTAL_OFFER_AMOUNT).commit();
        }
        editor.putFloat(KEY_TOTAL_OFFER_AMOUNT,amount);
        editor.commit();
    }
    public void setKeyTotalCompletedTasks(int totalCompletedTasks) {
        // Uses the same remove-then-put pattern as setInPreferenceTotalOfferAmount.
        if(preferences.contains(KEY_TOTAL_COMPLETED_TASKS)){
            editor.remove(KEY_TOTAL_COMPLETED_TASKS).commit();
        }
        editor.putInt(KEY_TOTAL_COMPLETED_TASKS,totalCompletedTasks);
        editor.commit();
    }

    public void setKeyTotalTasks(int totalTasks) {
        // Uses the same remove-then-put pattern for the total task count.
        if(preferences.contains(KEY_TOTAL_TASKS)){
            editor.remove(KEY_TOTAL_TASKS).commit();
        }
        editor.putInt(KEY_TOTAL_TASKS,totalTasks);
        editor.commit();
    }

    public void setLastSyncTime() {
        // Uses the same remove-then-put pattern; the value stored is always the current time, not
        // a time passed in.
        if(preferences.contains(KEY_LAST_SYNC_TIME)){
            editor.remove(KEY_LAST_SYNC_TIME).commit();

        }
        Date date = new Date();
        editor.putLong(KEY_LAST_SYNC_TIME,date.getTime());
        editor.commit();
    }

    public void setMobileNumber(String mobile_number) {
        editor.putString(KEY_MOBILE_NUMBER,mobile_number);
        editor.commit();
    }

    /**
     * The listener fires on changes to any key in this file, including the removals made by the
     * remove-then-put setters.
     */
    public void setOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener cl){
        onSharedPreferenceChangeListener = cl;
        preferences.registerOnSharedPreferenceChangeListener(cl);
    }

    public void setRawRefer(String rawRefer) {
        editor.putString(KEY_RAW_REFER,rawRefer);
        editor.commit();
    }

    public void setReferralCode(String referral_code) {
        editor.putString(KEY_REFERRAL_CODE,referral_code);
        editor.commit();
    }

    public void setReferralMessage(String referral_message) {
        editor.putString(KEY_REFERRAL_MESSAGE,referral_message);
        editor.commit();
    }

    public void setReferrerCode(String referrerCode){
        editor.putString(KEY_REFERRER_CODE,referrerCode);
        editor.commit();
    }

    public void setReviewSuggestions(String reviewSuggestion){
        editor.putString(KEY_REVIEW_SUGGESTION,reviewSuggestion);
        editor.commit();
    }

    public void setSafetyNetToken(String safetyNetToken){
        editor.putString(KEY_SAFETYNET_TOKEN,safetyNetToken);
        editor.commit();
    }

    public void setUUID(String uuid){
        editor.putString(KEY_UUID,uuid);
        editor.commit();
    }

    public void setWalletAmount(float wallet_amount) {
        editor.putFloat(KEY_WALLET_AMOUNT,wallet_amount);
        editor.commit();
    }

}
