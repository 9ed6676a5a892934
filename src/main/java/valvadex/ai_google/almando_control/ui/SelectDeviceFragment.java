/*
 * Dialog that lists device name strings and reports either the chosen name or a cancel to a
 * listener. The list and listener come from setters and must be set before the dialog is created,
 * because onCreateDialog reads the list only once. Each path dismisses the dialog first, then
 * calls the listener if one is set.
 */
package valvadex.ai_google.almando_control.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import valvadex.ai_google.almando_control.R;

import java.util.ArrayList;

public class SelectDeviceFragment extends DialogFragment {
    private static String TAG = "SelectDeviceFragment";

    /**
     * Kept so the click handlers can dismiss the dialog; it is assigned before the dialog is
     * returned, so before any click can happen.
     */
    private AlertDialog mAlertDialog;
    private ArrayList<String> availableDevices;
    private SelectDeviceFragmentListener listener;

    public interface SelectDeviceFragmentListener {
        void onDeviceSelected(String target);
        void onCancelled();
    }

    /**
     * The framework rebuilds fragments through a no-argument constructor, so all state comes
     * through the setters.
     */
    public SelectDeviceFragment() {}

    public void setAvailableDevices(ArrayList<String> devices) { availableDevices = devices; }

    public void setListener(SelectDeviceFragmentListener sdList){
        listener = sdList;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build dialog
        LayoutInflater inflater = (LayoutInflater)this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the alert dialog takes the view through setView.
        View deviceDialogView = inflater.inflate(R.layout.dialog_select_device, null);

        Button cancelButton = (Button)deviceDialogView.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
                if(listener != null) {
                    listener.onCancelled();
                }
            }
        });
        ListView deviceList = (ListView)deviceDialogView.findViewById(R.id.deviceList);
        // With no device list the list view stays empty, and only Cancel can close the dialog.
        if(availableDevices != null) {
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.device_list_item, availableDevices);
            deviceList.setAdapter(adapter);
            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mAlertDialog.dismiss();
                    // A position past the end of the list dismisses the dialog without a callback.
                    if(position < availableDevices.size()) {
                        if (listener != null) {
                            listener.onDeviceSelected(availableDevices.get(position));
                        }
                    }
                }
            });
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(deviceDialogView);
        mAlertDialog = alertDialogBuilder.create();

        return mAlertDialog;
    }
}
