/*
 * Describes one menu tile: its title, a thumbnail resource id and an optional action, plus
 * counters that arrive later through OnEventListener.onUpdateBadge. The adapters read these
 * counters when a row is bound, so new values appear only after the list is rebound.
 */
package lk.appslanka.kanidistribution.main;

public class MenuItemMain implements OnEventListener {

    private int thumnail;
    private String text;
    private boolean showAlert;
    private Runnable action;
    private int totalItemCount;
    private int badgeNumber;

    /**
     * The action may be null; both adapters then ignore taps. badgeNumber 0 and totalItemCount -1
     * make the adapters hide both counters until the first update.
     */
    public MenuItemMain(String text, int thumNail, Runnable action) {
        super();
        this.thumnail = thumNail;
        this.text = text;
        this.action = action;
        this.badgeNumber = 0;
        this.totalItemCount = -1;
    }

    public int getThumnail() {
        return thumnail;
    }

    public void setThumnail(int thumnail) {
        this.thumnail = thumnail;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }


    public int getTotalItemCount() {
        return totalItemCount;
    }

    public boolean isShowAlert() {
        return showAlert;
    }

    public Runnable getAction() {
        return action;
    }

    /**
     * Parameters are matched by position: the first argument becomes totalItemCount and the second
     * becomes badgeNumber.
     */
    @Override
    public void onUpdateBadge(int count, int badgeNumber,boolean showAlert) {
        this.badgeNumber = badgeNumber;
        this.totalItemCount = count;
        this.showAlert =showAlert;
    }

}
