package e.a.a.a;

import cz.msebera.android.httpclient.util.Args;
import cz.msebera.android.httpclient.util.LangUtils;
import java.io.Serializable;
import java.util.Locale;

/**
 * The stored host keeps its original case for output, while c holds a lower-cased copy used only
 * for equality and hashing.
 */
public final class n implements Cloneable, Serializable {

    protected final String b, c, e_4;
    protected final int d;

    public n(String hostName, int port) {
        this(hostName, port, null);
    }

    public n(String hostName, int port, String scheme) {
        Args.containsNoBlanks(hostName, "Host name");
        this.b = hostName;
        // Locale.ENGLISH keeps lower-casing independent of the device locale, so equals and
        // hashCode agree on every device.
        Locale locale = Locale.ENGLISH;
        this.c = hostName.toLowerCase(locale);
        // A null scheme defaults to "http". A given scheme is lower-cased like the host.
        if (scheme != null)
            this.e_4 = scheme.toLowerCase(locale);
        else
            this.e_4 = "http";
        // Port -1 means no port, and d and e then omit the ":port" suffix.
        this.d = port;
    }

    public String a() {
        return this.b;
    }

    public int b() {
        return this.d;
    }

    public String c() {
        return this.e_4;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String d() {
        if (this.d != -1) {
            // The extra capacity covers ":" plus up to five port digits, e.g. "MyHost:8080".
            StringBuilder builder = new StringBuilder(6 + this.b.length());
            builder.append(this.b);
            builder.append(":");
            builder.append(Integer.toString(this.d));
            return builder.toString();
        }
        return this.b;
    }

    public String e() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.e_4);
        builder.append("://");
        builder.append(this.b);
        if (this.d != -1) {
            builder.append(':');
            builder.append(Integer.toString(this.d));
        }
        return builder.toString();
    }

    /**
     * Compares the lower-cased host, so "MyHost" and "myhost" with the same port and scheme are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof n) {
            n other = (n) obj;
            return this.c.equals(other.c) && this.d == other.d && this.e_4.equals(other.e_4);
        }
        return false;
    }

    /**
     * Built from the same three fields as equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return LangUtils.hashCode(LangUtils.hashCode(LangUtils.hashCode(17, this.c), this.d), this.e_4);
    }

    @Override
    public String toString() {
        return e();
    }
}
