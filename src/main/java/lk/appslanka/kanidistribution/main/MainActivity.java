/*
 * Runs the home screen: a two-column grid of feature tiles and a navigation drawer for sync, data
 * reset, logout and settings. onCreate binds the adapter to the shared items list, shows the
 * locally stored user and calls fetchUser. Each time user details arrive, setUserDetails fills the
 * drawer header and loadItems rebuilds the tiles from the user's roles and Setting flags.
 * tokenManager must be set before fetchUser, and mAdapter before setUserDetails, because both use
 * them. On each resume an offline-data banner is shown or hidden, and tapping it offers a sync.
 */
package lk.appslanka.kanidistribution.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.orm.SugarDb;
import com.orm.SugarRecord;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.BaseActivity;
import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.Utils;
import lk.appslanka.kanidistribution.appointment.AppointmentActivity;
import lk.appslanka.kanidistribution.bank.BankActivity;
import lk.appslanka.kanidistribution.category.CategoryActivity;
import lk.appslanka.kanidistribution.cheque.ChequeActivity;
import lk.appslanka.kanidistribution.customer.CreateCustomerActivity;
import lk.appslanka.kanidistribution.customer.CustomerActivity;
import lk.appslanka.kanidistribution.customer.CustomerFragment;
import lk.appslanka.kanidistribution.customer.scan.CustomerScanActivity;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Role;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.language.SelectLanguageActivity;
import lk.appslanka.kanidistribution.network.ApiService;
import lk.appslanka.kanidistribution.network.RetrofitBuilder;
import lk.appslanka.kanidistribution.order.detail.OrderDetailActivity;
import lk.appslanka.kanidistribution.payment.PaymentActivity;
import lk.appslanka.kanidistribution.paymentType.PaymentTypeActivity;
import lk.appslanka.kanidistribution.product.ProductActivity;
import lk.appslanka.kanidistribution.report.DailyReportActivity;
import lk.appslanka.kanidistribution.report.payments.users.PaymentByStaffActivity;
import lk.appslanka.kanidistribution.report.sales.products.SaleByProductActivity;
import lk.appslanka.kanidistribution.route.RouteActivity;
import lk.appslanka.kanidistribution.settings.SettingsActivity;
import lk.appslanka.kanidistribution.stock.StockActivity;
import lk.appslanka.kanidistribution.sync.SyncActivity;
import lk.appslanka.kanidistribution.todayroute.ActionActivity;
import lk.appslanka.kanidistribution.track.ProductScanActivity;
import lk.appslanka.kanidistribution.users.UserActivity;
import lk.appslanka.kanidistribution.visit.VisitActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Drawer clicks reach onNavigationItemSelected because onCreate registers this activity as the
 * NavigationView's listener.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private TextView tvUsername, tvEmail, tvVersion;
    private ImageView ivUser;
    private RecyclerView lv_items;
    private TokenManager tokenManager;
    /**
     * Holds the user with roles as read from local storage, and is replaced after fetchUser stores
     * the server's copy. While it is null, every role-gated tile stays hidden.
     */
    private User user;
    private MainItemAdapter mAdapter;
    /**
     * This is the same list instance the adapter was built with. loadItems clears and refills it
     * in place and then notifies the adapter, so the field must not be reassigned, or the grid
     * would keep showing the old list.
     */
    private ArrayList<MenuItemMain> items = new ArrayList<MenuItemMain>();

    /**
     * Only the customers tile is registered here, under "CUSTOMERS", by loadItems. onPause clears
     * the registration.
     */
    Event publisher = new Event();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, or each lookup returns null.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button in the layout is hidden and gets no click handler on this screen.
        fab.hide();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation icon. syncState draws the icon to
        // match whether the drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        lv_items = findViewById(R.id.gv_items);
        // The adapter starts with an empty list. No tiles appear until loadItems fills items
        // through setUserDetails.
        mAdapter = new MainItemAdapter(this, items);
        lv_items.setAdapter(mAdapter);
        lv_items.setLayoutManager(new GridLayoutManager( this, 2));
        lv_items.setNestedScrollingEnabled(false);

        tokenManager = TokenManager.getInstance(getSharedPreferences("prefs", MODE_PRIVATE));
        // The locally stored user fills the header and tiles at once. fetchUser runs
        // asynchronously and rebuilds both when the server answers.
        user = User.getRoleOfUser(this);

        fetchUser();
        // With no stored user, the header stays blank and the grid stays empty until fetchUser's
        // response is handled.
        if (user != null) {
            setUserDetails(user);
        }
        try {
            tvVersion = findViewById(R.id.tvVersion);
            // Looking up this app's own package should not fail. If it does, the trace is printed
            // and the version label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText("Software solutions "+pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the drawer header, rebuilds the tiles and blocks inactive users. It can run twice per
     * launch, once from onCreate and once from fetchUser's callback, so each call looks up the
     * header views again and rebuilds the whole grid.
     */
    private void setUserDetails(User user)
    {
        if (user != null) {
            NavigationView navigationView = findViewById(R.id.nav_view);
            View headerLayout = navigationView.getHeaderView(0);
            tvUsername = headerLayout.findViewById(R.id.tvUsername);
            tvEmail = headerLayout.findViewById(R.id.tvEmail);
            ivUser = headerLayout.findViewById(R.id.ivUser);

            // The first role's name goes on a second line. A user whose first role is named
            // "admin" shows the name, a newline, then "admin". With no roles, only the name is
            // shown.
            if (user.getRoles() != null && !user.getRoles().isEmpty())
                tvUsername.setText(user.getName() + "\n" + user.getRoles().get(0).getName());
            else
                tvUsername.setText(user.getName());

            tvEmail.setText(user.getEmail());
            // The avatar address is a fixed prefix followed by the stored avatar value. The
            // customer drawable is shown until Picasso has loaded the image.
            Picasso.with(getApplicationContext())
                    .load("https://media.example/uploads/"+user.getAvatar())
                    .placeholder(R.drawable.customer)
                    .into(ivUser);
            // The tiles depend on the user's roles, so they are rebuilt every time the user
            // details change.
            loadItems();
            // An active value of 0 stops the user from working: the warning can only be closed
            // with its confirm button, and that button also finishes the activity.
            if (user.getActive() == 0) {
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this,
                        SweetAlertDialog.WARNING_TYPE).setTitleText(getString(R.string.in_active))
                        .setContentText(getString(R.string.in_active_explained)).setConfirmText(getString(R.string.dialog_ok))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dialog) {
                                dialog.dismissWithAnimation();
                                finish();
                            }
                        });
                // With cancel disabled, back presses and outside taps cannot dismiss the dialog,
                // so the user cannot get past it.
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.show();

            }
        }
    }

    /**
     * Rebuilds the tile list in the fixed order of the code below. Each tile is shown always, or
     * only behind a Setting flag, a role check, or both. For example, with every flag off and no
     * admin or manager role, only four tiles remain: customers, customer scan, stocks and
     * products.
     */
    private void loadItems()
    {
        items.clear();
        // Telling the adapter at once that the list was emptied keeps it from reading positions
        // that no longer exist while the list is refilled.
        mAdapter.notifyDataSetChanged();
        Runnable customerAction = new Runnable() {
            @Override
            public void run() {
                // This call uses the private startActivity(Class) helper of this class, not an
                // Activity method, and starts the screen with the application context.
                MainActivity.this.startActivity(CustomerActivity.class);
            }
        };

        MenuItemMain itemMainCustomer =
                new MenuItemMain(getString(R.string.customers),
                        R.drawable.customers, customerAction);
        // Registering this tile under "CUSTOMERS" lets doEvent with that name update its badge. A
        // rebuild registers the new tile object and replaces the old one under the same key.
        publisher.addEventListener("CUSTOMERS", itemMainCustomer);
        items.add(itemMainCustomer);

        Runnable customerScanAction = new Runnable() {
            @Override
            public void run() {
                MainActivity.this.startActivity(CustomerScanActivity.class);
            }
        };
        MenuItemMain itemMenuScan =
                new MenuItemMain(getString(R.string.customer_scan), R.drawable.qr_customer, customerScanAction);
        items.add(itemMenuScan);
        // Tiles behind Setting.isEnabled appear only when that flag is on at the moment loadItems
        // runs. A flag changed later takes effect only on the next rebuild.
        if (Setting.isEnabled("settings.product_tracking")) {
            Runnable trackingSale = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(ProductScanActivity.class);
                }
            };
            MenuItemMain trackingSaleMenu =
                    new MenuItemMain(getString(R.string.tracking_sale), R.drawable.qr, trackingSale);
            items.add(trackingSaleMenu);
        }

        // The orders tile needs an admin or manager role. A null user also hides it.
        if (user != null && (user.isAdmin() || user.isManager())) {
            Runnable orderAction = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(OrderDetailActivity.class);
                }
            };
            MenuItemMain order =
                    new MenuItemMain(getString(R.string.order), R.drawable.orders, orderAction);
            items.add(order);
        }

        if (user != null && (user.isAdmin() || user.isManager()) ){
            Runnable paymentAction = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(PaymentActivity.class);
                }
            };
            MenuItemMain paymentMenu =
                    new MenuItemMain(getString(R.string.payment),
                            R.drawable.payment, paymentAction);
            items.add(paymentMenu);
        }

        if (Setting.isEnabled("settings.customer_route")) {
            Runnable routeAction = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(RouteActivity.class);
                }
            };
            MenuItemMain customerRoute =
                    new MenuItemMain(getString(R.string.route),
                            R.drawable.route, routeAction);
            items.add(customerRoute);
        }

        if (Setting.isEnabled("settings.visit")) {
            Runnable visitAction = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(VisitActivity.class);
                }
            };
            MenuItemMain visitMenu =
                    new MenuItemMain(getString(R.string.visit), R.drawable.route, visitAction);
            items.add(visitMenu);
        }

        // The decision is made at click time from tokenManager, not when the tile is built, so the
        // tile follows the current order state.
        Runnable todayRoute = new Runnable() {
            @Override
            public void run() {
                    // 1 means an order has been started for the current customer
                    if (tokenManager.getOrderStatus() == 1 &&
                            tokenManager.getCurrentCustomer() != null) {
                        // The stored current-customer id is turned into a Customer record, which
                        // ActionActivity receives as the "customer" extra.
                        Customer customer =
                                Customer.getCustomerById(tokenManager.getCurrentCustomer());
                        Intent intent = new Intent(MainActivity.this, ActionActivity.class);
                        intent.putExtra("customer", customer);
                        startActivity(intent);
                    } else {
                        // With no order in progress, an existing today route opens the customer
                        // picker dialog. Without a route, the user is sent to choose one first.
                        if (tokenManager.getTodayRoute() != null) {
                            CustomerFragment customerFragment = new CustomerFragment();
                            if (!customerFragment.isVisible())
                                customerFragment.show(getSupportFragmentManager(), "CUSTOMER_DIALOG");
                        } else {
                            Intent intent = new Intent(MainActivity.this, RouteActivity.class);
                            startActivity(intent);
                        }
                    }
            }
        };

        // The tile is always built, but it is added only when settings.order_from_stock is
        // enabled.
        MenuItemMain todayRouteMenu =
                new MenuItemMain(getString(R.string.today_route), R.drawable.stock, todayRoute);
        if (Setting.isEnabled("settings.order_from_stock"))
            items.add(todayRouteMenu);


        Runnable stock = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, StockActivity.class);
                startActivity(intent);
            }
        };
        // The stocks tile has no flag or role check, so every user sees it.
        MenuItemMain stockMenu =
                new MenuItemMain(getString(R.string.stocks), R.drawable.stock, stock);
        items.add(stockMenu);

        if(Setting.isEnabled("settings.customer_create")) {
            Runnable customerCreateAction = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(CreateCustomerActivity.class);
                }
            };
            MenuItemMain createCustomer =
                    new MenuItemMain(getString(R.string.add_new_customer),
                            R.drawable.add_customer, customerCreateAction);
            items.add(createCustomer);
        }

        if(Setting.isEnabled("settings.daily_report")) {
            Runnable reportsAction = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(DailyReportActivity.class);
                }
            };
            MenuItemMain reports =
                    new MenuItemMain(getString(R.string.reports),
                            R.drawable.report, reportsAction);
            items.add(reports);
        }

        Runnable saleByProductAction = new Runnable() {
            @Override
            public void run() {
                MainActivity.this.startActivity(SaleByProductActivity.class);
            }
        };
        // The sale-by-product tile is always built, but it is added only for admins and managers.
        MenuItemMain saleByProducts =
                new MenuItemMain(getString(R.string.sale_by_products),
                        R.drawable.productsale, saleByProductAction);
        if (user != null && (user.isAdmin() || user.isManager()) ){
            items.add(saleByProducts);
        }

        if(Setting.isEnabled("settings.appointment_system")) {
            Runnable appointmentAction = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(AppointmentActivity.class);
                }
            };
            MenuItemMain appointmentMenu =
                    new MenuItemMain(getString(R.string.appointments), R.drawable.calendar, appointmentAction);
            // Appointments need both the appointment flag and a loaded user, whatever that user's
            // role.
            if (user != null) {
                items.add(appointmentMenu);
            }
        }

        if (user != null && (user.isAdmin() || user.isManager()) ){
            Runnable byStaffAction = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(PaymentByStaffActivity.class);
                }
            };
            MenuItemMain byStaffMenu =
                    new MenuItemMain(getString(R.string.payments_by_staff), R.drawable.by_staff, byStaffAction);
            items.add(byStaffMenu);
        }

        if(Setting.isEnabled("settings.cheque_management")) {
            Runnable chequeAction = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(ChequeActivity.class);
                }
            };
            MenuItemMain chequeMenu =
                    new MenuItemMain(getString(R.string.cheques), R.drawable.cheques, chequeAction);
            if (user != null && (user.isAdmin() || user.isManager())) {
                items.add(chequeMenu);
            }
        }

        Runnable productAction = new Runnable() {
            @Override
            public void run() {
                MainActivity.this.startActivity(ProductActivity.class);
            }
        };
        MenuItemMain productMenu =
                new MenuItemMain(getString(R.string.products), R.drawable.product, productAction);
        items.add(productMenu);

        // Payment types are limited to admins. Managers do not see this tile.
        if (user != null && user.isAdmin()) {
            Runnable paymentTypeAction = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(PaymentTypeActivity.class);
                }
            };
            MenuItemMain paymentType =
                    new MenuItemMain(getString(R.string.payment_type), R.drawable.payment_types, paymentTypeAction);
            items.add(paymentType);
        }
        // The staff tile needs three things: a loaded user, an admin or manager role through
        // isAdminOrManager, and the user_management flag.
        if (user != null && user.isAdminOrManager() && Setting.isEnabled("settings.user_management")) {
            Runnable staffAction = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(UserActivity.class);
                }
            };
            MenuItemMain staffMenu =
                    new MenuItemMain(getString(R.string.staff), R.drawable.staff, staffAction);
            items.add(staffMenu);
        }

        if(Setting.isEnabled("settings.cheque_management")) {
            Runnable bankAction = new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.startActivity(BankActivity.class);
                }
            };
            MenuItemMain bankMenu =
                    new MenuItemMain(getString(R.string.bank), R.drawable.bank, bankAction);
            if (user != null && (user.isAdmin() || user.isManager())) {
                items.add(bankMenu);
            }
        }

        Runnable categoryAction = new Runnable() {
            @Override
            public void run() {
                MainActivity.this.startActivity(CategoryActivity.class);
            }
        };
        MenuItemMain categoryMenu =
                new MenuItemMain(getString(R.string.category), R.drawable.category, categoryAction);
        // The category tile is always built, but only admins get it.
        if (user != null && user.isAdmin()) {
            items.add(categoryMenu);
        }

        // One notify after all the adds redraws the grid with the final list.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * A back press first closes an open drawer. Only when the drawer is closed does it leave the
     * screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // After this clears the listeners, doEvent("CUSTOMERS", …) reaches no tile until loadItems
        // runs again, and that happens only through setUserDetails.
        publisher.removeAllEventListener();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The language picker opens only when settings.multi_language is enabled; otherwise a
        // toast says the feature is not available. Every item, including this one, still passes to
        // the superclass.
        if (id == R.id.action_language) {
            if(Setting.isEnabled("settings.multi_language"))
                startActivity(new Intent(this, SelectLanguageActivity.class));
            else
                Toast.makeText(MainActivity.this, getString(R.string.feature_not_available), Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sync, re-initialise, logout and settings are handled here, and any other item does nothing.
     * The drawer closes after every choice, and returning true marks the item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.nav_sync:
                sync();
                break;
            case R.id.nav_re_init:
                initData();
                break;
            case R.id.nav_logout:
                // Logout goes ahead to the confirmation only when
                // Utils.isNotAvailableOfflineData() is true. Otherwise the offline_data_exist
                // warning appears, and its confirm button opens a forced sync instead of logging
                // out.
                if (Utils.isNotAvailableOfflineData()) {
                    deleteAppData();
                } else {
                    SweetAlertDialog warning = new SweetAlertDialog(this,
                            SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.offline_data_exist))
                            .setContentText(getString(R.string.offline_data_explain))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog dialog) {
                                    dialog.dismissWithAnimation();
                                    Intent intent = new Intent(getApplicationContext(), SyncActivity.class);
                                    intent.putExtra("SYNC_FORCE", true);
                                    startActivity(intent);
                                }
                            });
                    warning.show();
                }
                break;
            case R.id.nav_settings:
                startActivity(SettingsActivity.class);
                break;
            default:
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The banner and the automatic date-time check run on every return to the foreground, so a
     * sync finished on another screen hides the banner.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkOfflineData();
        //DateTimeAutomatic
        Utils.checkDateTimeAutomaticEnable(this);
    }

    /**
     * The confirm button runs the shell command "pm clear" on this package, which erases all of
     * the app's stored data. Any exception from starting the command is only printed, and cancel
     * just closes the dialog.
     */
    private void deleteAppData()
    {
        new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setContentText(getString(R.string.are_you_sure_logout))
                .setCancelText(getString(R.string.no))
                .setTitleText(getString(R.string.logout))
                .setConfirmText(getString(R.string.yes))
                .setCustomImage(R.drawable.logout)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        try {
                            String packageName = getApplicationContext().getPackageName();
                            Runtime runtime = Runtime.getRuntime();
                            runtime.exec("pm clear "+ packageName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                dialog.dismissWithAnimation();
            }
        }).show();
    }

    /**
     * The banner shows when Utils.isNotAvailableOfflineData() is false and hides when it is true.
     * The click handler is set again on each resume, replacing the previous one.
     */
    private void checkOfflineData()
    {
        TextView tvOffline = findViewById(R.id.tvOffline);
        if (Utils.isNotAvailableOfflineData()) {
            tvOffline.setVisibility(View.GONE);
        }else {
            tvOffline.setVisibility(View.VISIBLE);
        }
        tvOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sync();
            }
        });
    }

    /**
     * Asks for confirmation first. Confirming opens SyncActivity with SYNC_FORCE set to true, and
     * cancelling only closes the dialog.
     */
    private void sync()
    {
        new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                .setContentText(getString(R.string.are_you_sure_sync))
                .setCancelText(getString(R.string.no))
                .setTitleText(getString(R.string.sync))
                .setConfirmText(getString(R.string.yes))
                .setCustomImage(R.drawable.sync)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        Intent intent = new Intent(getApplicationContext(), SyncActivity.class);
                        intent.putExtra("SYNC_FORCE", true);
                        startActivity(intent);
                    }
                }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                dialog.dismissWithAnimation();
            }
        }).show();
    }

    /**
     * Local tables are wiped only when Utils.isNotAvailableOfflineData() is true and the user
     * confirms. Otherwise a warning is shown whose only button closes it, and nothing is deleted.
     */
    private void initData()
    {
        if (Utils.isNotAvailableOfflineData())
            new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setContentText(getString(R.string.reinit_data))
                    .setCancelText(getString(R.string.no))
                    .setTitleText(getString(R.string.reinit))
                    .setConfirmText(getString(R.string.reinit))
                    .setCustomImage(R.drawable.remov)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            deleteAllTables();
                        }
                    }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismissWithAnimation();
                }
            }).show();
        else {
            SweetAlertDialog warning = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.offline_data_exist))
                    .setContentText(getString(R.string.offline_data_exist_explain))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismissWithAnimation();
                        }
                    });
            warning.show();
        }
    }

    /**
     * Each delete with null arguments removes every row of the named table, and tables not listed
     * keep their rows. The database is closed before a forced SyncActivity is started to fill the
     * tables again.
     */
    private void deleteAllTables() {
            SugarDb sugarDb = new SugarDb(this);
            SQLiteDatabase db = sugarDb.getDB();
            db.delete("customer", null, null);
            db.delete("order_detail", null, null);
            db.delete("p_order", null, null);
            db.delete("payment", null, null);
            db.delete("user", null, null);
            db.delete("role", null, null);
            db.delete("brand", null, null);
            db.delete("bank", null, null);
            db.delete("city", null, null);
            db.delete("pivot", null, null);
            db.delete("discount", null, null);
            db.delete("category", null, null);
            db.delete("cheque", null, null);
            db.delete("order_type", null, null);
            db.delete("unit", null, null);
            db.delete("discount_type", null, null);
            db.delete("product", null, null);
            db.delete("route", null, null);
            db.delete("appointment", null, null);
            db.delete("stock", null, null);
            db.close();
            sugarDb.close();

             Intent intent = new Intent(getApplicationContext(), SyncActivity.class);
             intent.putExtra("SYNC_FORCE", true);
             startActivity(intent);
    }

    /**
     * Starts the given activity class with the application context. Most tiles and the settings
     * item use this helper.
     */
    private void startActivity(Class class_name)
    {
        Intent intent = new Intent(getApplicationContext(), class_name);
        startActivity(intent);
    }

    /**
     * Requests the signed-in user with the stored token. A successful reply with a name is saved
     * to tokenManager and the database together with its roles and their pivots, then the screen
     * is refreshed and the push token is sent. A failure shows an error toast. A non-successful
     * response, or a body with no name, is ignored.
     */
    void fetchUser() {
        RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager)
                .user().enqueue(new Callback<User>() {
            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                // The whole response, including non-successful ones, is written to the log at
                // warning level.
                Log.w("PASS", "onResponse: " + response);
                if(response.isSuccessful()){
                    User signedInUser = response.body();
                    // A reply without a name counts as no user, so nothing is saved and the screen
                    // keeps the local data.
                    if(signedInUser != null && signedInUser.getName() != null) {
                        //save user details to preference
                        tokenManager.saveUser(signedInUser);
                        SugarRecord.save(signedInUser);
                        List<Role> roles = signedInUser.getRoles();
                        if (roles != null && !roles.isEmpty()){
                            // Roles are saved together in one transaction. Each role's pivot is
                            // then saved on its own, and the loop assumes every role has a pivot.
                            SugarRecord.saveInTx(roles);
                            for (Role r: roles)
                                SugarRecord.save(r.getPivot());
                        }
                        // The screen uses the user re-read through User.getRoleOfUser, not
                        // signedInUser directly, so it comes from the same local source as in
                        // onCreate.
                        user = User.getRoleOfUser(MainActivity.this);
                        setUserDetails(user);
                        sendRegistrationToServer(user);
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                Toast.makeText(MainActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the user with the stored push token attached, and only when that token is non-empty.
     * Both the response and any failure are ignored, so nothing on screen reports the result.
     */
    private void sendRegistrationToServer(User user) {
        if(!tokenManager.getFCMToken().isEmpty()) {
            user.setFcmt(tokenManager.getFCMToken());
            RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager)
                    .postUser(user).enqueue(new Callback<User>() {
                @Override
                public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {
                }
                @Override
                public void onFailure(@NonNull Call<User> call, @NonNull Throwable t) {
                }
            });
        }

    }
}
