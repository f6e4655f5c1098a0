/*
 * Tests the staff screen, which lists users by name and shows each one's active state as an icon.
 * Tapping the icon asks a confirm-or-cancel question. Confirming flips the user's active flag on
 * the server and locally and swaps the icon; cancelling sends nothing.
 */
package lk.appslanka.kanidistribution.users;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.User;

/**
 * Job 32: the staff tile. Users are listed by name; row 2 is Ruwan Rep (id 3), active.
 */
public class UserActivityTest extends JobTestBase {

    /**
     * Set by each test to the screen it builds; the helpers read rows from it.
     */
    private UserActivity activity;

    private View repRow() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The list is measured and laid out at a fixed 1080 × 2000 so that its child views exist;
        // child 2 is the third row on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list.getChildAt(2);
    }

    /** Taps the rep's status icon and answers the question with confirm or cancel. */
    private SweetAlertDialog tapStatus(int button) {
        repRow().findViewById(R.id.ivActive).performClick();
        SweetAlertDialog question = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(button).performClick();
        // The question dialog is returned so the caller can read its title after answering.
        return question;
    }

    private int serverActive() {
        // Reads the active flag of the third user record the fake server holds.
        return server.records("users").get(2).get("active").getAsInt();
    }

    private int localActive() {
        // Reads the local active flag of the user with user_id 3.
        return SugarRecord.find(User.class, "user_id = ?", "3").get(0).getActive();
    }

    @Test
    public void listsStaffAndConfirmingTheIconDeactivatesTheUser() throws Exception {
        signInAndSync("admin", "admin123");
        activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        idleUntil(() -> true);
        assertEquals("RUWAN REP", ((TextView) repRow().findViewById(R.id.tvName)).getText().toString());
        assertTrue(repRow().findViewById(R.id.tvName).getWidth() > 0);
        assertEquals(R.drawable.ic_baseline_check_circle_24,
                shadowOf(((ImageView) repRow().findViewById(R.id.ivActive)).getDrawable()).getCreatedFromResId());

        assertEquals("Deactivate user", tapStatus(SweetAlertDialog.BUTTON_CONFIRM).getTitleText());
        // Waits until the latest dialog becomes the success type, which marks the update as
        // finished.
        idleUntil(() -> ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        assertEquals(0, serverActive());
        assertEquals(0, localActive());
        // Both copies now hold 0, and the icon changes to the dangerous one.
        assertEquals(R.drawable.ic_baseline_dangerous_24,
                shadowOf(((ImageView) repRow().findViewById(R.id.ivActive)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cancelSendsNothingAndAnInactiveUserIsActivated() throws Exception {
        signInAndSync("admin", "admin123");
        activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        idleUntil(() -> true);
        tapStatus(SweetAlertDialog.BUTTON_CANCEL);
        idleUntil(() -> true);
        // A cancelled question leaves the server at 1 and the icon unchanged.
        assertEquals(1, serverActive());
        assertEquals(R.drawable.ic_baseline_check_circle_24,
                shadowOf(((ImageView) repRow().findViewById(R.id.ivActive)).getDrawable()).getCreatedFromResId());

        tapStatus(SweetAlertDialog.BUTTON_CONFIRM);
        idleUntil(() -> serverActive() == 0);
        // Once the user is inactive, the question becomes "Activate user", and confirming brings
        // the server and then the local flag back to 1.
        assertEquals("Activate user", tapStatus(SweetAlertDialog.BUTTON_CONFIRM).getTitleText());
        idleUntil(() -> serverActive() == 1);
        idleUntil(() -> localActive() == 1);
    }
}
