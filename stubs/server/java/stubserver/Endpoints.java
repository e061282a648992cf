/*
 * Stand-in server (not app code): the one place where each area's endpoints are registered.
 * An area writes its handlers in a file of its own in this package and adds one line here.
 */
package stubserver;

final class Endpoints {

    private Endpoints() {
    }

    static void registerAll(StubServer server) {
        ConfigFiles.register(server);
        PushEndpoints.register(server);
        DealsEndpoints.register(server);
        SearchEndpoints.register(server);
        LookupEndpoints.register(server);
    }
}
