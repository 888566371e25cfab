/*
 * Android Binder that hands bound clients the ESChatService instance it was created with.
 */
package app.audio.routing;

import android.os.Binder;

import com.milalia.eptt.android.service.ESChatService;

public class ServiceBinder extends Binder {
    public ESChatService service;
    public ServiceBinder(ESChatService service) {
        this.service = service;
    }
}
