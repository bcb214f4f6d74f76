package stubserver;

/**
 * Tests only: gives an event the RSVP package (rsvp_service) that the replacement server never
 * sells, as the service does once the host has paid.
 */
public final class TestPackages {

    private TestPackages() {
    }

    /** Gives the event of this phone's user a package with these SMS / call counts, or updates the counts. */
    public static void give(ApiServer server, String userPhone, int smsCount, int callsCount) {
        synchronized (server.lock) {
            ApiServer.Event ev = server.eventOf(server.requireByPhone(userPhone));
            if (ev.rsvp == null) {
                ev.rsvp = new ApiServer.Pkg();
                ev.rsvp.id = server.nextId++;
            }
            ev.rsvp.smsCount = smsCount;
            ev.rsvp.callsCount = callsCount;
        }
    }
}
