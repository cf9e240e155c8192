/*
 * Checks that OrderStore keeps every String field of RouteDraft intact through saving, listing,
 * lookup by id, partial update and delete. Drafts are filled by reflection so each text field
 * holds its own name, which makes any lost or swapped column show up under that field's name. Both
 * tests share the textFields list. Adding a String field to RouteDraft therefore breaks the count
 * check of 42 until the store is shown to carry the new field.
 */
package com.syrelio.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.database.OrderStore;
import app.model.RouteDraft;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Test;

/** The order history's store: every field it keeps survives a save, an update and a read back. */
public class OrderStoreTest extends AppTest {
    /** A draft with each text field holding its own name (the status in aux2, the destination city in toCity, the label in aux3). */
    static RouteDraft everyField(String marker) throws Exception {
        RouteDraft order = new RouteDraft();
        // Each field gets its own name as its value, then marker is overwritten with the order id
        // so that the two saved orders can be told apart.
        for (Field f : textFields()) f.set(order, f.getName());
        order.setMarker(marker);
        return order;
    }

    /**
     * Only fields declared on RouteDraft itself count, because getDeclaredFields skips inherited
     * ones; static Strings are left out, and setAccessible lets the tests read and write private
     * fields.
     */
    static List<Field> textFields() {
        List<Field> fields = new java.util.ArrayList<>();
        for (Field f : RouteDraft.class.getDeclaredFields())
            if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                fields.add(f);
            }
        return fields;
    }

    @Test
    public void everyFieldSurvivesSaveAndReadBack() throws Exception {
        OrderStore store = new OrderStore(app);
        store.saveOrder(everyField("1001"));
        store.saveOrder(everyField("1002"));
        // found comes from the orderid lookup; listed is index 1 of getOrders, which is order 1001
        // because the newest order comes first.
        RouteDraft found = store.findOrders("orderid", "1001").get(0), listed = store.getOrders().get(1);
        // Pins the field count so that a new text field fails here instead of passing the loop
        // unchecked.
        assertEquals(42, textFields().size());
        for (Field f : textFields()) {
            // marker is the only field that does not hold its name: it holds the id passed to
            // everyField.
            String expected = f.getName().equals("marker") ? "1001" : f.getName();
            assertEquals(f.getName(), expected, f.get(found));
            assertEquals(f.getName(), expected, f.get(listed));
        }
        assertEquals("aux2", found.getStatus());
        assertEquals("toCity", found.getToCity());
        assertEquals("1002", store.getOrders().get(0).getMarker());    // newest first
        // mode is not a String, so the loop skips it; it is only checked to be positive after the
        // read.
        assertTrue(found.getMode() > 0);
    }

    @Test
    public void updateRewritesStatusCostDriverAndCarOnly() throws Exception {
        OrderStore store = new OrderStore(app);
        store.saveOrder(everyField("1001"));
        store.saveOrder(everyField("1002"));
        // Fields not set here stay as a fresh RouteDraft leaves them, and the loop below checks
        // that the stored copy still has its original text for them.
        RouteDraft update = new RouteDraft();                 // as TrackingOrder builds it from getOrderInfo
        update.setMarker("1001");
        update.setStatus("completed");
        update.setStatusLabel("Заказ выполнен");
        update.setMemo("false");
        update.setTag("350");
        update.setAux6("Белый Hyundai Solaris");
        update.setAux7("Петров Сергей");
        update.setAux13("true");
        store.updateOrder(update);

        RouteDraft read = store.findOrders("orderid", "1001").get(0);
        // Flat name/value pairs: an even index is a field name and the next entry is its expected
        // value, so "tag" must read back as "350".
        String[] changed = {"aux2", "completed", "aux3", "Заказ выполнен", "memo", "false", "tag", "350",
                "aux6", "Белый Hyundai Solaris", "aux7", "Петров Сергей", "aux13", "true", "marker", "1001"};
        for (Field f : textFields()) {
            String expected = f.getName();
            // Falls back to the field's own name when the field is not among the changed pairs.
            for (int i = 0; i < changed.length; i += 2) if (changed[i].equals(f.getName())) expected = changed[i + 1];
            assertEquals(f.getName(), expected, f.get(read));
        }
        assertEquals("completed", read.getOrderStatus());
        assertEquals("toCity", read.getToCity());
        assertEquals("aux2", store.findOrders("orderid", "1002").get(0).getStatus());   // the other order is untouched

        store.deleteOrder(read);
        assertTrue(store.findOrders("orderid", "1001").isEmpty());
        // Only 1001 was deleted, so 1002 is the one order left.
        assertEquals(1, store.getOrders().size());
    }
}
