/*
 * Records a cheque from a customer or edits one handed over by the caller, then pushes the pending
 * cheques to the server. onCreate fills the fields from the intent and attaches watchers and a
 * switch listener, so each edit is written straight into the one shared cheque object. Picking a
 * release date opens the bank sheet, and the chosen bank comes back through onSelected. Pay runs
 * isValid, then asks for confirmation, then calls save, which stamps and stores the cheque before
 * postCheques sends it. showAnimation reports progress and outcome, and only its success dialog
 * returns RESULT_OK to the caller.
 */
package lk.appslanka.kanidistribution.cheque;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.orm.SugarRecord;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.Utils;
import lk.appslanka.kanidistribution.bank.BankAdapter;
import lk.appslanka.kanidistribution.bank.BankBottomSheetFragment;
import lk.appslanka.kanidistribution.entity.Bank;
import lk.appslanka.kanidistribution.entity.Cheque;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.utils.Constants;
import lk.appslanka.kanidistribution.utils.DecimalDigitsInputFilter;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for recording a customer's cheque, or editing one passed in as the "cheque" extra. The
 * cheque is stored locally with sent = 0, and then every unsent cheque is posted to the server;
 * the ones the server accepts are marked sent = 1.
 */
public class AddChequeActivity extends BaseActivity implements BankAdapter.OnBankSelectedListener {
    private static final String TAG = "PC";
    private TextInputEditText etAmount, etDesc, etNo, etBank, etCustomer, etReleaseAt;
    /**
     * Holds only the result of the latest isValid call, which resets it first.
     */
    private boolean isPaynowValid = false;
    private Button btnPay, btnCancel;
    private TextView tvCustomer, tvBalance;
    private Switch swReleased;
    /**
     * When a cheque is being edited, this is replaced by the cheque's own customer.
     */
    private Customer customer; // The customer is passing argumnet of payment
    private DecimalFormat dfDecimal = new DecimalFormat("0.00");
    private Cheque cheque;
    private User user;
    /**
     * True when a cheque came in the intent; save uses it to choose which fields to stamp.
     */
    private boolean update = false;
    private ApiService service;
    private TokenManager tokenManager;
    private DatePickerDialog.OnDateSetListener datePickerListener;
    /**
     * Starts at the current moment, so the date picker opens on today, and afterwards holds the
     * picked release date.
     */
    private Calendar calender = Calendar.getInstance();
    private String chequeReleaseAt = "";
    /**
     * The single status dialog; showAnimation dismisses it before creating a replacement.
     */
    private SweetAlertDialog sweetAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_cheque);
        setTitle(getString(R.string.add_cheque));
        etAmount = findViewById(R.id.etAmount);
        etReleaseAt = findViewById(R.id.etReleaseAt);
        etDesc = findViewById(R.id.etDesc);
        etNo = findViewById(R.id.etNo);
        etBank = findViewById(R.id.etBank);
        etCustomer = findViewById(R.id.etCustomer);
        swReleased = findViewById(R.id.swReleased);
        btnPay = findViewById(R.id.btnPay);
        btnCancel = findViewById(R.id.btnCancel);
        tvCustomer = findViewById(R.id.tvCustomer);
        tvBalance = findViewById(R.id.tvBalance);

        // The new-cheque branch below reads the customer's id, so it relies on the customer extra
        // being present.
        customer = (Customer) getIntent().getSerializableExtra("customer");
        cheque = (Cheque) getIntent().getSerializableExtra("cheque");

        // Restrict the amount's digits and decimal places
        etAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(6, 2)});
        // The whole amount is selected on focus, so typing replaces it instead of appending to it.
        etAmount.setSelectAllOnFocus(true);
        etAmount.requestFocus();

        // Edit mode: the form is filled from the passed cheque. The watchers are attached only
        // further down, so these setText calls do not write back into the cheque.
        if (cheque != null) {
            update = true;
            // The cheque's customer takes precedence over any customer extra, and the title below
            // uses it.
            this.customer = cheque.getCustomer();
            if (cheque.getReleased() == 1) {
                swReleased.setChecked(true);
            } else {
                swReleased.setChecked(false);
            }
            etNo.setText(this.cheque.getNo());
            etAmount.setText(this.cheque.getAmount());
            if (this.cheque.getBank() != null)
                etBank.setText(this.cheque.getBank().getName());
            if (this.cheque.getCustomer() != null)
                etCustomer.setText(this.cheque.getCustomer().getName());
            if (this.cheque.getDesc() != null)
                etDesc.setText(this.cheque.getDesc());

            // A non-empty release date here stops the date picker below from opening for an edited
            // cheque.
            etReleaseAt.setText(Utils.dateToVisibly(this.cheque.getReleaseAt()));
        } else {
            update = false;
            cheque = new Cheque();
            // A random UUID gives the cheque an id locally, before the server has ever seen it.
            cheque.setChequeId(UUID.randomUUID().toString());
            cheque.setCustomerId(customer.getCustomerId());
        }
        if (customer != null) {
            etCustomer.setText(customer.getName());
            setTitle(getString(R.string.cheque_from) + " " + customer.getName());
        }
        // On a pick, the cheque gets the date in the MySQL format and the field shows it in the
        // display format. The bank sheet then opens, so a date is always followed by a bank
        // choice.
        datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calender.set(Calendar.YEAR, year);
                calender.set(Calendar.MONTH, monthOfYear);
                calender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                chequeReleaseAt = Constants.dateFormatMySQL.format(calender.getTime());
                cheque.setReleaseAt(chequeReleaseAt);
                etReleaseAt.setText(Constants.dateFormatForDisplay.format(calender.getTime()));
                showBanks();
            }
        };
        // For a new cheque the picker opens at once. If it is dismissed without a pick, the field
        // stays empty and isValid rejects the cheque.
        if (etReleaseAt.getText().toString().isEmpty()) {
            new DatePickerDialog(AddChequeActivity.this, datePickerListener, calender
                    .get(Calendar.YEAR), calender.get(Calendar.MONTH),
                    calender.get(Calendar.DAY_OF_MONTH)).show();
        }

        etNo.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // When the field is cleared, the cheque keeps the last non-empty number. isValid
                // checks the field text, so Pay still refuses an empty number.
                if (!etNo.getText().toString().isEmpty()) {
                    cheque.setNo(etNo.getText().toString());
                    etNo.setError(null);
                } else {
                    etNo.setError(getString(R.string.required_field));
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // The amount is kept as the typed string; the input filter has already limited its
                // digits and decimal places.
                if (!s.toString().isEmpty()) {
                    cheque.setAmount(etAmount.getText().toString());
                    etAmount.setError(null);
                } else {
                    etAmount.setError(getString(R.string.required_field));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etDesc.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Only non-empty text is copied here, but save copies the field again, so clearing
                // the description still takes effect when saving.
                if (!s.toString().isEmpty()) {
                    cheque.setDesc(etDesc.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        swReleased.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Released is stored as 1 or 0, the same values tested when editing and by
                // ChequeActivity's status filter.
                if (isChecked) {
                    cheque.setReleased(1);
                } else {
                    cheque.setReleased(0);
                }
            }
        });

        // The user's id fills the prepared, deposit and updated-by fields in save.
        user = User.getRoleOfUser(this);

        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        // The service is built with the token manager so that postCheques sends authenticated
        // requests.
        service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving and without setting a result, once the user confirms.
                new SweetAlertDialog(AddChequeActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.exit))
                        .setContentText(getString(R.string.are_you_sure_exit))
                        .setConfirmText(getString(R.string.dialog_ok))
                        .setCancelText(getString(R.string.cancel))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                finish();
                            }
                        })
                        .show();
            }
        });



        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation is asked only after all required fields pass. The title shows the
                // amount as typed, for example "… - 1500.00 LKR", and save runs only on confirm.
                if (isValid()) {
                    new SweetAlertDialog(AddChequeActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                            .setCustomImage(R.drawable.save)
                            .setTitleText(getString(R.string.cheques) + " -  "
                                    + etAmount.getText().toString() + " LKR  ")
                            .setContentText(getString(R.string.cheque_confirmation))
                            .setConfirmText(getString(R.string.confirm))
                            .setCancelText(getString(R.string.cancel))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    save();
                                }
                            })
                            .show();
                }
            }
        });

    }

    /**
     * This runs after onCreate, so these saved values replace the ones onCreate derived from the
     * intent, the cheque with its picked release date and bank included.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            customer = (Customer) savedInstanceState.getSerializable("customer");
            update = savedInstanceState.getBoolean("update");
            cheque = (Cheque) savedInstanceState.getSerializable("cheque");
        }
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        // The keys match those read back in onRestoreInstanceState. The cheque carries the date
        // and bank that were picked in dialogs.
        super.onSaveInstanceState(outState);
        outState.putSerializable("customer", customer);
        outState.putBoolean("update", update);
        outState.putSerializable("cheque", cheque);
    }

    // Save cheque to locally then call the post action to post the items
    // immediately
    private void save() {
        // Locale.ENGLISH keeps the timestamp digits and separators in ASCII, whatever the device
        // locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String date = dateFormat.format(new Date());
        // An edit stamps only the update time, the description and the updater. The amount and
        // number already came through the watchers, and the created and prepared fields stay as
        // they were.
        if (update) {
            cheque.setUpdatedAt(date);
            cheque.setDesc(etDesc.getText().toString());

            cheque.setUpdatedBy(String.valueOf(user.getUserId()));
        } else {
            // A new cheque gets the same moment for created, updated and cheque time, type id 1,
            // and the current user in all three "by" fields.
            cheque.setAmount(etAmount.getText().toString());
            cheque.setCreatedAt(date);
            cheque.setUpdatedAt(date);
            cheque.setChequeAt(date);
            cheque.setCustomerId(customer.getCustomerId());
            cheque.setChequeTypeId(1);
            cheque.setDesc(etDesc.getText().toString());
            cheque.setPrepairedBy(String.valueOf(user.getUserId()));
            cheque.setDepositBy(String.valueOf(user.getUserId()));
            cheque.setUpdatedBy(String.valueOf(user.getUserId()));
        }
        // Every save resets sent to 0, so an edited cheque that was already sent is posted again.
        cheque.setSent(0);
        // Storing before the network call keeps the cheque if posting fails, and the next
        // postCheques picks it up.
        SugarRecord.save(cheque);
        postCheques();
    }

    private boolean isValid() {
        // The checks run in the order amount, number, bank, release date, and only the first empty
        // field gets an error. Earlier errors are cleared only once all four fields pass.
        isPaynowValid = false;
        if (etAmount.getText().toString().isEmpty()) {
            etAmount.setError(getString(R.string.amount_is_not_valid));
            isPaynowValid = false;
        } else if (etNo.getText().toString().isEmpty()) {
            etNo.setError(getString(R.string.required_field));
            isPaynowValid = false;
        } else if (etBank.getText().toString().isEmpty()) {
            etBank.setError(getString(R.string.required_field));
            isPaynowValid = false;
        } else if (etReleaseAt.getText().toString().isEmpty()) {
            etReleaseAt.setError(getString(R.string.required_field));
            isPaynowValid = false;
        } else {
            etAmount.setError(null);
            etNo.setError(null);
            etBank.setError(null);
            etReleaseAt.setError(null);
            isPaynowValid = true;
        }
        return isPaynowValid;
    }

    private void showBanks() {
        // A new fragment is created on every call, so each date pick shows a sheet, and the bank
        // chosen in it returns through onSelected.
        BankBottomSheetFragment bottomSheetFragment = new BankBottomSheetFragment();
        if (!bottomSheetFragment.isVisible()) {
            bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
        }
    }

    private void postCheques() {
        // The progress dialog stays up until the response replaces it with a success or error
        // dialog.
        showAnimation(getString(R.string.saving), SweetAlertDialog.PROGRESS_TYPE);
        // Every unsent row is selected, not just this cheque, so cheques from earlier failed saves
        // are retried here too.
        List<Cheque> cheques = SugarRecord.findWithQuery(Cheque.class, "SELECT * FROM  cheque where sent = 0");
        service.postCheques(cheques).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    // The server has them now, so the next save does not post them again.
                    for (Cheque sent : cheques) {
                        sent.setSent(1);
                    }
                    // All the posted rows are written back with sent = 1 in a single transaction.
                    SugarRecord.saveInTx(cheques);
                    showAnimation(getString(R.string.success), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    // On a non-2xx reply the rows keep sent = 0, and the server's status message
                    // is appended to the error text.
                    showAnimation(getString(R.string.save_issue_customer) + response.message(), SweetAlertDialog.ERROR_TYPE);
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // On a network failure the rows also stay unsent, so they wait for the next save.
                showAnimation(getString(R.string.save_issue_customer) + t.getMessage(), SweetAlertDialog.ERROR_TYPE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is handled only through this dialog, and the activity finishes only on confirm.
        new SweetAlertDialog(AddChequeActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Are you sure?")
                .setCancelText("No")
                .setContentText("Won't be able to recover this state!")
                .setConfirmText("OK, Close")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        finish();
                    }
                })
                .show();
    }

    private void showAnimation(String title, int type) {
        // A dialog is not shown once the activity is finishing, because its window is going away.
        if (!isFinishing()) {
            if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
                sweetAlertDialog.dismissWithAnimation();
            }
            sweetAlertDialog = new SweetAlertDialog(this, type);
            // Only the success dialog finishes the screen with RESULT_OK and the customer. The
            // error dialog has no listener, so the screen stays open for another try.
            if (type == SweetAlertDialog.SUCCESS_TYPE) {
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        Intent intent = new Intent();
                        intent.putExtra("result", "OK");
                        intent.putExtra("customer", customer);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
            sweetAlertDialog.setTitleText(title);
            // Not cancelable, so the success result can only be returned through the confirm
            // button.
            sweetAlertDialog.setCancelable(false);
            sweetAlertDialog.show();
        }
    }

    @Override
    public void onSelected(Bank bank) {
        // The cheque gets the bank id, and the field shows the bank name, which isValid checks.
        cheque.setBankId(bank.getBankId());
        etBank.setText(bank.getName());
    }
}
