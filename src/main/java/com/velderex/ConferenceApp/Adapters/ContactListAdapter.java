/*
 * Keeps private copies of the contacts, organizations and their categories, and rebuilds the flat
 * items list on every notifyDataSetChanged from those lists, the display mode, the display order
 * and the collapsed category ids. Each setter, the toggles and updateWithResultSet change that
 * state and then call notifyDataSetChanged, so the list never needs a separate refresh. Categories
 * become headers that ItemListAdapter shows in bold, and the other items become rows. Only the
 * display mode's contact type is listed; the other collection is kept but not shown.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;

import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Organization;
import com.velderex.ConferenceApp.Providers.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Lists the contacts or the organizations, after the display mode's contact type, either under a
 * header per category (a category's members show while it is expanded; categories start expanded)
 * or all in alphabetic order.
 */
public class ContactListAdapter extends ItemListAdapter<ContactListAdapter.Item> {

    /**
     * While null, notifyDataSetChanged leaves items empty, so nothing is listed until a display
     * mode is set.
     */
    private ConfigurationDefinition.ContactDisplayMode displayMode = null;
    private ConfigurationDefinition.ContactDisplayMode.Order displayOrder = ConfigurationDefinition.ContactDisplayMode.Order.CATEGORIZED;
    private ArrayList<Contact> contacts = new ArrayList<Contact>();
    private ArrayList<Contact.Category> contactCategories = new ArrayList<Contact.Category>();
    private ArrayList<Organization> organizations = new ArrayList<Organization>();
    private ArrayList<Organization.Category> organizationCategories = new ArrayList<Organization.Category>();
    /**
     * Holds canonical ids rather than category objects, so a collapsed state survives when
     * setContacts or updateWithResultSet swaps in new category objects with the same id. An empty
     * set means every category is expanded.
     */
    private HashSet<Integer> collapsedContactCategoryIDs = new HashSet<Integer>();
    private HashSet<Integer> collapsedOrganizationCategoryIDs = new HashSet<Integer>();

    public ContactListAdapter(Activity context) {
        // true gives the list two view types, so headers and rows are inflated from separate
        // layouts.
        super(context, true);
    }

    @Override
    public void notifyDataSetChanged() {
        // items is rebuilt from scratch on each call, so the order and collapsed state always
        // reflect the current fields.
        items.clear();
        if (displayMode != null && displayMode.getContactType() == ConfigurationDefinition.ContactDisplayMode.ContactType.CONTACTS) {
            // Sorts a copy so the stored list keeps the order that updateWithResultSet relies on
            // for replacing entries. Comparing titles case-insensitively puts "anna" before
            // "Bert".
            ArrayList<Contact> sortedContacts = new ArrayList<Contact>(contacts);
            Collections.sort(sortedContacts, new Comparator<Contact>() {
                @Override
                public int compare(Contact a, Contact b) {
                    return a.getTitle().compareToIgnoreCase(b.getTitle());
                }
            });
            if (displayOrder == ConfigurationDefinition.ContactDisplayMode.Order.ALPHABETIC) {
                items.addAll(sortedContacts);
            } else {
                // Headers follow the order of the category list, not the alphabet. A contact in
                // two categories appears under both, and a contact whose categories match none of
                // the listed ones is not shown in this order.
                for (Contact.Category category : contactCategories) {
                    items.add(category);
                    // A collapsed category still shows its header, so it can be tapped open again.
                    if (!collapsedContactCategoryIDs.contains(category.getCanonicalID())) {
                        for (Contact contact : sortedContacts) {
                            for (Contact.Category contactCategory : contact.getCategories()) {
                                if (contactCategory.getCanonicalID() == category.getCanonicalID()) {
                                    items.add(contact);
                                    // The break adds a contact only once under a category, even if
                                    // its own category list repeats that id.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else if (displayMode != null && displayMode.getContactType() == ConfigurationDefinition.ContactDisplayMode.ContactType.ORGANIZATIONS) {
            ArrayList<Organization> sortedOrganizations = new ArrayList<Organization>(organizations);
            Collections.sort(sortedOrganizations, new Comparator<Organization>() {
                @Override
                public int compare(Organization a, Organization b) {
                    return a.getTitle().compareToIgnoreCase(b.getTitle());
                }
            });
            if (displayOrder == ConfigurationDefinition.ContactDisplayMode.Order.ALPHABETIC) {
                items.addAll(sortedOrganizations);
            } else {
                for (Organization.Category category : organizationCategories) {
                    items.add(category);
                    if (!collapsedOrganizationCategoryIDs.contains(category.getCanonicalID())) {
                        for (Organization organization : sortedOrganizations) {
                            for (Organization.Category organizationCategory : organization.getCategories()) {
                                if (organizationCategory.getCanonicalID() == category.getCanonicalID()) {
                                    items.add(organization);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The base adapter tells the list view to redraw only after items holds the new rows.
        super.notifyDataSetChanged();
    }

    @Override
    protected boolean isHeader(Item item) {
        return item instanceof Contact.Category || item instanceof Organization.Category;
    }

    @Override
    protected String title(Item item) {
        if (item instanceof Contact.Category) {
            return ((Contact.Category) item).getName();
        } else if (item instanceof Organization.Category) {
            return ((Organization.Category) item).getName();
        }
        // Every item that is not a header must be a Contact or an Organization, or this cast
        // throws.
        return item instanceof Contact ? ((Contact) item).getTitle() : ((Organization) item).getTitle();
    }

    @Override
    protected String subtitle(Item item) {
        // An empty string makes ItemListAdapter hide the subtitle, so organizations show a title
        // only.
        return item instanceof Contact ? ((Contact) item).getFunction() : "";
    }

    /**
     * @param displayMode May be null, which lists nothing.
     */
    public void setDisplayMode(ConfigurationDefinition.ContactDisplayMode displayMode) {
        this.displayMode = displayMode;
        notifyDataSetChanged();
    }

    public void setContacts(ArrayList<Contact> contacts, ArrayList<Contact.Category> categories) {
        // Copies the lists, so later merges by updateWithResultSet do not change the caller's
        // lists, and the caller's later changes do not reach this adapter.
        this.contacts = new ArrayList<Contact>(contacts);
        this.contactCategories = new ArrayList<Contact.Category>(categories);
        notifyDataSetChanged();
    }

    public void setOrganizations(ArrayList<Organization> organizations, ArrayList<Organization.Category> categories) {
        this.organizations = new ArrayList<Organization>(organizations);
        this.organizationCategories = new ArrayList<Organization.Category>(categories);
        notifyDataSetChanged();
    }

    public ConfigurationDefinition.ContactDisplayMode.Order getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(ConfigurationDefinition.ContactDisplayMode.Order displayOrder) {
        this.displayOrder = displayOrder;
        notifyDataSetChanged();
    }

    public void toggleContactCategoryExpansion(Contact.Category category) {
        // remove returns false when the id was absent. For id 7 the first call therefore collapses
        // the category and a second call expands it again.
        if (!collapsedContactCategoryIDs.remove(category.getCanonicalID())) {
            collapsedContactCategoryIDs.add(category.getCanonicalID());
        }
        notifyDataSetChanged();
    }

    public void toggleOrganizationCategoryExpansion(Organization.Category category) {
        if (!collapsedOrganizationCategoryIDs.remove(category.getCanonicalID())) {
            collapsedOrganizationCategoryIDs.add(category.getCanonicalID());
        }
        notifyDataSetChanged();
    }

    /**
     * Merges objects modified elsewhere: each contact or organization of the result set replaces
     * the one with the same canonical id, or is added when it is new. Categories not known yet are
     * added, so that a new member shows under its category.
     */
    public void updateWithResultSet(Provider.ResultSet resultSet) {
        for (Contact contact : resultSet.getContacts()) {
            int index = 0;
            // Linear search by canonical id; the loop stops at the first match, or at size when
            // there is none.
            while (index < contacts.size() && contacts.get(index).getCanonicalID() != contact.getCanonicalID()) {
                index++;
            }
            if (index < contacts.size()) {
                // Replacing in place keeps the entry's position in the stored list; the shown
                // order comes from sorting anyway.
                contacts.set(index, contact);
            } else {
                contacts.add(contact);
            }
        }
        for (Contact.Category category : resultSet.getContactCategories()) {
            boolean known = false;
            for (Contact.Category knownCategory : contactCategories) {
                // Keeps scanning after a match, but the result is the same: true when any known
                // category has the id.
                known = known || knownCategory.getCanonicalID() == category.getCanonicalID();
            }
            if (!known) {
                // New categories are appended, so their headers come after the known ones.
                contactCategories.add(category);
            }
        }
        for (Organization organization : resultSet.getOrganizations()) {
            int index = 0;
            while (index < organizations.size() && organizations.get(index).getCanonicalID() != organization.getCanonicalID()) {
                index++;
            }
            if (index < organizations.size()) {
                organizations.set(index, organization);
            } else {
                organizations.add(organization);
            }
        }
        for (Organization.Category category : resultSet.getOrganizationCategories()) {
            boolean known = false;
            for (Organization.Category knownCategory : organizationCategories) {
                known = known || knownCategory.getCanonicalID() == category.getCanonicalID();
            }
            if (!known) {
                organizationCategories.add(category);
            }
        }
        // A single rebuild after both merges, rather than one per changed object.
        notifyDataSetChanged();
    }

    /**
     * Marker type shared by contacts, organizations and both kinds of category, so one items list
     * can hold headers and rows.
     */
    public interface Item {
    }
}
