/*
 * Collects diagnostic data into a private debug.zip, loads the archive back into memory and hands
 * it to the call manager as an email-support transaction. run first checks that a core exists and
 * holds a wake lock while it works. It builds a text block from the prefix and memory and
 * exit-reason data, then writes the message, SDK info, that text block, configuration and contact
 * files and, if asked, rotated debug logs and logcat dumps into the zip. The archive bytes and an
 * optional provisioning URL go to the transaction processor. Registered listeners are then told
 * the request completed.
 */
package app.audio.routing;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Build;
import android.os.PowerManager;

import app.util.ActivityResolver;
import app.call.event.LogObserver;
import app.ptt.util.LogUtil;

import com.milalia.eptt.jcommon.Debugger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.callmanager.CallManager;
import app.callbacks.SessionListener;

/**
 * Runnable holding the arguments of one support request; every input is fixed at construction and
 * run can be called more than once, each call rebuilding debug.zip from scratch.
 */
public final class EmailSupportTask implements Runnable {
    public final DebugReport manager;
    public final String message;
    public final String prefix;
    /**
     * When false, the rotated debug files and both logcat files are left out of the archive, but
     * the other entries are still written.
     */
    public final boolean includeDebugLogs;

    @Override // java.lang.Runnable
    public final void run() {
        PowerManager.WakeLock wakeLock;
        String message = this.message;
        String prefix = this.prefix;
        boolean includeDebugLogs = this.includeDebugLogs;
        DebugReport debugReport = this.manager;
        // A null core means nothing can receive the report, so the else branch only logs and no
        // listener is notified.
        if (debugReport.manager.core != null) {
            PowerManager powerManager = (PowerManager) debugReport.context.getSystemService("power");
            if (powerManager != null) {
                // Flag 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running while the
                // screen may turn off.
                wakeLock = powerManager.newWakeLock(1, LogObserver.TAG + ":EmailSupportWakeLock");
            } else {
                wakeLock = null;
            }
            if (wakeLock != null) {
                // The 600000 ms timeout (10 minutes) releases the lock by itself if run never
                // reaches the explicit release below, for example after an unchecked exception.
                wakeLock.acquire(600000L);
            }
            Debugger.i("ESCSM", "Acquire wakeLock " + wakeLock);
            // A null prefix becomes an empty string, so appInfo never starts with the text "null".
            StringBuilder builder = new StringBuilder().append(prefix == null ? "" : prefix);
            StringBuilder sb = new StringBuilder();
            ActivityManager activityManager = (ActivityManager) debugReport.context.getSystemService("activity");
            // Device memory info and, on API 30+, the recent process exit reasons with their traces
            if (activityManager != null) {
                sb.append(LogUtil.newBuilder("\n\nisLowRamDevice: ").append(activityManager.isLowRamDevice()).append("\n").toString());
                List list = null;
                if (Build.VERSION.SDK_INT >= 30) {
                    sb.append(LogUtil.newBuilder("isLowMemoryKillReportSupported: ").append(ActivityManager.isLowMemoryKillReportSupported()).append("\n").toString());
                    // A null package name, pid 0 and maximum 0 ask for every recorded exit of this
                    // app's own processes; on API levels below 30 list stays null and the section
                    // is skipped.
                    list = activityManager.getHistoricalProcessExitReasons(null, 0, 0);
                }
                if (list != null && list.size() > 0) {
                    sb.append("Historical Process Exit Reasons:\n");
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ApplicationExitInfo applicationExitInfo = (ApplicationExitInfo) it.next();
                        sb.append(applicationExitInfo.toString());
                        sb.append("\n");
                        BufferedReader bufferedReader = null;
                        try {
                            // Each exit record may or may not carry a trace; records without one
                            // add only their toString line and a blank line.
                            InputStream traceInputStream = applicationExitInfo.getTraceInputStream();
                            if (traceInputStream != null) {
                                bufferedReader = new BufferedReader(new InputStreamReader(traceInputStream));
                                while (true) {
                                    String readLine = bufferedReader.readLine();
                                    if (readLine == null) {
                                        break;
                                    }
                                    sb.append(readLine);
                                    sb.append("\n");
                                }
                            }
                        } catch (IOException e) {
                            Debugger.w("ESCSM", "skip getHistoricalProcessExitReasons getTraceInputStream e=" + e);
                        } finally {
                            if (bufferedReader != null) {
                                try {
                                    bufferedReader.close();
                                } catch (IOException e) {
                                    Debugger.w("ESCSM", "getHistoricalProcessExitReasons close e=" + e);
                                }
                            }
                            // Runs in finally, so each exit record ends with a blank separator
                            // line even when reading its trace failed.
                            sb.append("\n");
                        }
                    }
                }
            }
            // With a null prefix and no ActivityManager this is the empty string, and app-info.txt
            // is still written, just empty.
            String appInfo = builder.append(sb.toString()).toString();
            Debugger instance = Debugger.getInstance();
            // Flushing first lets the debug files copied later include log lines still held in the
            // Debugger's buffers.
            instance.flush();
            ZipOutputStream zipOutputStream = null;
            boolean zipCreated = false;
            try {
                // Asks the report to store logcat output under logcat.txt before the archive
                // opens; that file is only put into the zip later when includeDebugLogs is set.
                debugReport.storeLogcat("logcat.txt");
                // Mode 0 is Context.MODE_PRIVATE, so an earlier debug.zip in the app files
                // directory is replaced, not appended to.
                zipOutputStream = new ZipOutputStream(new BufferedOutputStream(debugReport.context.openFileOutput("debug.zip", 0)));
                Debugger.i("ESCSM", "add mesg.txt to debug.zip");
                zipOutputStream.putNextEntry(new ZipEntry("mesg.txt"));
                zipOutputStream.write(message.getBytes());
                // Failures while closing an entry are swallowed so the next entries are still
                // attempted.
                try {
                    zipOutputStream.closeEntry();
                } catch (IOException ignored) {
                }
                String buildDebugInfo = debugReport.buildDebugInfo();
                Debugger.i("ESCSM", "add sdk-info.txt to debug.zip");
                zipOutputStream.putNextEntry(new ZipEntry("sdk-info.txt"));
                zipOutputStream.write(buildDebugInfo.getBytes());
                try {
                    zipOutputStream.closeEntry();
                } catch (IOException ignored) {
                }
                if (appInfo != null) {
                    Debugger.i("ESCSM", "add app-info.txt to debug.zip");
                    zipOutputStream.putNextEntry(new ZipEntry("app-info.txt"));
                    zipOutputStream.write(appInfo.getBytes());
                    try {
                        zipOutputStream.closeEntry();
                    } catch (IOException ignored) {
                    }
                }
                debugReport.addFileToZip(zipOutputStream, "config.enc", "config.txt");
                // The provisioning file is looked up in the app files directory used elsewhere.
                if (new File(debugReport.context.getFilesDir(), "provision.enc").exists()) {
                    debugReport.addFileToZip(zipOutputStream, "provision.enc", "provsion.txt");
                }
                debugReport.addFileToZip(zipOutputStream, "contacts.txt", null);
                debugReport.addFileToZip(zipOutputStream, "groups.txt", null);
                // listFiles returns null when the directory cannot be read, which the next check
                // covers; the files kept depend on MembersFileFilter.
                File[] listFiles = debugReport.context.getFilesDir().listFiles(MembersFileFilter.INSTANCE);
                if (listFiles != null) {
                    for (File file : listFiles) {
                        debugReport.addFileToZip(zipOutputStream, file.getName(), null);
                    }
                }
                if (includeDebugLogs) {
                    // Debug files ordered by last modification time, oldest first
                    TreeMap<Long, File> debugFiles = new TreeMap<>();
                    // Tries debug file slots 0 to 9; slots whose file does not exist are skipped.
                    for (int i = 0; i < 10; i++) {
                        File debugFile = instance.getDebugFile(i);
                        if (debugFile.exists()) {
                            // Keying by modification time sorts the files oldest first; two files
                            // with the same timestamp share a key, so only the one put last stays.
                            debugFiles.put(debugFile.lastModified(), debugFile);
                        }
                    }
                    // Entry numbers follow age, not slot index: slots 0, 3 and 7 modified at times
                    // 300, 100 and 200 become debug-0.txt from slot 3, debug-1.txt from slot 7 and
                    // debug-2.txt from slot 0.
                    int index = 0;
                    for (Map.Entry<Long, File> entry : debugFiles.entrySet()) {
                        File file2 = entry.getValue();
                        Debugger.i("ESCSM", "add debug-" + index + ".txt to debug.zip: " + file2.getName());
                        // Checked again because a file may have been removed between collecting
                        // the map and copying it.
                        if (file2.exists()) {
                            try {
                                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file2));
                                try {
                                    zipOutputStream.putNextEntry(new ZipEntry("debug-" + index + ".txt"));
                                    int read = bufferedInputStream.read();
                                    while (read > 0) {
                                        zipOutputStream.write(read);
                                        read = bufferedInputStream.read();
                                    }
                                } catch (Throwable failure) {
                                    try {
                                        bufferedInputStream.close();
                                    } catch (Throwable closeFailure) {
                                        failure.addSuppressed(closeFailure);
                                    }
                                    throw failure;
                                }
                                bufferedInputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Debugger.e("ESCSM", "Error adding debug-" + index + ".txt to zip file");
                            } finally {
                                try {
                                    // Always closes the current entry, even after a failed copy,
                                    // so the next putNextEntry starts a fresh entry.
                                    zipOutputStream.closeEntry();
                                } catch (Exception ignored) {
                                }
                            }
                            // The counter advances even when the copy failed, so a failed file
                            // still uses up its number and later names keep their position.
                            index++;
                        }
                    }
                    debugReport.addFileToZip(zipOutputStream, "logcat.txt", null);
                    debugReport.addFileToZip(zipOutputStream, "logcat-startcore.txt", null);
                }
            } catch (IOException e) {
                Debugger.e("ESCSM", "Error creating debug.zip");
                e.printStackTrace();
            } finally {
                // The archive counts as usable whenever it could be closed
                if (zipOutputStream != null) {
                    try {
                        zipOutputStream.close();
                        // Set only when close succeeds; an IOException thrown while entries were
                        // being written still leaves zipCreated true if the partial archive can be
                        // closed.
                        zipCreated = true;
                    } catch (Exception ignored) {
                    }
                }
            }
            byte[] zipData = null;
            // zipData stays null when the archive could not be closed or read back, and the
            // transaction is submitted with null data in that case.
            if (zipCreated) {
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = debugReport.context.openFileInput("debug.zip");
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Reads byte by byte until read returns -1 at end of stream, holding the whole
                    // archive in memory.
                    int read = fileInputStream.read();
                    while (read >= 0) {
                        byteArrayOutputStream.write(read);
                        read = fileInputStream.read();
                    }
                    zipData = byteArrayOutputStream.toByteArray();
                } catch (Exception e) {
                    Debugger.w("ESCSM", "Failed to load debug.zip: " + e.toString());
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                Debugger.e("ESCSM", "Failed to get debug.zip");
            }
            SessionListener sessionListener = debugReport.manager.core;
            String url;
            // Without a loaded configuration the stored provisioning URL is used
            if (debugReport.manager.getConfiguration() == null) {
                url = ActivityResolver.getMetaDataString(debugReport.context, "provisionUrl");
            } else {
                // With a configuration present the transaction gets a null URL.
                url = null;
            }
            // The cast throws ClassCastException if core is some other SessionListener
            // implementation, which would end run before the wake lock release and listener
            // notification.
            CallManager callManager = (CallManager) sessionListener;
            // EmailSupportTransaction is an inner class, so it is created through this callManager
            // instance and queued on its transaction processor instead of being run here.
            callManager.transactionProcessor.submit(callManager.new EmailSupportTransaction(url, zipData));
            // The lock is released right after submission, so it covers only the work done on this
            // thread, not the queued transaction.
            if (wakeLock != null) {
                Debugger.i("ESCSM", "Release wakeLock " + wakeLock);
                wakeLock.release();
            }
            CoreEventListener listenerRegistry = debugReport.manager.listenerRegistry;
            if (listenerRegistry != null) {
                Debugger.i("MO", "onEmailSupportCompleted");
                synchronized (listenerRegistry.listeners) {
                    if (!listenerRegistry.listeners.isEmpty()) {
                        // The listeners are copied to an array, but the callbacks still run while
                        // holding the lock on the listener list.
                        ServiceListener[] listeners = listenerRegistry.listeners.toArray(new ServiceListener[0]);
                        for (ServiceListener listener : listeners) {
                            listener.onEmailSupportCompleted();
                        }
                    }
                }
            }
        } else {
            // Neither archive nor wake lock is created on this path.
            Debugger.e("ESCSM", "Fail emailSupport: " + includeDebugLogs + ", message: " + message);
        }
    }

    /**
     * Stores the report the data comes from, the user message for mesg.txt, an optional prefix for
     * app-info.txt and the debug-log switch.
     */
    public EmailSupportTask(DebugReport debugReport, String message, String prefix, boolean includeDebugLogs) {
        this.manager = debugReport;
        this.message = message;
        this.prefix = prefix;
        this.includeDebugLogs = includeDebugLogs;
    }
}
