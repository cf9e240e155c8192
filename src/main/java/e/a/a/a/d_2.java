package e.a.a.a;

/**
 * Adds to e_2 an int accessor b and a w0.d_2 accessor c.
 */
public abstract interface d_2 extends e_2 {

    abstract int b();

    abstract e.a.a.a.w0.d_2 c();

}
