/*
 * Form for one appointment with customer, date and note fields. onCreate fills the form and the
 * Appointment object from the intent extras and opens a date picker at once when no date is set.
 * Save goes through isValid, then a confirm dialog, then save and postAppointments, and the result
 * dialog from showAnimation closes the screen with RESULT_OK only on success. The customer, the
 * appointment and the update flag survive recreation through the saved instance bundle.
 */
package lk.appslanka.kanidistribution.appointment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.orm.SugarRecord;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.Utils;
import lk.appslanka.kanidistribution.entity.Appointment;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.Constants;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates a new appointment for the customer passed in, or edits the one passed as "appointment".
 * Saving writes it locally with sent = 0, then uploads every unsent appointment; the ones the
 * server accepts are marked sent = 1.
 */
public class CreateAppointmentActivity extends BaseActivity {
    private static final String TAG = "KANI";

    private User user;
    private TokenManager tokenManager;
    private ApiService service;
    private TextInputEditText etDate;
    private TextInputEditText etCustomer;
    private TextInputEditText etNote;
    private Button btnSave;
    private Button btnCancel;
    /**
     * Holds the result of the last isValid call; isValid resets it to true and clears it on the
     * first empty field.
     */
    private boolean isValid = false;
    private SweetAlertDialog sweetAlertDialog;
    private DatePickerDialog.OnDateSetListener datePickerListener;
    private Customer customer;
    private Appointment appointment;
    private DecimalFormat dfDecimal = new DecimalFormat("0.00");
    /**
     * True when an existing appointment was passed in for editing; it is kept across recreation
     * with the other state.
     */
    private boolean update = false;
    /**
     * Starts at the current date and time; the picker sets only year, month and day, so the stored
     * start keeps the time of day at which this screen was created.
     */
    private Calendar calender = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_appointment);
        setTitle(getString(R.string.add_appointment));
        etDate = findViewById(R.id.etDate);
        etCustomer = findViewById(R.id.etCustomer);
        etNote = findViewById(R.id.etNote);
        btnSave = findViewById(R.id.btnSave);
        btnCancel = findViewById(R.id.btnCancel);
        customer = (Customer) getIntent().getSerializableExtra("customer");
        appointment = (Appointment) getIntent().getSerializableExtra("appointment");

        // When editing, the customer comes from the appointment itself, not from the "customer"
        // extra.
        if (appointment != null) {
            update = true;
            customer = appointment.getCustomer();
            if (appointment.getNotes() != null)
                etNote.setText(appointment.getNotes());
            etDate.setText(Utils.dateToVisibly(appointment.getStartAt()));
        } else {
            update = false;
            // A new appointment gets a random UUID as its id and the customer id at once, so a new
            // appointment needs the "customer" extra.
            appointment = new Appointment();
            appointment.setAppointmentId(UUID.randomUUID().toString());
            appointment.setCustomerId(customer.getCustomerId());
        }
        if (customer != null) {
            etCustomer.setText(customer.getName());
            CreateAppointmentActivity.this.setTitle("Appointment for " + customer.getName());
        }

        datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calender.set(Calendar.YEAR, year);
                calender.set(Calendar.MONTH, month);
                calender.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The picker's month is zero-based like Calendar.MONTH, so it goes in unchanged;
                // the appointment keeps the MySQL format while the field shows the display format.
                String mysqlDate = Constants.dateFormatMySQL.format(calender.getTime());
                appointment.setStartAt(mysqlDate);
                etDate.setText(Constants.dateFormatForDisplay.format(calender.getTime()));
                etDate.setError(null);
            }
        };

        // Ask for a date right away when none is set yet
        if (etDate.getText().toString().isEmpty()) {
            new DatePickerDialog(this, datePickerListener,
                    calender.get(Calendar.YEAR),
                    calender.get(Calendar.MONTH),
                    calender.get(Calendar.DAY_OF_MONTH)).show();
        }

        etNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is not copied here, but save reads the field again, so the stored
                // note matches the field when saving.
                if (!s.toString().isEmpty()) {
                    appointment.setNotes(etNote.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The user supplies the user id written by save; the service sends the stored token with
        // its requests.
        user = User.getRoleOfUser(this);
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(CreateAppointmentActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.exit))
                        .setContentText(getString(R.string.are_you_sure_exit))
                        .setConfirmText(getString(R.string.dialog_ok))
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                finish();
                            }
                        });
                sweetAlertDialog.show();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before the confirm dialog, and nothing is saved unless the user
                // confirms.
                if (isValid()) {
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(CreateAppointmentActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                            .setCustomImage(R.drawable.save)
                            .setTitleText(getString(R.string.add_appointment))
                            .setContentText(getString(R.string.confirm_appointment))
                            .setConfirmText(getString(R.string.confirm))
                            .setCancelText(getString(R.string.cancel))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    save();
                                }
                            });
                    sweetAlertDialog.show();
                }
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The customer, the update flag and the appointment being edited, with its picked date,
        // replace what onCreate rebuilt from the intent extras.
        if (savedInstanceState != null) {
            customer = (Customer) savedInstanceState.getSerializable("customer");
            update = savedInstanceState.getBoolean("update");
            appointment = (Appointment) savedInstanceState.getSerializable("appointment");
        }
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        // The keys here must match those read in onRestoreInstanceState; the customer and
        // appointment go in as Serializable objects.
        super.onSaveInstanceState(outState);
        outState.putSerializable("customer", customer);
        outState.putBoolean("update", update);
        outState.putSerializable("appointment", appointment);
    }

    /**
     * The appointment is written locally with sent = 0 before any upload, so if the upload fails
     * it stays stored as unsent and the next save sends it again with the rest.
     */
    private void save() {
        appointment.setCustomerId(customer.getCustomerId());
        appointment.setNotes(etNote.getText().toString());
        appointment.setSent(0);
        appointment.setUserId(user.getUserId());
        SugarRecord.save(appointment);
        postAppointments();
    }

    /**
     * Checks the customer, then the date, then the note, so at most one field shows an error per
     * attempt. A missing date opens the picker again.
     */
    private boolean isValid() {
        isValid = true;
        if (etCustomer.getText().toString().isEmpty()) {
            etCustomer.setError(getString(R.string.required_field));
            isValid = false;
        } else if (etDate.getText().toString().isEmpty()) {
            etDate.setError(getString(R.string.required_field));
            new DatePickerDialog(this, datePickerListener,
                    calender.get(Calendar.YEAR),
                    calender.get(Calendar.MONTH),
                    calender.get(Calendar.DAY_OF_MONTH)).show();
            isValid = false;
        } else if (etNote.getText().toString().isEmpty()) {
            etNote.setError(getString(R.string.required_field));
            isValid = false;
        }
        return isValid;
    }

    // Uploads every locally stored appointment that has not been sent yet
    private void postAppointments() {
        // The progress dialog stays up until the callback replaces it with a success or error
        // dialog.
        showAnimation(getString(R.string.saving), SweetAlertDialog.PROGRESS_TYPE);
        // Picks every appointment row still flagged unsent, including ones left over from failed
        // uploads, not only the one just saved.
        String query = "SELECT * FROM  appointment where sent = " + "0";
        List<Appointment> appointmentList = SugarRecord.findWithQuery(Appointment.class, query);
        // All unsent appointments go to the server in one request.
        service.postAppointments(appointmentList).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    // The server has them now, so the next save does not send them again.
                    for (Appointment sent : appointmentList) {
                        sent.setSent(1);
                    }
                    // The updated flags are written back in one transaction.
                    SugarRecord.saveInTx(appointmentList);
                    showAnimation(getString(R.string.success), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    // On failure the rows keep sent = 0 and the error text is the string resource
                    // followed by the server or exception message.
                    showAnimation(getString(R.string.save_issue_customer) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                showAnimation(getString(R.string.save_issue_customer) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    /**
     * Back asks for confirmation instead of closing; confirming finishes without saving anything.
     */
    @Override
    public void onBackPressed() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Are you sure?")
                .setCancelText("No")
                .setContentText("Won't be able to recover this state!")
                .setConfirmText("OK, Close")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Replaces any showing dialog with a new one that cannot be cancelled. Only the success type
     * gets a confirm action, which returns RESULT_OK with "result" set to "OK" and the customer,
     * then finishes; progress and error dialogs have no confirm action set here. Nothing is shown
     * once the activity is finishing.
     */
    private void showAnimation(String title, int type) {
        if (!isFinishing()) {
            if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
                sweetAlertDialog.dismissWithAnimation();
            }
            sweetAlertDialog = new SweetAlertDialog(CreateAppointmentActivity.this, type);
            if (type == SweetAlertDialog.SUCCESS_TYPE) {
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "OK");
                        returnIntent.putExtra("customer", customer);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
            }
            sweetAlertDialog.setTitleText(title);
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();
        }

    }

}
