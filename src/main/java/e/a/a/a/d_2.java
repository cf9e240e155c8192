package e.a.a.a;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.CharArrayBuffer;

/**
 * Adds to Header an int accessor b and a CharArrayBuffer accessor c.
 */
public abstract interface d_2 extends Header {

    abstract int b();

    abstract CharArrayBuffer c();

}
