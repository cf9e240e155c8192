package e.a.a.a;

import cz.msebera.android.httpclient.StatusLine;

/**
 * Adds to p an accessor c returning k, a method w taking k, and x.
 */
public abstract interface s extends p {

    public abstract k c();

    public abstract void w(k entity);

    public abstract StatusLine x();

}
