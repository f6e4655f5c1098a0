/*
 * Static helpers shared by screens and sync code. They decode Retrofit error bodies into ApiError,
 * read users, tenants and unsent rows from the SugarRecord database, convert dates, and check the
 * device's automatic time setting. Both performSync overloads use the same fixed account and
 * provider authority. Each one requests an immediate sync only when none is running, then turns on
 * global and per-account automatic sync.
 */
package lk.appslanka.kanidistribution;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lk.appslanka.kanidistribution.entity.ApiError;
import lk.appslanka.kanidistribution.entity.Cheque;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.entity.Tenant;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.Constants;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class Utils {

    public static final int NOT_APPROVED = 0, APPROVED = 1;

    /**
     * Unlike the other helpers this is an instance method; it returns an empty string when default
     * shared preferences hold no "token" key.
     */
    public String getToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("token", "");
    }


    /**
     * Uses the shared Retrofit instance's converter for ApiError, so the error body is parsed with
     * the same converter as normal responses; returns null when conversion throws IOException.
     */
    public static ApiError converErrors(ResponseBody errorBody) {
        Retrofit retrofit = RetrofitBuilder.getRetrofit();
        Converter<ResponseBody, ApiError> converter =
                retrofit.responseBodyConverter(ApiError.class, new Annotation[0]);
        ApiError error = null;
        try {
            error = converter.convert(errorBody);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return error;
    }


    /**
     * Returns the name of the first user row matching user_id, or the R.string.customer text when
     * no row matches.
     */
    public static String getUserById(Context context, int user_id) {
        String unknown = context.getString(R.string.customer);
        String sql = "SELECT * FROM user WHERE user_id = ? LIMIT 1";
        List<User> users = SugarRecord.findWithQuery(User.class, sql, String.valueOf(user_id));
        if (users.size() > 0) {
            return users.get(0).getName();
        }
        return unknown;
    }
    /**
     * Returns the first row of the user table, or null when the table is empty.
     */
    public static User getUser() {
        String sql = "SELECT * FROM user LIMIT 1";
        List<User> users = SugarRecord.findWithQuery(User.class, sql);
        if (users.size() > 0) {
            return users.get(0);
        }else return null;
    }

    /**
     * Parses prev with the MySQL format and re-formats it for display; on ParseException the
     * "--/--/----" placeholder is returned instead.
     */
    public static String dateToVisibly(String prev) {
        String currentFormatString = "--/--/----";
        try {
            Date date = Constants.dateFormatMySQL.parse(prev);
            currentFormatString = Constants.dateFormatForDisplay.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentFormatString;
    }

    public static long getOfflineRecordCount(Context context) {
        // Counts only OrderDetail rows whose sent column equals "0".
        return SugarRecord.count(OrderDetail.class, "sent = ?", new String[]{"0"});
    }


    /**
     * If no sync is active, requests one flagged manual and expedited: manual makes the framework
     * run it regardless of sync settings, and expedited places it ahead of queued syncs. If a sync
     * is active, it only logs.
     */
    public static void performSync() {
        // Pass the settings flags by inserting them in a bundle
        String tag = "SYNC";
        Account account = new Account("kanidistribution", "lk.appslanka.kanidistribution");
        if (!ContentResolver.isSyncActive(account, "lk.appslanka.kanidistribution.provider")) {
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, "lk.appslanka.kanidistribution.provider", settingsBundle);
            Log.d(tag, "******************* Force Sync");
        } else {
            Log.d(tag, "******************* Sync is pending");
        }


        // Read before master sync is changed, so it reflects only the account's own auto-sync
        // flag.
        boolean syncActive = ContentResolver.getSyncAutomatically(account, "lk.appslanka.kanidistribution.provider");
        if (!ContentResolver.getMasterSyncAutomatically()) {
            ContentResolver.setMasterSyncAutomatically(true);
        }
        if (!syncActive) {
            ContentResolver.setSyncAutomatically(account, "lk.appslanka.kanidistribution.provider", true);
        }


    }

    /**
     * Same steps as performSync(), but the bundle also carries SYNC_PARTIAL and customer_id for
     * the sync adapter to read; nothing is logged when a sync is already active.
     */
    public static void performSync(String customerId) {

        // Pass the settings flags by inserting them in a bundle
        Account account = new Account("kanidistribution", "lk.appslanka.kanidistribution");
        if (!ContentResolver.isSyncActive(account, "lk.appslanka.kanidistribution.provider")) {
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean("SYNC_PARTIAL", true);
            settingsBundle.putString("customer_id", customerId);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, "lk.appslanka.kanidistribution.provider", settingsBundle);
        }


        boolean syncActive = ContentResolver.getSyncAutomatically(account, "lk.appslanka.kanidistribution.provider");
        if (!ContentResolver.getMasterSyncAutomatically()) {
            ContentResolver.setMasterSyncAutomatically(true);
        }
        if (!syncActive) {
            ContentResolver.setSyncAutomatically(account, "lk.appslanka.kanidistribution.provider", true);
        }


    }

    public static String getImageBaseUrl() {
        Tenant tenant = SugarRecord.first(Tenant.class);
        if (tenant != null) {
            // Removes every "api" substring from the tenant URL and appends "/storage/"; returns
            // null when no Tenant row exists.
            return tenant.getUrl().replace("api", "") + "/storage/";
        }
        return null;
    }

    /**
     * month follows Calendar numbering, where 0 is January. Because Calendar is lenient by
     * default, an out-of-range day or month rolls into the next period. All time fields are
     * zeroed, so the result is midnight in the default time zone.
     */
    public static Date getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Returns true only when none of the four tables has a row with sent = 0.
     */
    public static boolean isNotAvailableOfflineData() {
        List<OrderDetail> orderDetails = SugarRecord.find(OrderDetail.class, "sent = 0");
        List<Payment> payments = SugarRecord.find(Payment.class, "sent = 0");
        List<Cheque> chequeList = SugarRecord.find(Cheque.class, "sent = 0");
        List<Customer> customers = SugarRecord.find(Customer.class, "sent = 0");
        return orderDetails.isEmpty() && payments.isEmpty() && chequeList.isEmpty() && customers.isEmpty();
    }

    public static boolean checkDateTimeAutomaticEnable(final Context context) {
        int autoTime = 0;
        // AUTO_TIME moved to Settings.Global in API 17, so older devices read it from
        // Settings.System; a missing setting counts as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            autoTime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        } else {
            autoTime = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0);
        }
        if (autoTime == 1) {
            return true;
        } else {
            // The dialog cannot be dismissed by back or outside taps, so the user must pick the
            // confirm button. The method returns false at once, without waiting for the user's
            // choice.
            SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE);
            pDialog.setCancelable(false);
            pDialog.setTitleText("Date & Time")
                    .setContentText("You must have correct  time zone to make orders")
                    .setConfirmText("Change timezone")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // Opens the system date and time settings, then dismisses the dialog.
                            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                            context.startActivity(intent);
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .show();
            return false;
        }
    }

}
