/*
 * Spinner adapter behind a select-all control. The closed spinner always shows the title bar's
 * selectAllView from the current MainActivity. Each drop-down row reads "Select all" or "Deselect
 * all" according to a mode that callers switch with selectAll and deselectAll and read back with
 * getMode.
 */
package com.dranoria.ui.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;

public class SelectAllAdapter extends ArrayAdapter implements SpinnerAdapter {

    private LayoutInflater inflater;
    /**
     * Starts as SELECTALL, so a new adapter offers "Select all" until deselectAll is called.
     */
    private SelectMode mode = SelectMode.SELECTALL;

    public SelectAllAdapter(Context ctx, int spinnerid, String[] spinnerItems)
    {
        super(ctx, spinnerid, spinnerItems);
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void deselectAll()
    {
        mode = SelectMode.DESELECTALL;
    }

    public void selectAll()
    {
        mode = SelectMode.SELECTALL;
    }

    public SelectMode getMode()
    {
        return mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MainActivity mainActivity = (MainActivity)AppUtils.currentActivity;
        return mainActivity.titleBar.selectAllView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v;
        // The mode only chooses the label; both branches inflate the same row layout and ignore
        // position and convertView.
        if (mode == SelectMode.SELECTALL) {
            v = inflater.inflate(R.layout.sherlock_spinner_dropdown_item, parent, false);
            TextView tv = (TextView) v;
            tv.setText("Select all");
        }
        else
        {
            v = inflater.inflate(R.layout.sherlock_spinner_dropdown_item, parent, false);
            TextView tv = (TextView) v;
            tv.setText("Deselect all");
        }
        return v;
    }
}
