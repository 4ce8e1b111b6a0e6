package stubserver;

import java.util.LinkedHashSet;

/** For tests only: marks a product bought in the stand-in server's purchases (the stand-in itself sells nothing). */
public final class Purchases {
    public static void markBought(StubServer server, long userId, long productId) {
        synchronized (server.store) {
            server.store.bought.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(Store.num(server.store.product(productId).get("Id")));
        }
    }
}
