/*
 * Starts every stand-in of this folder on the stand-in network (Hosts): used by the start, so that
 * its runs reach them instead of the outside hosts that the code names.
 */
package standin;

public final class StandIns {
    private StandIns() {}

    public static Hosts startAll() throws Exception {
        Hosts hosts = Hosts.start();
        Helpdesk.start(hosts);
        return hosts;
    }
}
