/*
 * A mutable address record of street, city, house and sub-building parts, entrance, apartment,
 * note, checked flag, region and coordinates, all reached through plain getters and setters. No
 * method checks or converts a value, so formatting and parsing are left to callers.
 */
package app.model;

public class AddressDetails {

    private Integer number;
    /**
     * Every one of these is a String, including the coordinates and the checked flag, so any
     * numeric or boolean meaning has to be parsed by the caller.
     */
    private String street, city, house, housing, building, porch, apart, checked, region, note, lat, lon;

    /**
     * Each String field except checked starts as an empty string, so no String getter returns null
     * before a setter runs; number gets no default and reads as null until setNumber is called.
     */
    public AddressDetails() {
        this.setStreet("");
        this.setCity("");
        this.setHouse("");
        this.setHousing("");
        this.setBuilding("");
        this.setPorch("");
        this.setApart("");
        this.setNote("");
        // checked holds the text "false", not a boolean, and setChecked accepts any string.
        this.setChecked("false");
        this.setRegion("");
        this.setLat("");
        this.setLon("");
    }

    public String getApart() {
        return apart;
    }

    public String getBuilding() {
        return building;
    }

    public String getStreet() {
        return street;
    }

    public String getChecked() {
        return checked;
    }

    public String getNote() {
        return note;
    }

    public String getHouse() {
        return house;
    }

    public String getHousing() {
        return housing;
    }

    public Integer getNumber() {
        return number;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getRegion() {
        return region;
    }

    public String getPorch() {
        return porch;
    }

    public String getCity() {
        return city;
    }

    public void setApart(String apart) {
        this.apart = apart;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setChecked(String checked) {
        this.checked = checked;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public void setHousing(String housing) {
        this.housing = housing;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setPorch(String porch) {
        this.porch = porch;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public String toString() {
        return "";
    }

}
