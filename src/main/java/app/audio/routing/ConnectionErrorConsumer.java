/*
 * RxJava consumer that hands each error it receives to the BLE manager, tagged as a connection
 * state error; the item is cast to Throwable, so it must be one.
 */
package app.audio.routing;

import com.milalia.eptt.android.service.ESChatBleManager;
import com.milalia.eptt.android.service.ESChatBleManagerError;

import io.reactivex.functions.Consumer;

public final class ConnectionErrorConsumer implements Consumer
{
    public final ESChatBleManager manager;

    public ConnectionErrorConsumer(ESChatBleManager manager)
    {
        this.manager = manager;
    }

    @Override
    public final void accept(Object object)
    {
        this.manager.reportError((Throwable) object, ESChatBleManagerError.Type.ConnectionState);
    }
}
