package lk.appslanka.kanidistribution.customer;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.cheque.ChequeAdapter;
import lk.appslanka.kanidistribution.cheque.ChequeFragment;
import lk.appslanka.kanidistribution.entity.Cheque;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.order.OrderFragment;
import lk.appslanka.kanidistribution.order.detail.OrderDetailAdapter;
import lk.appslanka.kanidistribution.order.detail.OrderDetailFragment;
import lk.appslanka.kanidistribution.payment.PaymentFragment;

/**
 * One customer's screen, opened with the "customer" extra: tabs for the details
 * (CustomerInfoFragment) and for that customer's payments, cheques and orders. Each fragment gets
 * the customer as its "customer" argument and lists only that customer's records here.
 */
public class CustomerDetailActivity extends BaseActivity implements ChequeAdapter.onChequeSelectedListener,
        OrderDetailAdapter.OrderDetailClickedListner {

    private Customer customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_detail);
        customer = (Customer) getIntent().getSerializableExtra("customer");
        setTitle(customer.getName());

        final String[] titles = {getString(R.string.info), getString(R.string.payment),
                getString(R.string.cheques), getString(R.string.order)};
        ViewPager viewPager = findViewById(R.id.viewpager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // Only the shown tab is resumed, so each list reloads when its tab is selected and only
        // its options menu is shown.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return CustomerInfoFragment.newInstance(customer);
                    case 1:
                        return PaymentFragment.newInstance(customer);
                    case 2:
                        return ChequeFragment.newInstance(customer);
                    default:
                        return OrderDetailFragment.newInstance(customer);
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The cheques tab prints the tapped cheque's receipt.
     */
    @Override
    public void onChequeSelected(Cheque cheque) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChequeFragment) {
                ((ChequeFragment) fragment).showPrinterFragment(customer, cheque);
            }
        }
    }

    /**
     * Opens the order's lines, as OrderDetailActivity does.
     */
    @Override
    public void onOrderDetailSelected(OrderDetail orderDetail) {
        OrderFragment orderDialog = OrderFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("customer", orderDetail.getCustomerId());
        args.putString("order_detail", orderDetail.getOrderDetailId());
        orderDialog.setArguments(args);
        if (!orderDialog.isAdded()) {
            orderDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            orderDialog.show(getSupportFragmentManager(), "ORDERS");
        }
    }

    /**
     * The orders tab prints the order's receipt.
     */
    @Override
    public void onPrintSelected(OrderDetail orderDetail) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrderDetailFragment) {
                ((OrderDetailFragment) fragment).showPrinterFragment(customer, orderDetail);
            }
        }
    }

    /**
     * The orders tab posts every unsent order detail, this one included, and downloads the
     * customer's orders again.
     */
    @Override
    public void onUploadSelected(OrderDetail orderDetail) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrderDetailFragment) {
                ((OrderDetailFragment) fragment).postAllOrderDetails();
            }
        }
    }
}
