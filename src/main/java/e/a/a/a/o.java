package e.a.a.a;

import java.net.InetAddress;

/**
 * Extends j with an int accessor C and an InetAddress accessor u.
 */
public interface o extends j {

    public abstract int C();

    public abstract InetAddress u();

}
