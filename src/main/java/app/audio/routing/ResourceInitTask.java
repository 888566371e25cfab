/*
 * Initialises the key store helper with the context on a background thread, then runs the callback
 * on the main thread once that finishes; the string result is always null.
 */
package app.audio.routing;

import android.content.Context;
import android.os.AsyncTask;

import keystore.KeyStoreHelper;

public class ResourceInitTask extends AsyncTask<String, Void, String>
{
    public Context context;
    public VoidCallback callback;

    public ResourceInitTask(Context context, VoidCallback callback)
    {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onPreExecute(){}

    @Override
    public String doInBackground(String ... strings)
    {
        KeyStoreHelper.init(context);
        return null;
    }

    @Override
    public void onPostExecute(String result)
    {
        callback.call();
    }
}
