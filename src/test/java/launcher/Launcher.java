/*
 * Runs the app under Robolectric as a single JUnit test and drives it from text commands. Device
 * installs the key-store provider inside the sandbox before the test starts. run() then starts a
 * Host and reads lines from the file named by the launcher.commands property, or from standard
 * input. Each line goes to command(), which splits it and calls the matching Host method. After
 * every line, run() pumps the Host and passes the line to its print.
 */
package launcher;

import android.content.Intent;

import androidkeystore.AndroidKeyStoreProvider;

import com.milalia.eptt.android.service.ESChatServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * The README's start command under Robolectric (launcher.Main runs it; it is not a test): the app
 * starts on a Host and commands are read one a line, each followed by a print of the screen:
 * tap ID|TEXT, longpress ID|TEXT, swipe ID|TEXT (a list row, to the left), press ID|TEXT and release ID|TEXT (a finger held on a view, as on the PTT button), type ID TEXT, back, key CODE, menu ID|TITLE, broadcast ACTION
 * [KEY=VALUE...], navigate (the top screen's toolbar navigation button), web [FIELD=VALUE...] (fetch the URL the WebView loaded, or fill and submit its
 * page's form, and hand the redirect to the app's WebViewClient), wait MS, print, quit. Lines starting with # are skipped.
 */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class Launcher {

    /** Robolectric with the device's AndroidKeyStore installed before the application is created. */
    public static class Device extends RobolectricTestRunner {
        public Device(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            // bootstrappedClass loads the provider through the sandbox's class loader, so its
            // instanceof checks against KeyGenParameterSpec and KeyPairGeneratorSpec use the same
            // Android classes the app's specs come from. install is static, hence the null
            // receiver. It runs ahead of super.beforeTest so the provider is already registered
            // while the application is set up.
            sandbox.bootstrappedClass(AndroidKeyStoreProvider.class).getMethod("install").invoke(null);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("launcher.commands");
        // Main sets launcher.commands from its first argument; without that property, commands
        // come from standard input.
        BufferedReader in = new BufferedReader(file != null ? new FileReader(file) : new InputStreamReader(System.in));
        Host host = new Host(System.out);
        host.start();
        host.print("start");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // quit stops at once, with no pump or print; end of input ends the loop the same way.
            if (line.equals("quit")) break;
            // Only runtime exceptions become a "!" line while the session goes on: unknown
            // commands, missing words (array index errors) and bad numbers all land here. A
            // checked exception from command() ends run(), and Main reports it as a failure.
            try {
                command(host, line);
            } catch (RuntimeException e) {
                System.out.println("! " + line + ": " + e);
            }
            host.pump();
            host.print(line);
        }
    }

    private static void command(Host host, String line) throws Exception {
        // The split gives at most three words, so the last keeps its spaces: "type name hello
        // world" gives [type, name, hello world].
        String[] w = line.split("\\s+", 3);
        // arg is everything after the command word, trimmed, with inner spaces kept: "tap Send
        // now" gives "Send now". A bare command gets an empty string.
        String arg = w.length > 1 ? line.substring(w[0].length()).trim() : "";
        switch (w[0]) {
            case "tap": host.tap(arg); break;
            case "longpress": host.longPress(arg); break;
            case "swipe": host.swipe(arg); break;
            case "scroll": host.scroll(arg); break;
            case "press": host.touch(arg, true); break;
            case "release": host.touch(arg, false); break;
            case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
            case "back": host.back(); break;
            case "key": host.key(Integer.parseInt(w[1])); break;
            case "menu": host.menu(arg); break;
            case "navigate": host.navigate(); break;
            case "broadcast": {
                // Splitting on whitespace means no value can hold a space. The first token is the
                // action, and each later token is split at its first "=", so "a=b=c" puts the
                // String "b=c" under a. A token with no "=" fails on kv[1].
                String[] p = arg.split("\\s+");
                Intent intent = new Intent(p[0]);
                for (int i = 1; i < p.length; i++) {
                    String[] kv = p[i].split("=", 2);
                    intent.putExtra(kv[0], kv[1]);
                }
                host.broadcast(intent);
                break;
            }
            case "notification": host.tapNotification(arg); break;
            // With the three-way split, a third number ends up inside w[2], so "location 1 2 3"
            // fails to parse.
            case "location": host.location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            case "away": host.away(); break;
            case "ringer": host.ringer(arg); break;
            case "web": host.web(arg.isEmpty() ? new String[0] : arg.split("\\s+")); break;
            case "wait": host.waitFor(Long.parseLong(w[1])); break;
            case "print": break;
            default: throw new IllegalArgumentException("unknown command");
        }
    }
}
