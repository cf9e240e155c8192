package e.a.a.a;

public abstract interface p {

    public abstract c0 a();

    public abstract void e(String name);

    public abstract void f(e_2 item);

    public abstract boolean i(String name);

    /**
     * k and p are deprecated and use the e.a.a.a.t0.e_2 type, not e_2 like the other methods here.
     */
    @Deprecated
    public abstract e.a.a.a.t0.e_2 k();

    public abstract e_2 l(String name);

    public abstract e_2[] m();

    public abstract h_2 o();

    @Deprecated
    public abstract void p(e.a.a.a.t0.e_2 value);

    public abstract void q(String name, String value);

    public abstract e_2[] r(String name);

    public abstract void s(String name, String value);

    public abstract void u(e_2[] items);

    public abstract h_2 y(String name);

    public abstract void z(e_2 item);
	
}
