/*
 * Action screen for one customer on today's route, where the visit can be started, ended, or
 * turned into a pre-order. The customer arrives as a Serializable "customer" intent extra, and its
 * name is shown at the top. The visit state is an integer order status held in TokenManager: 0
 * new, 1 in process, 2 ended. setStatus reads that value and recolours the status button each time
 * it changes. Ending the visit, pre-ordering and returns each go through a non-cancelable
 * confirmation dialog before anything happens.
 */
package lk.appslanka.kanidistribution.todayroute;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.text.DecimalFormat;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.stock.sale.StockSaleActivity;

public class ActionActivity extends AppCompatActivity {

    private TextView tvCustomer;
    /**
     * One field is shared by all three dialogs; each click replaces it with a new dialog.
     */
    private SweetAlertDialog sweetAlertDialog;
    private Customer customer;
    private Button btnStatus;
    DecimalFormat decimalFormat = new DecimalFormat("0.00");
    private TokenManager tokenManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);

        setTitle(getString(R.string.actions));

        tvCustomer = findViewById(R.id.tvCustomer);
        LinearLayout llPreOrder = findViewById(R.id.llPreOrder);
        LinearLayout llPayment = findViewById(R.id.llPayment);
        LinearLayout llReturn = findViewById(R.id.llReturn);
        Button btnStart = findViewById(R.id.btnStart);
        Button btnEnd = findViewById(R.id.btnEnd);
        btnStatus = findViewById(R.id.btnStatus);

        // Order status and current customer are read and written through this TokenManager, which
        // is built on the private "prefs" preferences.
        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        // Callers must supply the "customer" extra; the next line dereferences it without a null
        // check.
        customer = (Customer) getIntent().getSerializableExtra("customer");
        tvCustomer.setText(customer.getName());

        // Sets the button from the saved status, so a visit started earlier still shows "Process"
        // when the screen is reopened.
        setStatus();

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(ActionActivity.this, "Starting...", Toast.LENGTH_SHORT).show();
                // Start does not check the current status, so it also reopens an ended visit;
                // setStatus is called again afterwards to repaint the button.
                tokenManager.saveOrderStatus(1);
                setStatus();
            }
        });

        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sweetAlertDialog = new SweetAlertDialog(ActionActivity.this, SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        Toast.makeText(ActionActivity.this, "Ending...", Toast.LENGTH_SHORT).show();
                        // Sets the status to 2 and clears the saved current customer before
                        // finishing, so the next screen sees no active visit.
                        tokenManager.saveOrderStatus(2);
                        tokenManager.saveCurrentCustomer(null);
                        ActionActivity.this.finish();
                    }
                });
                sweetAlertDialog.setTitleText("End");
                sweetAlertDialog.setContentText("Are you sure want to end this?");
                sweetAlertDialog.setCancelText("No");
                // With cancelable false, back and outside touches do not close the dialog; only
                // its buttons do.
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();
            }

        });

        llPreOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sweetAlertDialog = new SweetAlertDialog(ActionActivity.this, SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        // StockSaleActivity is started without the customer extra, and this screen
                        // stays on the back stack beneath it.
                        Intent intent = new Intent(ActionActivity.this, StockSaleActivity.class);
                        startActivity(intent);
                    }
                });
                sweetAlertDialog.setTitleText("Pre Order");
                sweetAlertDialog.setCancelText("No");
                sweetAlertDialog.setContentText("Are you sure start order?");
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();
            }
        });

        llReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sweetAlertDialog = new SweetAlertDialog(ActionActivity.this, SweetAlertDialog.WARNING_TYPE);
                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        Toast.makeText(ActionActivity.this, "Under development...", Toast.LENGTH_SHORT).show();
                    }
                });
                sweetAlertDialog.setTitleText("Return");
                sweetAlertDialog.setCancelText("No");
                sweetAlertDialog.setContentText("Are you sure want return items?");
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();
            }
        });
    }

    /**
     * Maps status 0, 1 and 2 to a label and colour; any other value leaves the button as it was.
     */
    private void setStatus() {
        int orderStatus = tokenManager.getOrderStatus();
        switch (orderStatus) {
            case 0:
                btnStatus.setText("New");
                btnStatus.setBackgroundColor(Color.BLACK);
                break;
            case 1:
                btnStatus.setText("Process");
                btnStatus.setBackgroundColor(Color.YELLOW);
                break;
            case 2:
                btnStatus.setText("End");
                btnStatus.setBackgroundColor(Color.GREEN);
                break;
        }
    }
}
