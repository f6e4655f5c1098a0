/*
 * Supplies a RecyclerView with rows for a list of MenuItemMain objects that the caller still owns.
 * onCreateViewHolder inflates row_main and caches its child views in MyViewHolder.
 * onBindViewHolder copies the item's text into the row and wires the row's click to the item's
 * Runnable. getItemCount reports the current list size.
 */
package lk.appslanka.kanidistribution.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;

/**
 * Binds each MenuItemMain to a row_main row. Tapping the row background runs that item's action,
 * if it has one.
 */
public class MainAdapter extends RecyclerView.Adapter<MainAdapter.MyViewHolder>
{

    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes show up after the
     * adapter is notified.
     */
    private ArrayList<MenuItemMain> items;
    private Context mContext;
    /**
     * One flag for the whole adapter, so while any row's action is running, clicks on every other
     * row are ignored too.
     */
    private boolean isClickable = true;


    public MainAdapter(Context context, ArrayList<MenuItemMain> itemsList)
    {
        items = itemsList;
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_main, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position)
    {
        // Declared final so the click listener below can capture this exact item; the position may
        // point at a different item by the time of the click.
        final MenuItemMain item = items.get(position);
        holder.name.setText(item.getText());


        // Holders are recycled, so the listener is replaced on each bind; otherwise a reused row
        // would run the action of the item it showed before.
        holder.rlBackgound.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // guard against re-entrant clicks while the action runs
                if (isClickable)
                {
                    isClickable = false;
                    if (item.getAction() != null)
                    {
                        item.getAction().run();
                    }
                    // The flag is cleared as soon as run() returns, so the guard only covers
                    // clicks that arrive during that synchronous call.
                    isClickable = true;
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView name;
        public ImageView ivItem;
        public RelativeLayout rlBackgound;
        public CardView card_view;



        public MyViewHolder(View view)
        {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            ivItem = view.findViewById(R.id.ivItem);
            rlBackgound = view.findViewById(R.id.rlBackgound);
            card_view = view.findViewById(R.id.card_view);


        }
    }
}
