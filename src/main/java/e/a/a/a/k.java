package e.a.a.a;

import cz.msebera.android.httpclient.Header;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract interface k {

    public abstract boolean a();

    public abstract Header b();

    public abstract void e(OutputStream out) throws IOException;

    public abstract Header f();

    public abstract boolean h();

    public abstract boolean j();

    /**
     * l is deprecated and may throw IOException, so new code should avoid calling it.
     */
    @Deprecated
    public abstract void l() throws IOException;

    public abstract InputStream m() throws IOException;

    public abstract long n();

}
