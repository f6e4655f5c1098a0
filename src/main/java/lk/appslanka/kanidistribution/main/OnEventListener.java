/*
 * Callback that hands a menu item new counts and an alert flag.
 */
package lk.appslanka.kanidistribution.main;

public interface OnEventListener {

     void onUpdateBadge(int totalItemCount, int remainingItemCount,boolean showAlert);

}
