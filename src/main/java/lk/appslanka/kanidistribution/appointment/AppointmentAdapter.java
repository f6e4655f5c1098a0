/*
 * Binds appointments to rows of a RecyclerView, one row per list entry, showing its position
 * number, notes, customer and start date. The list is passed in by the host and kept by reference,
 * so the host changes it and calls notify to refresh. The constructor requires the context to
 * implement onAppointmentSelectedListener and keeps it; a row click hands the bound appointment
 * back to that listener when the context is one of two known activities.
 */
package lk.appslanka.kanidistribution.appointment;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import lk.appslanka.kanidistribution.R;
import lk.appslanka.kanidistribution.customer.CustomerDetailActivity;
import lk.appslanka.kanidistribution.entity.Appointment;
import lk.appslanka.kanidistribution.order.OrderFragment;
import lk.appslanka.kanidistribution.utils.Constants;

public class AppointmentAdapter extends RecyclerView.Adapter<AppointmentAdapter.MyViewHolder> {

    /**
     * Replaced in the constructor by the caller's list; its size is what getItemCount reports.
     */
    private ArrayList<Appointment> appointments = new ArrayList<>();
    private Context mContext;
    private OrderFragment orderFragment;
    private onAppointmentSelectedListener onAppointmentSelectedListener;


    public interface onAppointmentSelectedListener {
        public void onAppointmentSelected(Appointment appointment);
    }

    /**
     * Throws a RuntimeException when the context does not implement the listener, so any host
     * activity must implement it before building this adapter.
     */
    public void setOnAppointmentSelectedListener(Context context) {
        if (context instanceof onAppointmentSelectedListener) {
            onAppointmentSelectedListener = (onAppointmentSelectedListener) context;
        } else {

            throw new RuntimeException(context.toString()
                    + " must implement onCustomerSelectedListiner");
        }
    }

    public AppointmentAdapter(Context context, ArrayList<Appointment> appointments) {
        this.appointments = appointments;
        this.mContext = context;
        setOnAppointmentSelectedListener(context);
    }


    /**
     * Holds the row's views found once at creation, so binding only sets text and the click
     * listener.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvDate, tvNotes, tvNo;
        public RelativeLayout rlBackgound;

        public MyViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            rlBackgound = view.findViewById(R.id.rlBackgound);
            tvDate = view.findViewById(R.id.tvDate);
            tvNotes = view.findViewById(R.id.tvNotes);
            tvNo = view.findViewById(R.id.tvNo);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_appointment, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Appointment appointment = appointments.get(position);
        // Numbering is one-based: position 0 shows "1".
        holder.tvNo.setText(String.valueOf(position + 1));
        holder.tvNotes.setText(appointment.getNotes());
        if (appointment.getCustomer() != null) {
            // Name and address go on two lines of the same view; with no customer the row shows
            // "--".
            holder.tvName.setText(appointment.getCustomer().getName() + "\n" + appointment.getCustomer().getAddress());
        } else {
            holder.tvName.setText("--");
        }

        if (appointment.getStartAt() != null) {
            try {
                Log.d("KANI", appointment.getStartAt());
                // startAt is stored in the MySQL date format and reformatted for display. Text
                // that does not parse, or no date at all, shows the placeholder date instead.
                Date date = Constants.dateFormatMySQL.parse(appointment.getStartAt());
                String strDate = Constants.dateFormatForDisplay.format(date);
                holder.tvDate.setText(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
                holder.tvDate.setText("--/--/----");
            }
        } else {
            holder.tvDate.setText("--/--/----");
        }

        // The listener is set again on each bind so a reused row always reports the appointment it
        // currently shows.
        holder.rlBackgound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click is forwarded only when the context is CustomerDetailActivity or
                // AppointmentActivity; from any other context it does nothing.
                if (onAppointmentSelectedListener != null && mContext instanceof CustomerDetailActivity) {
                    onAppointmentSelectedListener.onAppointmentSelected(appointment);
                } else if (onAppointmentSelectedListener != null && mContext instanceof AppointmentActivity) {
                    onAppointmentSelectedListener.onAppointmentSelected(appointment);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return appointments.size();
    }
}
