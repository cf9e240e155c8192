package e.a.a.a;

import java.io.IOException;

/**
 * Adds message methods to j. e, f and m may throw b0.
 */
public abstract interface i extends j {

    void B(q message) throws IOException;

    void e(s message) throws b0;

    void f(l message) throws b0, IOException;

    void flush() throws IOException;

    s m() throws b0;

    boolean r(int value) throws IOException;

}
