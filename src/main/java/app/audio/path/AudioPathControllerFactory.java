package app.audio.path;

import w0.a.a_2;

public final class AudioPathControllerFactory implements a_2 {
   @Override
   public Object get() {
      // Each call returns a new controller, which reads the router's devices when it is built.
      return new AudioPathController();
   }

   public static final class Holder {
      public static final AudioPathControllerFactory INSTANCE = new AudioPathControllerFactory();
   }
}
