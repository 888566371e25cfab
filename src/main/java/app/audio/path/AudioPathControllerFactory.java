/*
 * Provider that builds a new AudioPathController on each get call; Holder keeps one shared factory
 * instance.
 */
package app.audio.path;

import javax.inject.Provider;

public final class AudioPathControllerFactory implements Provider {
   @Override
   public Object get() {
      return new AudioPathController();
   }

   public static final class Holder {
      public static final AudioPathControllerFactory INSTANCE = new AudioPathControllerFactory();
   }
}
