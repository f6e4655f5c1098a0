/*
 * Binds customers to list rows and filters them by a search query. It keeps two lists: the
 * caller's shared list, and the list the rows are read from. The second starts as the same object
 * and is replaced only when the filter publishes results. Each row shows name, company, address,
 * call buttons, an avatar, a background for sent state and a drive button. A row tap acts on which
 * activity the context is. Call buttons check the call permission at tap time, not at bind time.
 */
package lk.appslanka.kanidistribution.customer;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.main.MainActivity;
import lk.appslanka.kanidistribution.stock.sale.review.StockSaleReviewActivity;
import lk.appslanka.kanidistribution.todayroute.ActionActivity;
import lk.appslanka.kanidistribution.utils.event.CustomerAddedEvent;

import org.greenrobot.eventbus.EventBus;

public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.MyViewHolder> implements Filterable {

    private Context mContext;
    private List<Customer> contactList;
    /**
     * Same object as contactList until a filter publishes. After a non-empty query it is a
     * separate list, so later changes to the shared list show only once the filter runs again.
     */
    private List<Customer> contactListFiltered;
    private CustomerAdapterListener listener;
    private PicassoLoader imageLoader;

    public CustomerAdapter(Context context, ArrayList<Customer> contactList, CustomerAdapterListener listener) {
        this.mContext = context;
        this.contactList = contactList;
        this.contactListFiltered = contactList;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_customer, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        // Position indexes the filtered list, which is also what getItemCount counts.
        final Customer customer = contactListFiltered.get(position);
        if (customer.getName() != null) {
            holder.name.setText(customer.getName().toUpperCase());
        } else {
            holder.name.setText("-----");
        }
        // The company line is hidden when it is null or exactly equal to the name. The compare is
        // case-sensitive, so "Kamal" and "KAMAL" still show both lines.
        if (customer.getCompanyName()!=null && !customer.getCompanyName().equals(customer.getName())){
            holder.tvCompany.setVisibility(View.VISIBLE);
            holder.tvCompany.setText(customer.getCompanyName().toUpperCase());
        }else {
            holder.tvCompany.setVisibility(View.GONE);
        }
        if (customer.getAddress()!=null){
            holder.address.setText(customer.getAddress().toUpperCase());
        }
        // INVISIBLE rather than GONE keeps the button's space, so rows with and without numbers
        // line up.
        if (customer.getPhone() != null && !customer.getPhone().isEmpty()) {
            holder.ivPhone.setVisibility(View.VISIBLE);
            holder.ivPhone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean phonePermission = checkPermission("android.permission.CALL_PHONE");
                    if (phonePermission) {
                        // ACTION_CALL places the call at once without a dialer screen, which needs
                        // CALL_PHONE; hence the check just above.
                        String mDialNumber = "tel:" + customer.getPhone();
                        mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(mDialNumber)));
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.phone_permission_denied), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            holder.ivPhone.setVisibility(View.INVISIBLE);
        }
        // Same handling as the phone button, using the mobile number.
        if (customer.getMobile() != null && !customer.getMobile().isEmpty()) {
            holder.ivMobile.setVisibility(View.VISIBLE);
            holder.ivMobile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean phonePermission = checkPermission("android.permission.CALL_PHONE");
                    if (phonePermission) {
                        String mDialNumber = "tel:" + customer.getMobile();
                        mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(mDialNumber)));
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.phone_permission_denied), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            holder.ivMobile.setVisibility(View.INVISIBLE);
        }
        imageLoader = new PicassoLoader();
        imageLoader.loadImage(holder.ivProfile, "https://files.example/storage"+customer.getAddress(), customer.getName());
        // Unsent rows (sent 0) get the red background and any other value white. Both branches set
        // a colour so a recycled row never keeps the previous customer's.
        if (customer.getSent() == 0) {
            holder.rlBackgound.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red_btn_bg_color));
        } else {
            holder.rlBackgound.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        }
        holder.rlBackgound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap acts on the context's class. The customer list and detail screens open
                // details. The main screen stores the current customer id, posts a sticky event
                // and opens the action screen. The sale review screen only posts the sticky event.
                // Any other context ignores the tap.
                if (mContext instanceof CustomerDetailActivity || mContext instanceof CustomerActivity){
                    Intent i = new Intent(mContext, CustomerDetailActivity.class);
                    i.putExtra("customer", customer);
                    mContext.startActivity(i);
                }
                if (mContext instanceof MainActivity){
                    TokenManager tokenManager = TokenManager.getInstance(mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE));
                    tokenManager.saveCurrentCustomer(customer.getCustomerId());
                    // Sticky, so a subscriber that registers after the next screen starts still
                    // receives the chosen customer.
                    EventBus.getDefault().postSticky(new CustomerAddedEvent(customer));
                    Intent actionActivityIntent = new Intent(mContext, ActionActivity.class);
                    actionActivityIntent.putExtra("customer",customer);
                    mContext.startActivity(actionActivityIntent);
                }
                if (mContext instanceof StockSaleReviewActivity){
                    EventBus.getDefault().postSticky(new CustomerAddedEvent(customer));
                }
            }
        });
        // Latitude 0 means no location, the same rule the list screen uses for its map. This sets
        // visibility again on every bind, over whatever the holder set from the
        // location_management setting.
        if (customer.getLat()!=0){
            holder.ivDrive.setVisibility(View.VISIBLE);
        }else {
            holder.ivDrive.setVisibility(View.INVISIBLE);
        }
        holder.ivDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a navigation URI from latitude and longitude, for example
                // "google.navigation:q=6.9,79.8".
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+customer.getLat()+","+customer.getLongtitute());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                // Limited to the package named above; when no installed activity resolves the
                // intent, the tap does nothing.
                if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
                    mContext.startActivity(mapIntent);
                }
            }
        });
        // A long press on the avatar opens the create screen with this customer attached.
        holder.ivProfile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(mContext, CreateCustomerActivity.class);
                intent.putExtra("customer", customer);
                mContext.startActivity(intent);
                return true;
            }
        });
    }

    private boolean checkPermission(String permission) {
        int result = ContextCompat.checkSelfPermission(mContext, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int getItemCount() {
        // A null filtered list is treated as empty.
        if (contactListFiltered != null) {
            return contactListFiltered.size();
        } else {
            return 0;
        }
    }
    @Override
    public Filter getFilter() {
        // performFiltering runs on a worker thread and publishResults on the main thread, which
        // alone replaces the list that the rows are read from. An empty
        // query restores the full shared list. Otherwise the match is a case-insensitive substring
        // test on name, company name, mobile and code, with null fields treated as "".
        // For example, "ab" matches the code "AB12". The phone field is not searched.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<Customer> results;
                if (charString.isEmpty()) {
                    // This returns the shared list itself, not a copy. After an empty query, the
                    // owner's clear and addAll show up with a plain notify and no refilter.
                    results = contactList;
                } else {
                    List<Customer> filteredList = new ArrayList<>();
                    for (Customer row : contactList) {
                        String contact_name;
                        String company;
                        String mobile;
                        String code;
                        if (row.getName() != null) {
                            contact_name = row.getName().toLowerCase();
                        } else {
                            contact_name = "";
                        }
                        if (row.getCompanyName()!=null){
                            company = row.getCompanyName().toLowerCase();
                        }else {
                            company = "";
                        }
                        if (row.getMobile() != null) {
                            mobile = row.getMobile().toLowerCase();
                        } else {
                            mobile = "";
                        }
                        if (row.getCode()!=null){
                            code = row.getCode().toLowerCase();
                        }else {
                            code = "";
                        }
                        // Each field and the query are lowercased with the default locale, so
                        // matching follows the device's case rules.
                        if (contact_name.contains(charString.toLowerCase()) || company.contains(charString.toLowerCase()) || mobile.contains(charString.toLowerCase())
                        ||code.contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    results = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast holds because performFiltering always stores a List<Customer> in
                // values.
                contactListFiltered = (List<Customer>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
    public interface CustomerAdapterListener {
        void onCustomerSelected(Customer customer);
    }

    /**
     * Looks up a row's child views once per inflated row. The drive button's first visibility
     * comes from the location_management setting, and onBindViewHolder then sets it again for each
     * customer.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{

        TextView name,tvCompany, address;

        public RelativeLayout rlBackgound;
        public CardView card_view;
        private ImageView ivPhone, ivMobile,ivDrive;
        private AvatarView ivProfile;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tvName);
            tvCompany = view.findViewById(R.id.tvCompany);
            address = view.findViewById(R.id.tvAddress);
            rlBackgound = view.findViewById(R.id.rlBackgound);
            ivPhone = view.findViewById(R.id.ivPhone);
            ivMobile = view.findViewById(R.id.ivMobile);
            ivProfile = view.findViewById(R.id.ivProfile);
            ivDrive = view.findViewById(R.id.ivDrive);
            if (Setting.isEnabled("settings.location_management")){
                ivDrive.setVisibility(View.VISIBLE);
            }else {
                ivDrive.setVisibility(View.GONE);
            }
        }
    }

}
