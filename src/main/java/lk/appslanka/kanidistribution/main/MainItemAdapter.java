/*
 * Feeds a RecyclerView with main-page tiles built from a caller-owned list of MenuItemMain. Each
 * tile shows the item's title, a thumbnail drawable loaded through Picasso, and two optional
 * counters: tv_badge for the badge number and tvCount for the total item count. A counter is shown
 * only when its value is above zero. A tap on the tile container runs the item's action. All tiles
 * share one click guard, so only one action runs at a time.
 */
package lk.appslanka.kanidistribution.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;

public class MainItemAdapter extends RecyclerView.Adapter<MainItemAdapter.ViewHolder> {

    /**
     * The same list object the caller passed in; nothing here copies it or changes it.
     */
    private ArrayList<MenuItemMain> menuList;
    private Context context;
    /**
     * Shared by every tile; it blocks only clicks that arrive while an action's run() is still
     * executing.
     */
    private boolean isClickable = true;

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_text;
        ImageView iv_thumbnail;
        LinearLayout ll_menu_container;
        TextView tv_badge;
        TextView tvCount;
        View view_alert;


        public ViewHolder(View itemView) {
            super(itemView);
            tv_text = (TextView) itemView.findViewById(R.id.tv_title);
            iv_thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
            tv_badge = itemView.findViewById(R.id.tv_badge);
            tvCount = itemView.findViewById(R.id.tvCount);

            ll_menu_container = itemView.findViewById(R.id.ll_menu_container);

        }
    }

    public MainItemAdapter(Context mContext, ArrayList<MenuItemMain> menuItemsList) {
        this.context = mContext;
        this.menuList = menuItemsList;
    }

    @Override
    public MainItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_main_page, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MainItemAdapter.ViewHolder holder, int position) {
        final MenuItemMain item = menuList.get(position);
        holder.tv_text.setText(item.getText());

        // getThumnail() returns an int, so Picasso loads it as a drawable resource id rather than
        // as a URL.
        Picasso.with(context).load(item.getThumnail()).into(holder.iv_thumbnail);


        // Badge values of 0 or less hide the badge. INVISIBLE rather than GONE keeps its space, so
        // tiles with and without a badge keep the same layout. For example, a badge number of 3
        // shows "3".
        if (item.getBadgeNumber() > 0) {
            holder.tv_badge.setVisibility(View.VISIBLE);
            holder.tv_badge.setText(String.valueOf(item.getBadgeNumber()));
        } else {
            holder.tv_badge.setVisibility(View.INVISIBLE);
        }


        if (item.getBadgeNumber() > 0) {
            holder.tv_badge.setVisibility(View.VISIBLE);
            holder.tv_badge.setText(String.valueOf(item.getBadgeNumber()));
        } else {
            holder.tv_badge.setVisibility(View.INVISIBLE);
        }


        // MenuItemMain starts totalItemCount at -1, so tvCount stays hidden until onUpdateBadge
        // supplies a positive count. A count of 0 is hidden as well.
        if (item.getTotalItemCount() > 0) {
            holder.tvCount.setVisibility(View.VISIBLE);
            holder.tvCount.setText(String.valueOf(item.getTotalItemCount()));
        } else {
            holder.tvCount.setVisibility(View.INVISIBLE);
        }


        // Set again on every bind because the holder may be reused for another item; the listener
        // captures the item from this bind.
        holder.ll_menu_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // guard against re-entrant clicks while the action runs
                if (isClickable) {
                    isClickable = false;
                    if (item.getAction() != null) {
                        item.getAction().run();
                    }
                    isClickable = true;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return menuList.size();
    }
}
