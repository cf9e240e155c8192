/*
 * A plain holder of three strings with getters and setters and no other behavior.
 */
package app.model;

public class ValueTriple {

    private String primary, secondary, tertiary;

    /**
     * primary and secondary default to empty strings; tertiary stays null until setTertiary runs.
     */
    public ValueTriple() {
        this.setPrimary("");
        this.setSecondary("");
    }

    public String getSecondary() {
        return secondary;
    }

    public String getTertiary() {
        return tertiary;
    }

    public String getPrimary() {
        return primary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public void setTertiary(String tertiary) {
        this.tertiary = tertiary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }


}
