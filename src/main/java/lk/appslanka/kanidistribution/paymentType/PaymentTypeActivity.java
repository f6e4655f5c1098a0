/*
 * Shows the payment-type title and places a new PaymentTypeFragment in item_detail_container on
 * every onCreate, replacing whatever fragment the container held.
 */
package lk.appslanka.kanidistribution.paymentType;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import lk.appslanka.kanidistribution.R;

public class PaymentTypeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_type);

        setTitle(getString(R.string.payment_type));

         PaymentTypeFragment fragment = new PaymentTypeFragment();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.item_detail_container, fragment)
                .commit();
    }
}
