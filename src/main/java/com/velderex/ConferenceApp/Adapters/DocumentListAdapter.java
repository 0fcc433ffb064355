/*
 * Keeps the documents of one document type together with the result set's categories, and rebuilds
 * the flat items list on every notifyDataSetChanged from them, the display order and the collapsed
 * category ids. setContent, setDisplayOrder and toggleCategoryExpansion each change that state and
 * then trigger the rebuild. Categories become bold headers through ItemListAdapter, and documents
 * become rows without subtitles.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;

import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Providers.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Lists the documents of one display mode, either under a header per category (a category's
 * documents show while it is expanded; categories start expanded; documents without a category
 * follow the categories) or all in alphabetic order.
 */
public class DocumentListAdapter extends ItemListAdapter<DocumentListAdapter.Item> {

    public enum DisplayOrder {
        CATEGORIZED,
        ALPHABETIC
    }

    private DisplayOrder displayOrder = DisplayOrder.CATEGORIZED;
    private ArrayList<Document> documents = new ArrayList<Document>();
    private ArrayList<Document.Category> categories = new ArrayList<Document.Category>();
    /**
     * Canonical ids, so collapsed states outlast a new result set whose categories carry the same
     * ids. Empty means all categories are expanded.
     */
    private HashSet<Integer> collapsedCategoryIDs = new HashSet<Integer>();

    public DocumentListAdapter(Activity context) {
        super(context, true);
    }

    @Override
    public void notifyDataSetChanged() {
        items.clear();
        ArrayList<Document> sortedDocuments = new ArrayList<Document>(documents);
        // Sorts a copy, case-insensitively by title, so the kept list stays in result-set order.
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
                        // Matches by the category's equals, unlike the id comparison used for
                        // collapsing, so whether a document shows here depends on how
                        // Document.Category defines equality.
                        if (document.getCategories().contains(category)) {
                            items.add(document);
                        }
                    }
                }
            }
            // Documents without any category come last, with no header above them, and they always
            // show because no collapse applies to them. A document whose categories are all
            // missing from the category list shows nowhere in this order.
            for (Document document : sortedDocuments) {
                if (document.getCategories().isEmpty()) {
                    items.add(document);
                }
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    protected boolean isHeader(Item item) {
        return item instanceof Document.Category;
    }

    @Override
    protected String title(Item item) {
        return item instanceof Document.Category ? ((Document.Category) item).getTitle() : ((Document) item).getTitle();
    }

    @Override
    protected String subtitle(Item item) {
        // An empty subtitle makes ItemListAdapter hide the subtitle view on every row.
        return "";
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
            // Compares with equals, so the document's type must be non-null. Documents of other
            // types are dropped, for example manuals when the mode shows agendas.
            if (document.getDocumentType().equals(displayMode.getDocumentType())) {
                documents.add(document);
            }
        }
        // All categories of the result set are kept, so a category without documents of this type
        // still shows as an empty header.
        categories = resultSet.getDocumentCategories();
        notifyDataSetChanged();
    }

    public void toggleCategoryExpansion(Document.Category category) {
        // Toggles through the return value of remove: an absent id is added, which collapses the
        // category, and a present id is removed, which expands it.
        if (!collapsedCategoryIDs.remove(category.getCanonicalID())) {
            collapsedCategoryIDs.add(category.getCanonicalID());
        }
        notifyDataSetChanged();
    }

    public interface Item {
    }
}
