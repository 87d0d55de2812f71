/*
 * Starts every stand-in of this folder on the stand-in network (Hosts): used by the start, so that
 * its runs reach them instead of the outside hosts that the code names.
 */
package standin;

public final class StandIns {
    /** The stand-ins that startAll started, for the start's lines that play the PC and the operator. */
    public static Relay relay;
    public static Feed feed;
    public static Helpdesk helpdesk;

    private StandIns() {}

    public static Hosts startAll() throws Exception {
        Hosts hosts = Hosts.start();
        relay = Relay.start(hosts);
        feed = Feed.start(hosts);
        helpdesk = Helpdesk.start(hosts);
        return hosts;
    }
}
