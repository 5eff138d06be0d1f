/*
 * Value object naming one way to reach a server: its address, proxy and resolved socket address.
 * Equality and hashing use all three, and the text form shows only the socket address.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.Proxy;
import okhttp3.Address;

public final class Route {
    public final Address address;
    public final Proxy proxy;
    public final InetSocketAddress socketAddress;

    public Route(Address address, Proxy proxy, InetSocketAddress socketAddress) {
        // A null socket address is rejected. Preconditions.fail is expected to throw, and throw
        // null makes sure the constructor cannot finish in either case.
        if (socketAddress == null) {
            Preconditions.fail("inetSocketAddress == null");
            throw null;
        }
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }

    public boolean equals(Object other) {
        boolean equals;
        if (!(other instanceof Route)) {
            equals = false;
        } else {
            Route route = (Route) other;
            equals = route.address.equals(this.address) &&
                    route.proxy.equals(this.proxy) &&
                    route.socketAddress.equals(this.socketAddress);
        }
        return equals;
    }

    public int hashCode() {
        // Equals the usual 31-multiplier hash seeded with 17, since 17*31 = 527: ((527 +
        // address)*31 + proxy)*31 + socketAddress.
        return this.socketAddress.hashCode() + (this.proxy.hashCode() + ((this.address.hashCode() + 527) * 31)) * 31;
    }

    public String toString() {
        return "Route{" + this.socketAddress + "}";
    }
}
