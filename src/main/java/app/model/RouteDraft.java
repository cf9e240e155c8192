/*
 * Holds an order's route as text: origin and destination address parts and coordinates, tariff
 * choice, date, public-place names, a row of generic aux slots and an int mode. The no-argument
 * constructor blanks every String field. The Context constructor fills the address, coordinate,
 * tariff, date and public-place fields from OrderPrefs by key and blanks the rest. Several
 * accessors are aliases over one field, so writes through one name show up under the others. No
 * setter validates its input.
 */
package app.model;

import android.content.Context;
import app.helper.OrderPrefs;

public class RouteDraft {

    /**
     * Every field here is a String, coordinates and dateUnix included, so numeric use needs
     * parsing; each from field has a to twin for the destination end.
     */
    private String note, flag, toLat, toLon, marker, tag, tariffId, tabTariffRadio, label, memo, fromStreet, fromHouse, fromHousing,
            fromBuilding, fromPorch, fromApart, toStreet, toHouse, toHousing, toBuilding, toPorch,
            toApart, dateUnix, fromCity, toCity, fromLat, fromLon, aux1, aux2, aux3, aux4, aux5, aux6, aux7,
            aux8, aux9, aux10, aux11, aux12, aux13, publicPlace, publicPlaceTo;

    /**
     * Neither constructor sets mode, so it is 0 until setMode runs.
     */
    private int mode;

    /**
     * Assigns an empty string to all forty-two String fields, so a fresh draft returns no null
     * from any String getter.
     */
    public RouteDraft() {
        fromCity = "";
        toCity = "";
        fromStreet = "";
        toStreet = "";
        fromHouse = "";
        toHouse = "";
        fromHousing = "";
        toHousing = "";
        fromBuilding = "";
        toBuilding = "";
        fromPorch = "";
        toPorch = "";
        fromApart = "";
        toApart = "";
        note = "";
        flag = "";
        fromLat = "";
        fromLon = "";
        toLat = "";
        toLon = "";
        marker = "";
        tag = "";
        tariffId = "";
        tabTariffRadio = "";
        label = "";
        memo = "";
        aux1 = "";
        aux2 = "";
        aux3 = "";
        aux4 = "";
        aux5 = "";
        aux6 = "";
        aux7 = "";
        aux8 = "";
        aux9 = "";
        aux10 = "";
        aux11 = "";
        aux12 = "";
        aux13 = "";
        dateUnix = "";
        publicPlace = "";
        publicPlaceTo = "";
    }

    public String getToLon() {
        return toLon;
    }

    public void setFromStreet(String fromStreet) {
        this.fromStreet = fromStreet;
    }

    public String getMarker() {
        return marker;
    }

    public void setToStreet(String toStreet) {
        this.toStreet = toStreet;
    }

    public String getNote() {
        return note;
    }

    /**
     * Writes the same field as setStatus, so whichever of the two runs last wins.
     */
    public void setAux2(String aux2) {
        this.aux2 = aux2;
    }

    public String getFromPorch() {
        return fromPorch;
    }

    /**
     * Writes the same field as setStatusLabel; getAux3 reads it back.
     */
    public void setAux3(String aux3) {
        this.aux3 = aux3;
    }

    public String getToPorch() {
        return toPorch;
    }

    public void setTariffId(String tariffId) {
        this.tariffId = tariffId;
    }

    public String getPublicPlace() {
        return publicPlace;
    }

    public void setTabTariffRadio(String tabTariffRadio) {
        this.tabTariffRadio = tabTariffRadio;
    }

    public String getPublicPlaceTo() {
        return publicPlaceTo;
    }

    public void setAux10(String aux10) {
        this.aux10 = aux10;
    }

    public String getAux4() {
        return aux4;
    }

    public void setAux11(String aux11) {
        this.aux11 = aux11;
    }

    public String getAux13() {
        return aux13;
    }

    public String getFromStreet() {
        return fromStreet;
    }

    public String getToStreet() {
        return toStreet;
    }

    /**
     * The aux2 getter is named getAux2Value: getAux2 returns toCity, so bean-style tools pair
     * setAux2 with the wrong field. aux2 is the order status, also read through getStatus and
     * getOrderStatus.
     */
    public String getAux2Value() {
        return aux2;
    }

    /**
     * Returns toCity, the destination city, not aux2.
     */
    public String getAux2() {
        return toCity;
    }

    /**
     * Returns the same aux2 value as getOrderStatus; both constructors start it as an empty
     * string.
     */
    public String getStatus() {
        return aux2;
    }

    public String getOrderStatus() {
        return aux2;
    }

    /**
     * Shares aux2 with setAux2, so a later call to either overwrites the other's value.
     */
    public void setStatus(String status) {
        this.aux2 = status;
    }

    /**
     * Sets aux3, the status label.
     */
    public void setStatusLabel(String statusLabel) {
        this.aux3 = statusLabel;
    }

    /**
     * Reads aux3, written by either setAux3 or setStatusLabel.
     */
    public String getAux3() {
        return aux3;
    }

    public String getTariffId() {
        return tariffId;
    }

    public String getTabTariffRadio() {
        return tabTariffRadio;
    }

    public String getAux10() {
        return aux10;
    }

    public String getAux11() {
        return aux11;
    }

    public void setFromApart(String fromApart) {
        this.fromApart = fromApart;
    }

    public void setToApart(String toApart) {
        this.toApart = toApart;
    }

    public void setFromBuilding(String fromBuilding) {
        this.fromBuilding = fromBuilding;
    }

    public void setToBuilding(String toBuilding) {
        this.toBuilding = toBuilding;
    }

    public void setAux6(String aux6) {
        this.aux6 = aux6;
    }

    public void setFromCity(String fromCity) {
        this.fromCity = fromCity;
    }

    public void setToCity(String toCity) {
        this.toCity = toCity;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getFromApart() {
        return fromApart;
    }

    public void setAux12(String aux12) {
        this.aux12 = aux12;
    }

    public String getToApart() {
        return toApart;
    }

    public void setDateUnix(String dateUnix) {
        this.dateUnix = dateUnix;
    }

    public String getFromBuilding() {
        return fromBuilding;
    }

    public void setAux1(String aux1) {
        this.aux1 = aux1;
    }

    public String getToBuilding() {
        return toBuilding;
    }

    public void setAux5(String aux5) {
        this.aux5 = aux5;
    }

    public String getAux6() {
        return aux6;
    }

    public void setAux7(String aux7) {
        this.aux7 = aux7;
    }

    public String getFromCity() {
        return fromCity;
    }

    public void setAux8(String aux8) {
        this.aux8 = aux8;
    }

    /**
     * Returns the same field that getAux2 returns.
     */
    public String getToCity() {
        return toCity;
    }

    public void setAux9(String aux9) {
        this.aux9 = aux9;
    }

    public String getLabel() {
        return label;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getTag() {
        return tag;
    }

    public void setFromHouse(String fromHouse) {
        this.fromHouse = fromHouse;
    }

    public String getAux12() {
        return aux12;
    }

    public void setToHouse(String toHouse) {
        this.toHouse = toHouse;
    }

    /**
     * Text, not a number; the default empty string must be handled before any conversion to a
     * timestamp.
     */
    public String getDateUnix() {
        return dateUnix;
    }

    public void setFromHousing(String fromHousing) {
        this.fromHousing = fromHousing;
    }

    public String getAux1() {
        return aux1;
    }

    public void setToHousing(String toHousing) {
        this.toHousing = toHousing;
    }

    public String getAux5() {
        return aux5;
    }

    /**
     * Any int is accepted; no range is checked.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getAux7() {
        return aux7;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getAux8() {
        return aux8;
    }

    public void setFromLat(String fromLat) {
        this.fromLat = fromLat;
    }

    public String getAux9() {
        return aux9;
    }

    public void setToLat(String toLat) {
        this.toLat = toLat;
    }

    public String getFlag() {
        return flag;
    }

    public void setFromLon(String fromLon) {
        this.fromLon = fromLon;
    }

    public String getFromHouse() {
        return fromHouse;
    }

    public void setToLon(String toLon) {
        this.toLon = toLon;
    }

    public String getToHouse() {
        return toHouse;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public String getFromHousing() {
        return fromHousing;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getToHousing() {
        return toHousing;
    }

    public void setFromPorch(String fromPorch) {
        this.fromPorch = fromPorch;
    }

    public int getMode() {
        return mode;
    }

    public void setToPorch(String toPorch) {
        this.toPorch = toPorch;
    }

    public String getMemo() {
        return memo;
    }

    public void setPublicPlace(String publicPlace) {
        this.publicPlace = publicPlace;
    }

    /**
     * Returns text, so parse it before numeric use; the default empty string makes
     * Double.parseDouble throw NumberFormatException.
     */
    public String getFromLat() {
        return fromLat;
    }

    /**
     * Destination counterpart of setPublicPlace; the Context constructor fills this field from the
     * public_place_to key.
     */
    public void setPublicPlaceTo(String publicPlaceTo) {
        this.publicPlaceTo = publicPlaceTo;
    }

    public String getToLat() {
        return toLat;
    }

    public void setAux4(String aux4) {
        this.aux4 = aux4;
    }

    public String getFromLon() {
        return fromLon;
    }

    public void setAux13(String aux13) {
        this.aux13 = aux13;
    }

    /**
     * Rebuilds a draft from stored order values: address, coordinate, tariff, date and
     * public-place fields are read from OrderPrefs under snake_case keys, while note, flag,
     * marker, tag, label, memo and aux1 to aux12 are blanked.
     */
    public RouteDraft(Context context) {

        // The OrderPrefs instance is created per draft and used only inside this constructor; it
        // is not kept as a field.
        OrderPrefs raw = new OrderPrefs(context);

        // Keys pair from_ and to_ prefixes with the same suffix, so each destination field reads
        // the to_ key matching its origin twin; a renamed key here must match the key the value
        // was stored under.
        this.fromCity = raw.readValue("from_city");
        this.toCity = raw.readValue("to_city");
        this.fromStreet = raw.readValue("from_street");
        this.toStreet = raw.readValue("to_street");
        this.fromHouse = raw.readValue("from_house");
        this.toHouse = raw.readValue("to_house");
        this.fromHousing = raw.readValue("from_housing");
        this.toHousing = raw.readValue("to_housing");
        this.fromBuilding = raw.readValue("from_building");
        this.toBuilding = raw.readValue("to_building");
        this.fromPorch = raw.readValue("from_porch");
        this.toPorch = raw.readValue("to_porch");
        this.fromApart = raw.readValue("from_apart");
        this.toApart = raw.readValue("to_apart");
        // note and flag are not read from storage, so a draft built this way always starts them
        // empty.
        this.note = "";
        this.flag = "";
        this.fromLat = raw.readValue("from_lat");
        this.fromLon = raw.readValue("from_lon");
        this.toLat = raw.readValue("to_lat");
        this.toLon = raw.readValue("to_lon");
        this.marker = "";
        this.tag = "";
        // Tariff and date values are assigned as readValue returns them; dateUnix is not parsed
        // here.
        this.tariffId = raw.readValue("tariff_id");
        this.tabTariffRadio = raw.readValue("tab_tariff_radio");
        this.dateUnix = raw.readValue("date_unix");
        this.label = "";
        this.memo = "";
        // The aux slots, including the status in aux2 and the status label in aux3, start empty,
        // so a draft rebuilt from OrderPrefs carries no status.
        this.aux1 = "";
        this.aux2 = "";
        this.aux3 = "";
        this.aux4 = "";
        this.aux5 = "";
        this.aux6 = "";
        this.aux7 = "";
        this.aux8 = "";
        this.aux9 = "";
        this.aux10 = "";
        this.aux11 = "";
        this.aux12 = "";
        // Public-place names for both ends are restored from public_place and public_place_to
        // alongside the address parts.
        this.publicPlace = raw.readValue("public_place");
        this.publicPlaceTo = raw.readValue("public_place_to");
    }

}
