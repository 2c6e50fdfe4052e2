/*
 * Lets the user choose which search providers are active, keeping at least one checked.
 * onCreateDialog lists every provider from ProviderRepository in a multiple-choice list and checks
 * those whose ids ProviderSelection has saved. The listView and providers fields let the button
 * handlers map checked rows back to ids. onResume rewires the buttons: Apply saves the checked ids
 * and notifies the target fragment with request code 957, Cancel dismisses, and Select all checks
 * every row without closing. Unlike the other dialogs, it extends the framework DialogFragment.
 */
package pr.adcda.bilbaora.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.config.ProviderSelection;
import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.model.SearchEngine;
import pr.adcda.bilbaora.data.ProviderRepository;

public final class ProviderDialogFragment extends DialogFragment {
    /**
     * Shared by onCreateDialog and the handlers set in onResume; row i stands for
     * providers.get(i).
     */
    ListView listView;
    /**
     * The repository's provider list as read when the dialog is built; row order follows it.
     */
    ArrayList<SearchEngine> providers;

    public static ProviderDialogFragment newInstance() {
        ProviderDialogFragment f = new ProviderDialogFragment();
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.getAlertDialogStyle(getActivity()));
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.simple_dialog_with_textview, null);
        TextView tv = (TextView) dialogView.findViewById(R.id.text);
        tv.setText(R.string.you_can_select_multiple_providers);
        listView = (ListView) dialogView.findViewById(R.id.list_dialog);
        this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        ProviderRepository providerRepository=ProviderRepository.getInstance(getActivity());
        this.providers = providerRepository.getProviders();

        // Row labels and ids follow the providers order, and each name gets a long run of trailing
        // spaces appended.
        String[] providerNames = new String[providers.size()];
        int[] providerIds = new int[providers.size()];
        for(int i=0;i< providers.size();i++){
            providerNames[i]= providers.get(i).name +
                    "                                                                                                                                                   ";
            providerIds[i]= providers.get(i).id;
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, providerNames);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // check that at least there is 1 selected or return it to be selected.
                if(listView.getCheckedItemCount()==0){
                    listView.setItemChecked(position,true);
                    Toast.makeText(getActivity(),R.string.msg_you_have_to_include_at_least_one_provider,Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setTitle(R.string.search_provider);
        // Registering all three buttons on the builder makes AlertDialog create them, so onResume
        // can fetch each one and set its click listener directly.
        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Sized to the checked count and filled in list order, so the saved ids keep the
                // providers' order. For example, rows 0 and 2 checked save the ids of providers 0
                // and 2.
                int[] selectedIds = new int[listView.getCheckedItemCount()];
                int k=0;
                for(int i=0; i< providers.size(); i++){
                    if(listView.isItemChecked(i)){
                        selectedIds[k]= providers.get(i).id;
                        k++;
                    }
                }
                ProviderSelection.saveSelectedProviderIds(getActivity(),selectedIds);
                if(getTargetFragment()!=null)
                    getTargetFragment().onActivityResult(957, 0, new Intent());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // no action
            }
        });
        builder.setNeutralButton(getString(R.string.select_all), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // replaced in onResume
            }
        });
        builder.setCancelable(true);
        builder.setView(dialogView);

        // Checks each provider whose id appears in the saved selection; saved ids that match no
        // listed provider are ignored.
        int[] selectedProvidersIds = ProviderSelection.getSelectedProviderIds(getActivity());
        for(int i = 0; i< providers.size(); i++)
            for(int j=0;j<selectedProvidersIds.length;j++){
                if(providers.get(i).id ==selectedProvidersIds[j]){
                    listView.setItemChecked(i,true);
                }
            }
        return builder.create();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // getDialog returns null when the fragment is not shown as a dialog. The buttons are
        // fetched here because AlertDialog creates them only once the dialog is shown.
        final AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null)
        {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // A listener set on the Button itself replaces AlertDialog's built-in handling, which
            // would dismiss automatically, so this handler calls dismiss itself after saving.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean dismiss=true;
                    int[] selectedIds = new int[listView.getCheckedItemCount()];
                    int k=0;
                    for(int i=0; i< providers.size(); i++){
                        if(listView.isItemChecked(i)){
                            selectedIds[k]= providers.get(i).id;
                            k++;
                        }
                    }
                    ProviderSelection.saveSelectedProviderIds(getActivity(),selectedIds);
                    // The target fragment is optional; when one is set, it receives request code
                    // 957, result code 0 and an empty intent.
                    if(getTargetFragment()!=null)
                        getTargetFragment().onActivityResult(957, 0, new Intent());
                    if (dismiss)
                        dialog.dismiss();
                }
            });

            Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Button selectAllButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // Checks every row the adapter holds and leaves the dialog open, so the user can still
            // apply or cancel.
            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean dismiss=false;
                    // select all!!
                    try{
                        int nItems=listView.getAdapter().getCount();
                        for(int i=0;i<nItems;i++)
                            listView.setItemChecked(i,true);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    if (dismiss)
                        dialog.dismiss();
                }
            });
        }
    }
}
