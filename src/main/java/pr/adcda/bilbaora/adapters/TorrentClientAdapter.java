/*
 * Lists installed torrent clients with icon and label, marking the row whose position equals
 * selectedPosition with a checked radio button. The inflated layout must contain the icon, name
 * and radio button ids. A change to selectedPosition only shows once the rows are redrawn, for
 * example after notifyDataSetChanged.
 */
package pr.adcda.bilbaora.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.ts.search.engine.R;

/**
 * Installed torrent clients (icon and label); the row at selectedPosition is shown checked.
 */
public class TorrentClientAdapter extends ArrayAdapter<ResolveInfo> {
    /**
     * -1 matches no row, so nothing is checked.
     */
    public int selectedPosition = -1;
    private final int layout;

    public TorrentClientAdapter(Context context, int layout, ArrayList<ResolveInfo> clients) {
        super(context, layout, clients);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        PackageManager pm = getContext().getPackageManager();
        // The checked state is set on every bind, including false, so a recycled convertView does
        // not keep an earlier check.
        ResolveInfo info = getItem(position);
        ((ImageView) v.findViewById(R.id.ivClientIcon)).setImageDrawable(info.loadIcon(pm));
        ((TextView) v.findViewById(R.id.tvClientName)).setText(info.loadLabel(pm));
        ((RadioButton) v.findViewById(R.id.rbClientSelected)).setChecked(position == selectedPosition);
        return v;
    }
}
