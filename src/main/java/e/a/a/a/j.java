package e.a.a.a;

import java.io.Closeable;
import java.io.IOException;

/**
 * Extends Closeable, so instances fit try-with-resources, and close may throw IOException.
 */
public abstract interface j extends Closeable {

    public abstract boolean G();

    public abstract void c() throws IOException;

    @Override
    public abstract void close() throws IOException;

    public abstract boolean j();

    public abstract void l(int value);

}
