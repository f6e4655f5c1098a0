package lk.appslanka.kanidistribution.magazine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.orm.SugarRecord;

import java.util.ArrayList;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.entity.Magazine;

/**
 * Bottom sheet for picking the current magazine from the local database, sorted by name. The pick
 * goes to the host activity through MagazineAdapter.OnMagazineSelectedListener.
 */
public class MagazineBottomSheetFragment extends BottomSheetDialogFragment {

    private ArrayList<Magazine> magazines = new ArrayList<>();
    private MagazineAdapter adapter;

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by now; this makes the sheet full width.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_magazine_bottom_sheet, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RecyclerView lvMagazines = getView().findViewById(R.id.recycler_view);
        adapter = new MagazineAdapter(getActivity(), magazines, this);
        lvMagazines.setLayoutManager(new LinearLayoutManager(getActivity()));
        lvMagazines.setAdapter(adapter);

        // Cleared first so a rebuilt view does not show the rows twice.
        magazines.clear();
        magazines.addAll(SugarRecord.find(Magazine.class, null, null, null, " name asc", null));
        adapter.notifyDataSetChanged();
    }
}
