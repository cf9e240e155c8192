/*
 * Wraps a list of AddressDetails; getItems returns that same list object, not a copy.
 */
package app.events;

import app.model.AddressDetails;

import java.util.ArrayList;

public class ItemListHolder {
    private ArrayList<AddressDetails> items;

    public ItemListHolder(ArrayList<AddressDetails> items) {
        this.items = items;
    }

    public ArrayList<AddressDetails> getItems() {
        return items;
    }
}
