/*
 * Shows each magazine's name in upper case, or "--" when it has none, and passes the tapped one
 * on. The adapter keeps the list it is given, not a copy. So MagazineBottomSheetFragment can fill
 * that list after creating the adapter and then call notifyDataSetChanged.
 */
package lk.appslanka.kanidistribution.magazine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Magazine;

/**
 * Lists magazines (store rooms). A tap dismisses the bottom sheet and hands the magazine to the
 * host activity, which must implement OnMagazineSelectedListener.
 */
public class MagazineAdapter extends RecyclerView.Adapter<MagazineAdapter.MyViewHolder> {
    private MagazineBottomSheetFragment fragment;
    private ArrayList<Magazine> magazines;
    /**
     * Set once in the constructor from the context and never null afterwards.
     */
    private OnMagazineSelectedListener mcallback;

    public interface OnMagazineSelectedListener {
        void onSelected(Magazine magazine);
    }

    public MagazineAdapter(Context context, ArrayList<Magazine> magazines, MagazineBottomSheetFragment fragment) {
        this.magazines = magazines;
        this.fragment = fragment;
        // The check runs when the adapter is built, so a host activity without the listener fails
        // as the sheet opens, not at the first tap.
        if (context instanceof OnMagazineSelectedListener) {
            mcallback = (OnMagazineSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMagazineSelectedListener");
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_magazine, viewGroup, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // The magazine is taken at bind time, so the click passes the row's item as it was when
        // bound.
        final Magazine magazine = magazines.get(position);
        if (magazine.getName() != null) {
            holder.tvName.setText(magazine.getName().toUpperCase());
        } else {
            holder.tvName.setText("--");
        }

        holder.ll_bg.setOnClickListener(v -> {
            // The sheet is dismissed before the host is told, so the host's handler runs with the
            // sheet already closing.
            fragment.dismiss();
            mcallback.onSelected(magazine);
        });
    }

    @Override
    public int getItemCount() {
        return magazines.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public RelativeLayout ll_bg;

        public MyViewHolder(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tvName);
            ll_bg = (RelativeLayout) view.findViewById(R.id.ll_bg);
        }
    }
}
