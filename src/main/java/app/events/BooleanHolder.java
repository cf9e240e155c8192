/*
 * Wraps one boolean, fixed at construction and read through getFlag.
 */
package app.events;

public class BooleanHolder {
    private boolean flag;

    public BooleanHolder(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
