/*
 * Drives the visit screen against the synced server data. After sign-in it waits for the list of
 * customers due for a visit, then checks the first name and the count shown in the title. It then
 * checks that an empty day count is refused on the field and that a longer span narrows the list.
 */
package lk.appslanka.kanidistribution.visit;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;

/**
 * Job 17: the customers the server reports with no order in the chosen number of days.
 */
public class VisitActivityTest extends JobTestBase {

    @Test
    public void customersDueForTheChosenDays() throws Exception {
        signInAndSync("rep", "rep123");
        // setup() takes the activity through create, start and resume, so its first load is under
        // way here; idleUntil below waits for the rows instead of reading the list at once.
        VisitActivity activity = Robolectric.buildActivity(VisitActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvVisits);
        // Seven days at first: the customer last served ten days ago and the one never served.
        idleUntil(() -> list.getCount() == 2);
        // getView with a null convertView builds the row afresh, so its text1 can be read without
        // laying out the ListView.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Sunil Fernando", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        // The title joins the screen's label with the number of customers listed, here 2.
        assertEquals(activity.getString(R.string.visit) + " / 2", activity.getTitle().toString());

        EditText days = activity.findViewById(R.id.etDays);
        days.setText("");
        activity.findViewById(R.id.btnSearch).performClick();
        // An empty day count is turned away with an error on the field itself, so the test reads
        // the field's error rather than a toast.
        assertEquals(activity.getString(R.string.required_field), days.getError().toString());

        days.setText("30");
        activity.findViewById(R.id.btnSearch).performClick();
        // The server lists a customer whose latest order detail falls on or before today minus the
        // days, or who has none. With 30, the customer served ten days ago is too recent, so only
        // the never-served one is left.
        idleUntil(() -> list.getCount() == 1);
        assertEquals("Priya Jayasinghe", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
    }
}
