/*
 * Wraps one SharedPreferences store as a process-wide singleton. It holds the access and refresh
 * tokens, the signed-in user, and app settings such as language, server URL, route, FCM token,
 * current customer and order status. Each save writes through one shared Editor and calls apply,
 * which writes asynchronously. Each getter reads the store directly and returns a default for a
 * missing key.
 */
package lk.appslanka.kanidistribution.entity;

import android.content.SharedPreferences;
import android.util.Log;

public class TokenManager {


    /**
     * Created on the first getInstance call; prefs passed on later calls are ignored.
     */
    private static TokenManager INSTANCE = null;
    private SharedPreferences prefs;
    /**
     * Obtained once and reused for every write; each put or remove is applied on its own, so the
     * two keys in saveToken are written by separate apply calls.
     */
    private SharedPreferences.Editor editor;

    private TokenManager(SharedPreferences prefs) {
        this.prefs = prefs;
        this.editor = prefs.edit();
    }

    public static synchronized TokenManager getInstance(SharedPreferences prefs) {
        if (INSTANCE == null) {
            INSTANCE = new TokenManager(prefs);
        }
        return INSTANCE;
    }

    public void saveToken(AccessToken token) {
        editor.putString("ACCESS_TOKEN", token.getAccessToken()).apply();
        editor.putString("REFRESH_TOKEN", token.getRefreshToken()).apply();
    }

    public void deleteToken() {
        editor.remove("ACCESS_TOKEN").apply();
        editor.remove("REFRESH_TOKEN").apply();
    }

    /**
     * A token object is always returned; when nothing has been saved, both of its fields are null.
     */
    public AccessToken getToken() {
        AccessToken token = new AccessToken();
        token.setAccessToken(prefs.getString("ACCESS_TOKEN", null));
        token.setRefreshToken(prefs.getString("REFRESH_TOKEN", null));
        return token;
    }

    public void saveUser(User user) {
        editor.putString("EMAIL", user.getEmail()).apply();
        editor.putString("NAME", user.getName()).apply();
        editor.putInt("ID", user.getUserId()).apply();
    }

    /**
     * A user that was never saved comes back with an empty email and name and an id of -1.
     */
    public User getUser() {
        User user = new User();
        user.setEmail(prefs.getString("EMAIL", ""));
        user.setName(prefs.getString("NAME", ""));
        user.setUserId(prefs.getInt("ID", -1));
        return user;
    }

    public void saveLanguage(String value){
        editor.putString("LAN", value).apply();
    }

    public String getUrl(){
        return prefs.getString("url","");
    }

    public void saveUrl(String value) { editor.putString("url",value).apply(); }

    public void saveLastEMIReceived(String value){
        editor.putString("EMI_TO_PAY", value).apply();
    }

    public String getLastEMIReceived(){
        return prefs.getString("EMI_TO_PAY","0.00");
    }

    public void deleteLanguage(){
        editor.remove("LAN").apply();
    }

    public String getLanguage(){
        return prefs.getString("LAN","en");
    }

    public void saveTodayRoute(String value) {
        editor.putString("ROUTE", value).apply();
    }

    public void deleteTodayRoute() {
        editor.remove("ROUTE").apply();
    }

    public String getTodayRoute() {
        return prefs.getString("ROUTE", null);
    }

    public void saveMagazine(String value) {
        editor.putString("MAGAZINE", value).apply();
    }

    public void deleteMagazine() {
        editor.remove("MAGAZINE").apply();
    }

    public String getMagazine() {
        return prefs.getString("MAGAZINE", null);
    }


    /**
     * getFirstTime returns "1" until this has stored "0".
     */
    public void saveFirstTime() {
        editor.putString("FIRST", "0").apply();
    }

    public String getFirstTime() {
        return prefs.getString("FIRST", "1");
    }

    public String getFCMToken() {
        String token = prefs.getString("FCMT","");
        Log.d("EASYBIZ", "Retrive Token");
        return token;
    }

    public void saveFCMToken(String value) {
        editor.putString("FCMT", value).apply();
        Log.d("EASYBIZ","Token saved");
    }

    public int getOrderStatus() {
        int status = prefs.getInt("ORDER_STATUS",0);
        Log.d("EASYBIZ", "Retrive Token " + status);
        return status;
    }

    public void saveOrderStatus(int status) {
        editor.putInt("ORDER_STATUS", status).apply();
        Log.d("EASYBIZ","saveOrderStatus "+ status);
    }

    public String getCurrentCustomer() {
        String customer = prefs.getString("CURRENT_CUSTOMER", null);
        Log.d("EASYBIZ", "Retrive Token " + customer);
        return customer;
    }

    public void saveCurrentCustomer(String customerId) {
        editor.putString("CURRENT_CUSTOMER", customerId).apply();
        Log.d("EASYBIZ","saveOrderStatus "+ customerId);
    }

}
