package e.a.a.a;

import cz.msebera.android.httpclient.HttpRequest;

/**
 * Extends HttpRequest with an accessor c returning k and a flag g.
 */
public abstract interface l extends HttpRequest {

    public k c();

    boolean g();

}
