/*
 * Binds User rows to a RecyclerView, with a name filter and a tap-to-toggle control for each
 * user's active state. The constructor casts the context to OnUserSelectedListener.
 * onBindViewHolder shows name, email, avatar and an active icon. A tap on the icon opens a
 * confirmation dialog whose OK calls that listener with the row's user. getFilter replaces
 * itemListFiltered, which binding and getItemCount read, while users stays the full list it
 * searches.
 */
package lk.appslanka.kanidistribution.users;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.TokenManager;
import lk.appslanka.kanidistribution.entity.User;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.MyViewHolder> implements Filterable {

    /**
     * Full list, held by reference from the caller; every filter searches this list.
     */
    private ArrayList<User> users;
    /**
     * List currently displayed. It starts as the same list as users and is replaced by each filter
     * result.
     */
    private ArrayList<User> itemListFiltered;
    private Context context;

    private OnUserSelectedListener mcallback;

    public interface OnUserSelectedListener {
        public void onSelected(User user);
    }

    UserBottomSheetFragment fragment;

    TokenManager tokenManager;

    /**
     * The context must implement OnUserSelectedListener, or setListner throws a RuntimeException
     * during construction.
     */
    public UserAdapter(Context mContext, ArrayList<User> users) {
        this.context = mContext;
        this.users = users;
        this.itemListFiltered = users;
        tokenManager = TokenManager.getInstance(mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE));
        setListner(mContext);
    }

    public void setListner(Context context) {
        if (context instanceof OnUserSelectedListener) {
            mcallback = (OnUserSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement onCustomerSelectedListiner");
        }
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName, tvCode;
        public AvatarView ivCustomers;
        public RelativeLayout ll_bg;
        public ImageView ivActive;

        public MyViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvCode = view.findViewById(R.id.tvCode);
            ivActive = view.findViewById(R.id.ivActive);
            ll_bg = view.findViewById(R.id.ll_bg);

            ivCustomers = view.findViewById(R.id.ivCustomers);


        }
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_user, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final User user = itemListFiltered.get(position);

        // A missing name or email shows "--"; names are upper-cased and emails lower-cased for
        // display only.
        if (user.getName() != null)
            holder.tvName.setText(user.getName().toUpperCase());
        else
            holder.tvName.setText("--");

        if (user.getEmail() != null)
            holder.tvCode.setText(user.getEmail().toLowerCase());
        else
            holder.tvCode.setText("--");



        new PicassoLoader().loadImage(holder.ivCustomers, "x", user.getName());

        // Only the values 1 and 0 set an icon: 1 gives the check mark, 0 the dangerous icon.
        if (user.getActive() == 1) {
            holder.ivActive.setImageResource(R.drawable.ic_baseline_check_circle_24);
        } else if (user.getActive() == 0) {
            holder.ivActive.setImageResource(R.drawable.ic_baseline_dangerous_24);
        }
        holder.ivActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three texts follow the user's current state: an active user (1) gets the
                // dangerous icon and deactivation text, any other value the check icon and
                // activation text.
                int icon = user.getActive() == 1 ? R.drawable.ic_baseline_dangerous_24 : R.drawable.ic_baseline_check_circle_24;
                String title = user.getActive() == 1 ? context.getString(R.string.user_deactivation) : context.getString(R.string.user_activation);
                String content = user.getActive() == 1 ? context.getString(R.string.user_deactivation_desc) : context.getString(R.string.user_activation_desc);
                new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                        .setCustomImage(icon)
                        .setTitleText(title)
                        .setContentText(content)
                        .setConfirmText(context.getString(R.string.dialog_ok))
                        .setCancelText(context.getString(R.string.dialog_cancel))
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        })
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                // The listener runs before the rebind, so a listener that changes
                                // the user updates the icon at once.
                                // UserActivity.postUserActiveStatus does this by flipping active.
                                // Cancel only closes the dialog.
                                mcallback.onSelected(user);
                                notifyDataSetChanged();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // An empty query restores the full list. Users with a null name never match a
                // non-empty query. Built here on the filter's thread; publishResults, on the main
                // thread, hands it to the list that binding reads.
                ArrayList<User> filteredList = new ArrayList<>();
                if (charString.isEmpty()) {
                    filteredList = users;
                } else {
                    for (User row : users) {

                        // case-insensitive match on the user's name
                        if (row.getName() != null && row.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // After an empty query this is the users list itself, not a copy.
                itemListFiltered = (ArrayList<User>) filterResults.values;
                // refresh the list with filtered data
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        // Reports 0 for a null or empty list.
        if (itemListFiltered != null && !itemListFiltered.isEmpty()) {
            return itemListFiltered.size();
        }
        return 0;
    }
}
