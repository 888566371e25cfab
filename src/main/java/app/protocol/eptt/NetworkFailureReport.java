/*
 * Location event that adds the error codes and the start and end times of a network failure.
 */
package app.protocol.eptt;

public class NetworkFailureReport extends LocationEvent {

    public int errorCode = 0;
    public int errorSubcode = 0;
    public int startTime = 0;
    public int endTime = 0;

    public NetworkFailureReport() {
    }
}
