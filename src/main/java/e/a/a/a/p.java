package e.a.a.a;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderIterator;
import cz.msebera.android.httpclient.ProtocolVersion;
import cz.msebera.android.httpclient.params.HttpParams;

public abstract interface p {

    public abstract ProtocolVersion a();

    public abstract void e(String name);

    public abstract void f(Header item);

    public abstract boolean i(String name);

    /**
     * k and p are deprecated and use the HttpParams type, not Header like the other methods here.
     */
    @Deprecated
    public abstract HttpParams k();

    public abstract Header l(String name);

    public abstract Header[] m();

    public abstract HeaderIterator o();

    @Deprecated
    public abstract void p(HttpParams value);

    public abstract void q(String name, String value);

    public abstract Header[] r(String name);

    public abstract void s(String name, String value);

    public abstract void u(Header[] items);

    public abstract HeaderIterator y(String name);

    public abstract void z(Header item);
	
}
