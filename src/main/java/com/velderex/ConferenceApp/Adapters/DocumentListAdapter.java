package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Lists the documents of one display mode, either under a header per category (a category's
 * documents show while it is expanded; categories start expanded) or all in alphabetic order.
 */
public class DocumentListAdapter extends BaseAdapter {

    public enum DisplayOrder {
        CATEGORIZED,
        ALPHABETIC
    }

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ROW = 1;

    private Context context;
    private DisplayOrder displayOrder = DisplayOrder.CATEGORIZED;
    private ArrayList<Document> documents = new ArrayList<Document>();
    private ArrayList<Document.Category> categories = new ArrayList<Document.Category>();
    private HashSet<Integer> collapsedCategoryIDs = new HashSet<Integer>();
    private ArrayList<Item> items = new ArrayList<Item>();

    public DocumentListAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public void notifyDataSetChanged() {
        items.clear();
        ArrayList<Document> sortedDocuments = new ArrayList<Document>(documents);
        Collections.sort(sortedDocuments, new Comparator<Document>() {
            @Override
            public int compare(Document a, Document b) {
                return a.getTitle().compareToIgnoreCase(b.getTitle());
            }
        });
        if (displayOrder == DisplayOrder.ALPHABETIC) {
            items.addAll(sortedDocuments);
        } else {
            for (Document.Category category : categories) {
                items.add(category);
                if (!collapsedCategoryIDs.contains(category.getCanonicalID())) {
                    for (Document document : sortedDocuments) {
                        if (document.getCategories().contains(category)) {
                            items.add(document);
                        }
                    }
                }
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof Document.Category ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);

        if (item instanceof Document.Category) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_header, parent, false);
            }
            TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
            titleTextView.setTypeface(Configuration.getInstance().getBoldTypeface(context));
            titleTextView.setText(((Document.Category) item).getTitle());
            return convertView;
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
        titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        titleTextView.setText(((Document) item).getTitle());
        convertView.findViewById(R.id.subtitle).setVisibility(View.GONE);

        return convertView;
    }

    public DisplayOrder getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(DisplayOrder displayOrder) {
        this.displayOrder = displayOrder;
        notifyDataSetChanged();
    }

    /**
     * Keeps the documents of the display mode's document type.
     */
    public void setContent(Provider.ResultSet resultSet, Document.DisplayMode displayMode) {
        documents.clear();
        for (Document document : resultSet.getDocuments()) {
            if (document.getDocumentType().equals(displayMode.getDocumentType())) {
                documents.add(document);
            }
        }
        categories = resultSet.getDocumentCategories();
        notifyDataSetChanged();
    }

    public void toggleCategoryExpansion(Document.Category category) {
        if (!collapsedCategoryIDs.remove(category.getCanonicalID())) {
            collapsedCategoryIDs.add(category.getCanonicalID());
        }
        notifyDataSetChanged();
    }

    public interface Item {
    }
}
