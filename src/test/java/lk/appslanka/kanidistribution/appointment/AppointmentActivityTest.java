/*
 * Tests the appointment list and the create-or-edit screen against the test server, each test
 * first signing in as the rep and running a full sync. The first test checks today's list, the
 * list for tomorrow picked on the date strip, and the full list after an undated appointment is
 * posted straight to the server. The second creates one for a stored customer, with a refused save
 * before a date is picked and a recreation after it, then checks the uploaded record and the local
 * sent flag. The third edits the first listed appointment and checks that the server's record is
 * changed, not added.
 */
package lk.appslanka.kanidistribution.appointment;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.List;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Appointment;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;

/**
 * Job 33: the appointments of a picked date, and creating or editing one. The seed gives the rep
 * one appointment today (Priya Jayasinghe) and one tomorrow (Kamal Silva).
 */
public class AppointmentActivityTest extends JobTestBase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Measures and lays out the list at a fixed 1080 by 2000 size, so its rows exist and have
     * widths before getChildAt and getWidth read them.
     */
    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    /**
     * The last dialog shown, cast to SweetAlertDialog; the cast throws if the latest one is of
     * another kind.
     */
    private static SweetAlertDialog latest() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTheAppointmentsOfThePickedDate() throws Exception {
        signInAndSync("rep", "rep123");
        Activity activity = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        // The title starts with "Total" once the list has been loaded.
        idleUntil(() -> activity.getTitle().toString().startsWith("Total"));
        View row = laidOut(activity, R.id.recycler_view).getChildAt(0);
        assertEquals("Introduce the new biscuits", text(row, R.id.tvNotes));
        assertEquals("Priya Jayasinghe\n77 Lake Drive, Kandy", text(row, R.id.tvName));
        // A non-zero width shows the name view really took space in the row.
        assertTrue(row.findViewById(R.id.tvName).getWidth() > 0);

        // The calendar shows yesterday, today and tomorrow, today in the middle.
        laidOut(activity, R.id.calendarView).getChildAt(2).performClick();
        // After tapping tomorrow, the title must read exactly this, with two spaces before the
        // count, and the one row must be tomorrow's.
        idleUntil(() -> "Total Appointments -  1".contentEquals(activity.getTitle())
                && laidOut(activity, R.id.recycler_view).getChildCount() == 1
                && text(laidOut(activity, R.id.recycler_view).getChildAt(0), R.id.tvNotes).equals("Collect empty bottles"));
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // The shown date is the day and month, each padded to two digits, then the year, so day 5
        // of month 3 reads "05/03/" followed by the year.
        assertEquals(String.format("%02d/%02d/%d", tomorrow.getDayOfMonth(), tomorrow.getMonthValue(), tomorrow.getYear()),
                text(laidOut(activity, R.id.recycler_view).getChildAt(0), R.id.tvDate));

        // One that reached the server without a date is listed with a placeholder date.
        Appointment undated = new Appointment();
        undated.setAppointmentId("a-3");
        undated.setCustomerId("3");
        undated.setNotes("Call back");
        // execute() posts synchronously, so the record is on the server before the menu asks for
        // all appointments; no start date is set on it.
        RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager()).postAppointments(List.of(undated)).execute();
        shadowOf(activity).clickMenuItem(R.id.action_all);
        // Three: the two seeded ones plus the undated one, which is listed third.
        idleUntil(() -> "Total Appointments -  3".contentEquals(activity.getTitle()));
        assertEquals("--/--/----", text(laidOut(activity, R.id.recycler_view).getChildAt(2), R.id.tvDate));
    }

    @Test
    public void createsOneForACustomerStoredUploadedAndMarkedSent() throws Exception {
        signInAndSync("rep", "rep123");
        Intent intent = new Intent(app, CreateAppointmentActivity.class);
        intent.putExtra("customer", SugarRecord.find(Customer.class, "customer_id = ?", "3").get(0));
        ActivityController<CreateAppointmentActivity> controller =
                Robolectric.buildActivity(CreateAppointmentActivity.class, intent).setup();
        Activity first = controller.get();
        assertEquals("Appointment for Sunil Fernando", first.getTitle().toString());
        // The picker is dismissed: saving without a date is refused and opens it again.
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).cancel();
        ((EditText) first.findViewById(R.id.etNote)).setText("Bring samples");
        first.findViewById(R.id.btnSave).performClick();
        assertNotNull(((EditText) first.findViewById(R.id.etDate)).getError());
        LocalDate day = LocalDate.now().plusDays(3);
        // The latest dialog is now the picker reopened by the refused save.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, hence the minus one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Waits until the picked date has been written into the field.
        idleUntil(() -> ((EditText) first.findViewById(R.id.etDate)).length() > 0);
        // Turning the device keeps the picked date.
        Activity activity = controller.recreate().get();
        activity.findViewById(R.id.btnSave).performClick();
        // Confirms the dialog that the save opened; the test then waits for the success dialog.
        latest().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();

        idleUntil(() -> latest().getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        // Index 2 is the third record on the server, after the two seeded ones.
        JsonObject sent = server.records("appointments").get(2);
        assertEquals("3", sent.get("customer_id").getAsString());
        assertEquals(3, sent.get("user_id").getAsInt());
        assertEquals("Bring samples", sent.get("notes").getAsString());
        // LocalDate.toString gives yyyy-MM-dd, so only the first ten characters of start_at, the
        // date part, are compared.
        assertEquals(day.toString(), sent.get("start_at").getAsString().substring(0, 10));
        // The server has it now, so the next save does not upload it again.
        List<Appointment> stored = SugarRecord.find(Appointment.class, "appointment_id = ?", sent.get("id").getAsString());
        assertEquals(1, stored.get(0).getSent());

        // Confirming the success dialog must leave RESULT_OK for the caller.
        latest().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void editsThePassedAppointmentOnceItHasANote() throws Exception {
        signInAndSync("rep", "rep123");
        Activity list = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        idleUntil(() -> list.getTitle().toString().startsWith("Total"));
        Intent intent = new Intent(app, CreateAppointmentActivity.class);
        // The list activity's private appointments field is read by reflection to pass the first
        // shown appointment, today's, as the extra.
        List<Appointment> shown = ReflectionHelpers.getField(list, "appointments");
        intent.putExtra("appointment", shown.get(0));
        Activity activity = Robolectric.buildActivity(CreateAppointmentActivity.class, intent).setup().get();
        assertEquals("Priya Jayasinghe", ((EditText) activity.findViewById(R.id.etCustomer)).getText().toString());
        EditText note = activity.findViewById(R.id.etNote);
        assertEquals("Introduce the new biscuits", note.getText().toString());

        note.setText("");
        // Remembered so the check below can tell that the refused save opened no dialog.
        Object before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btnSave).performClick();
        assertNotNull(note.getError());
        assertSame(before, ShadowDialog.getLatestDialog());

        note.setText("Moved to the afternoon");
        activity.findViewById(R.id.btnSave).performClick();
        latest().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        idleUntil(() -> latest().getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        // Still two records: the edit changed the existing one rather than adding a third.
        assertEquals(2, server.records("appointments").size());
        assertEquals("Moved to the afternoon", server.records("appointments").get(0).get("notes").getAsString());
        assertEquals(1, SugarRecord.count(Appointment.class));
    }
}
