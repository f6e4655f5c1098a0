package lk.appslanka.kanidistribution.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orm.SugarRecord;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Category;
import lk.appslanka.kanidistribution.utils.event.CategoryAddedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Lists the local categories, sorted by name. The "list_type" argument "HORIZONTAL" lays them out
 * as a horizontal strip, as the product and stock screens ask; otherwise they form a vertical
 * list. A tap posts a sticky CategoryAddedEvent, which the screen that asked picks up.
 */
public class CategoryFragment extends Fragment {

    private ArrayList<Category> categories = new ArrayList<>();
    private CategoryAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_category, viewGroup, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        boolean horizontal = getArguments() != null
                && "HORIZONTAL".equals(getArguments().getSerializable("list_type"));

        RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
        mAdapter = new CategoryAdapter(horizontal);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                horizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false));
        if (!horizontal) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        }
        recyclerView.setAdapter(mAdapter);

        // A fresh fill per view creation keeps rows from piling up when the view is rebuilt.
        categories.clear();
        categories.addAll(SugarRecord.find(Category.class, null, null, null, " name asc", null));
        mAdapter.notifyDataSetChanged();
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyViewHolder> {
        private final boolean horizontal;

        CategoryAdapter(boolean horizontal) {
            this.horizontal = horizontal;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
            // In the strip each category is only as wide as its name.
            if (horizontal) {
                itemView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            final Category category = categories.get(position);
            holder.tvName.setText(category.getName() != null ? category.getName().toUpperCase() : "--");
            // Sticky, so a subscriber that registers after the tap still receives it.
            holder.ll_bg.setOnClickListener(v -> EventBus.getDefault().postSticky(new CategoryAddedEvent(category)));
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            RelativeLayout ll_bg;

            MyViewHolder(View view) {
                super(view);
                tvName = view.findViewById(R.id.tvName);
                ll_bg = view.findViewById(R.id.ll_bg);
            }
        }
    }
}
