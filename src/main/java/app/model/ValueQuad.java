/*
 * A plain holder of four strings with getters and setters and no other behavior.
 */
package app.model;

public class ValueQuad {

    private String firstValue, secondValue, thirdValue, fourthValue;

    /**
     * Only the first three values default to an empty string; fourthValue stays null until
     * setFourthValue is called, so readers of it must handle null.
     */
    public ValueQuad() {
        this.setFirstValue("");
        this.setSecondValue("");
        this.setThirdValue("");
    }

    public String getFourthValue() {
        return fourthValue;
    }

    public String getThirdValue() {
        return thirdValue;
    }

    public String getFirstValue() {
        return firstValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public void setFourthValue(String fourthValue) {
        this.fourthValue = fourthValue;
    }

    public void setThirdValue(String thirdValue) {
        this.thirdValue = thirdValue;
    }

    public void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }

    public void setSecondValue(String secondValue) {
        this.secondValue = secondValue;
    }

}
