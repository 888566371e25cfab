/*
 * Runs the Launcher test class with JUnitCore, passing an optional command-file path through the
 * launcher.commands system property. Each failure's stack trace is printed after "!", and the exit
 * status is 0 only if the run succeeded.
 */
package launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: the app runs under Robolectric (Launcher) until its commands end.
 * Commands come from the file named by the first argument, or from standard input.
 */
public final class Main {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("launcher.commands", args[0]);
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("! " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
