package b.a.a.a.thales;

import android.util.JsonReader;

import app.audio.routing.SatelliteModeController;
import app.core.api.WebService;
import app.core.api.WebService.WebServiceCallback;

import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.NetworkTransport;

import common.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * Receives the reply of a satellite-model query and switches satellite mode on only when the
 * reported model name contains "LINK"; every path ends in the same call to AppUtils.clearCaCertificate().
 */
public class ThalesResponseHandler implements WebServiceCallback {

    public final ResultSink   resultSink;
    public final NetworkTransport wakeLock;

    /**
     * The web-service argument is accepted but not kept.
     */
    public ThalesResponseHandler(ResultSink resultSink, NetworkTransport wl, WebService thalesWebService)
    {
        this.resultSink = resultSink;
        this.wakeLock = wl;
    }

    /**
     * This method is called to handle any error.
     */
    @Override public void onError(int status, int statusType, String extra)
    {
        Debugger.i("MLH", "Error talking to Thales webervice: error="
        +status+", code="+statusType);
        ((SatelliteModeController)resultSink).setSatelliteMode(false);
        AppUtils.clearCaCertificate();
    }

    /**
     * This method is called to handle a response for this web service.
     *
     * @param response the raw response fetched from server (incoming).
     */
    @Override public void onData(byte[] response)
    {
        boolean sat = false;
        // Logs the whole body decoded with the platform charset, while parsing below reads it as
        // UTF-8.
        Debugger.i("MLH", "Got answer: " + new String(response));
        try {
            InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(response), "UTF-8");
            JsonReader jr = new JsonReader(reader);
            jr.beginObject();
            // Stops reading fields as soon as a matching model is seen, so later fields are never
            // parsed.
            while (sat == false && jr.hasNext()) {
                String n = jr.nextName();
                if (n.equals("modelName")) {
                    String model = jr.nextString();
                    Debugger.i("MLH", "Got model: " + model);
                    if (model.contains("LINK")) {
                        sat = true;
                    }
                }
                else {
                    // Skips the value of any other field, including nested objects, so parsing
                    // stays aligned.
                    jr.skipValue();
                }
            }
            jr.close();
        }
        catch (Exception e) {
            // Malformed JSON or a non-object body lands here; sat keeps whatever value it had,
            // false unless a match was already found.
            Debugger.e("MLH", "Exception talking to Thales webservice", e);
        }
        ((SatelliteModeController)resultSink).setSatelliteMode(sat);
        AppUtils.clearCaCertificate();
    }
}
