/*
 * Location event that also carries a dropped-call count for reporting.
 */
package app.protocol.eptt;

public class CallDropReport extends LocationEvent {

    public int dropCount = 0;

    public CallDropReport() {
    }
}
