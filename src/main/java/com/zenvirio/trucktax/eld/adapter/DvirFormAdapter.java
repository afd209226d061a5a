/*
 * Lists DVIR form records from the static forms list of EventData, one row per entry. getView maps
 * numbered value fields onto text views: value1 to the icon's content description, value17 to
 * date, value4 to trip type, value5 to odometer, value20 to status, value10 to remarks and value19
 * to accessories. Any null field is shown as "-". Accessories separated by tildes are shown
 * comma-separated.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.events.EventData;

import java.util.ArrayList;

public class DvirFormAdapter extends BaseAdapter {

    private AppController controller;
    /**
     * Static and shared by all instances. It starts empty, so the list shows no rows until other
     * code fills it.
     */
    public static ArrayList<EventData> forms = new ArrayList<>();

    public DvirFormAdapter(AppController context) {
        this.controller = context;
    }

    @Override
    public int getCount() {
        return forms.size();
    }

    @Override
    public Object getItem(int i) {
        return forms.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final LayoutInflater inflater = (LayoutInflater) controller.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.dvir_form_list, null);
            holder = new ViewHolder();
            holder.tripTypeText = (TextView) view.findViewById(R.id.tv_trip_type);
            holder.accessoriesText = (TextView) view.findViewById(R.id.dvir_accessories);
            holder.statusText = (TextView) view.findViewById(R.id.dvir_status);
            holder.odometerText = (TextView) view.findViewById(R.id.dvir_odometer);
            holder.dateText = (TextView) view.findViewById(R.id.dvir_date);
            holder.remarksText = (TextView) view.findViewById(R.id.dvir_remarks);
            holder.idIcon = (ImageView) view.findViewById(R.id.dvir_id);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.idIcon.setContentDescription(forms.get(position).getValue1() != null ? forms.get(position).getValue1() : "-");
        holder.dateText.setText((forms.get(position).getValue17() != null) ? forms.get(position).getValue17() : "-");
        holder.tripTypeText.setText((forms.get(position).getValue4() != null) ? forms.get(position).getValue4() : "-");
        holder.odometerText.setText((forms.get(position).getValue5()) != null ? forms.get(position).getValue5() : "-");
        holder.statusText.setText((forms.get(position).getValue20()) != null ? forms.get(position).getValue20() : "-");
        // Remarks longer than 30 characters get a 60-character length filter, which
        // TextView.setText applies. An 80-character remark shows its first 60 characters, and a
        // 45-character one shows in full. The filter stays on a recycled view, where shorter
        // remarks still fit.
        if (forms.get(position).getValue10() != null && forms.get(position).getValue10().length() > 30) {
            InputFilter[] inputFilters = {new InputFilter.LengthFilter(60)};
            holder.remarksText.setFilters(inputFilters);
        }
        holder.remarksText.setText((forms.get(position).getValue10()) != null ? forms.get(position).getValue10() : "-");
        String accessories = forms.get(position).getValue19();
        // "Brakes~Horn" becomes "Brakes, Horn". Non-null text without a tilde passes through the
        // empty branch unchanged.
        if (accessories != null && accessories.contains("~")) {
            accessories = accessories.replace("~", ", ");
        } else if (accessories != null && !accessories.contains("~")) {
        } else {
            // A null accessories value shows "-" and returns early, skipping the shared setText
            // below.
            holder.accessoriesText.setText("-");
            return view;
        }

        holder.accessoriesText.setText(accessories);

        return view;
    }

    private static class ViewHolder {

        private TextView tripTypeText, accessoriesText, statusText, odometerText, dateText, remarksText;
        private ImageView idIcon;

    }
}
