package e.a.a.a;

/**
 * Extends q with an accessor c returning k and a flag g.
 */
public abstract interface l extends q {

    public k c();

    boolean g();

}
