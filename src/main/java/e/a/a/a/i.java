package e.a.a.a;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpRequest;
import java.io.IOException;

/**
 * Adds message methods to j. e, f and m may throw HttpException.
 */
public abstract interface i extends j {

    void B(HttpRequest message) throws IOException;

    void e(s message) throws HttpException;

    void f(l message) throws HttpException, IOException;

    void flush() throws IOException;

    s m() throws HttpException;

    boolean r(int value) throws IOException;

}
