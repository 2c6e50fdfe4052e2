package pr.adcda.bilbaora.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Past queries offered by the search field's AutoCompleteTextView.
 */
public class SuggestionAdapter extends ArrayAdapter<String> {

    public SuggestionAdapter(Context context, int resource, List<String> suggestions) {
        super(context, resource, suggestions);
    }
}
