/*
 * A multiple-choice list of filter choices, each a key and value pair, built from the definitions
 * the contact provider returns. The dialog works on its own copy of the filters passed in. Each
 * tap toggles the tapped choice in that copy, and the OK button only closes the dialog.
 * setProvider must be called to fill the list, and its answer checks every choice already in the
 * copy. Choices and chosen filters are compared by key and value, not by object identity.
 */
package com.velderex.ConferenceApp.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velderex.ConferenceApp.Models.AttributeValue;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Providers.ContactProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

/**
 * Lets the user choose the filters of the contacts list from the choices the provider offers;
 * getFilters holds the choice once the dialog is dismissed.
 */
public class FiltersDialog extends Dialog {

    private final ArrayList<Filter> filters;
    /**
     * Kept parallel to choicesAdapter: the filter at a position belongs to the label at the same
     * position. Both must always be filled and cleared together.
     */
    private final ArrayList<Filter> choices = new ArrayList<>();
    private final ArrayAdapter<String> choicesAdapter;
    private final ListView filtersListView;

    /**
     * @param filters The filters chosen so far; they start checked.
     */
    public FiltersDialog(Activity activity, ArrayList<Filter> filters) {
        super(activity);
        // The list is copied, so taps add to and remove from this copy, not the caller's list.
        this.filters = new ArrayList<>(filters);
        setTitle("Filters");
        setContentView(R.layout.dialog_filters);

        choicesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice);
        filtersListView = findViewById(R.id.filtersListView);
        filtersListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        filtersListView.setAdapter(choicesAdapter);
        filtersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Filter choice = choices.get(position);
                // Toggles by key and value: an equal filter already chosen is removed, otherwise
                // the choice is added. The ListView tracks its own checked state for the row.
                int index = indexOf(choice);
                if (index >= 0) {
                    FiltersDialog.this.filters.remove(index);
                } else {
                    FiltersDialog.this.filters.add(choice);
                }
            }
        });
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes the dialog, because every tap was already applied to the working
                // copy as it happened.
                dismiss();
            }
        });
    }

    /**
     * Loads the choices from the provider.
     */
    public void setProvider(ContactProvider provider) {
        // Each answer clears both lists before refilling them, so loading again does not duplicate
        // choices.
        provider.getContactFilters(getContext(), false, new ContactProvider.GetContactFiltersListener() {
            @Override
            public void onSuccess(Provider.ResultSet resultSet) {
                choices.clear();
                choicesAdapter.clear();
                // Each value of each definition becomes one choice. For example, a definition with
                // key k, title T and values a and b yields filters (k, a) and (k, b), labelled "T:
                // " plus each value's title.
                for (Filter.Definition definition : resultSet.getFilterDefinitions()) {
                    for (AttributeValue value : definition.getValues()) {
                        choices.add(new Filter(definition.getKey(), value.getValue()));
                        choicesAdapter.add(definition.getTitle() + ": " + value.getTitle());
                    }
                }
                // Checks are set after the adapter is filled, because a row must exist to be
                // checked. A chosen filter that the provider no longer offers stays in the copy
                // but is shown in no row.
                for (int i = 0; i < choices.size(); i++) {
                    filtersListView.setItemChecked(i, indexOf(choices.get(i)) >= 0);
                }
            }

            @Override
            public void onFailure(Provider.Error error) {
                ((TextView) findViewById(R.id.messageTextView)).setText(error.getFriendlyMessage());
            }
        });
    }

    public ArrayList<Filter> getFilters() {
        return filters;
    }

    /**
     * Linear search by key and value. It returns the first match's index or -1, and both the tap
     * handler and setProvider treat -1 as not chosen.
     */
    private int indexOf(Filter choice) {
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).getKey().equals(choice.getKey()) && filters.get(i).getValue().equals(choice.getValue())) {
                return i;
            }
        }
        return -1;
    }
}
