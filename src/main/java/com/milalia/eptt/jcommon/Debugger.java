/*
 * Logging sink that installs itself as AppLog's shared out instance. output and exception pass
 * each buffer to the Observer and then queue it in a static list. Once bufferFlushSize entries are
 * queued, flush writes them to the current file. Files named debug-0 to debug-(maxDebugFiles-1) in
 * the debug directory are used in rotation, and a new file is started after one day or when the
 * current file passes maxFileSize. create must run before anything reaches a file, and destroy
 * closes the stream.
 */
package com.milalia.eptt.jcommon;

import app.core.api.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Pushes logs to a buffer or a file (or both)
 */
public class Debugger extends AppLog
{
    public static final int DEFAULT_maxDebugFiles = 10;

    /**
     * Initial capacity of buffers from allocateStringBuffer; a buffer still grows beyond it, for
     * example when output prepends the time.
     */
    private static final int bufferCapacity = 256;
    private static final String filePrefix = "debug-";
    /**
     * Default limit of 1,000,000 bytes. flush moves on to the next file once the current file's
     * length exceeds this.
     */
    private static final long defaultMaxFileSize = 1000 * 1000;
    private static final int defaultFlushSize = 20;
    private static final long oneDayMillis = (24 * 60 * 60 * 1000);
    private static final String timePattern = "MM-dd HH:mm:ss.SSS z";
    /**
     * Static, so entries queued under one instance are written by whichever instance flushes next.
     * An exception that has a stack trace adds two entries.
     */
    private static List<StringBuffer> pendingBuffers = new LinkedList<StringBuffer>();
    private static int bufferFlushSize = defaultFlushSize;
    private static final SimpleDateFormat timeFormat =
            new SimpleDateFormat(timePattern, java.util.Locale.US);

    public interface Observer
    {
        void e(String message);

        void exception(String message, Throwable ex);

        void i(String message);

        void s(String message);

        void w(String message);
    }

    public static void create(String folder, Observer observer) {
        create(folder, observer, DEFAULT_maxDebugFiles, defaultMaxFileSize);
    }

    public static void create(
            String folder,
            Observer observer,
            int maxDebugFiles,
            long maxFileSize) {
        // Closes the previous instance's stream before replacing it, so the previous file is not
        // left open.
        Debugger d = getInstance();
        if (d != null) {
            d.closeStream();
        }
        out = new Debugger(
                folder, observer, maxDebugFiles, maxFileSize);
        setFilter(255);
    }

    /**
     * Queued entries are not flushed here, and getInstance returns null afterwards.
     */
    public static void destroy() {
        if (null != out) {
            Debugger debugger = ((Debugger) out);
            debugger.closeStream();
        }
        out = null;
    }

    private Observer observer;
    private String directory;
    private long maxFileSize;
    private int fileIndex = 0;
    private int maxDebugFiles;
    private PrintStream stream = null;
    private File currentFile = null;
    private long fileOpenTime = 0;

    private Debugger(
            String directory, Observer observer, int maxDebugFiles, long maxFileSize) {

        this.observer = observer;
        this.directory = directory;
        this.maxDebugFiles = maxDebugFiles;
        this.maxFileSize = maxFileSize;

        // Without a directory the constructor returns here and opens no file.
        if (directory == null) {
            w("", "Fail directory null");
            return;
        }
        File dirFile = new File(directory);
        // mkdirs also creates missing parent folders. If the folder still does not exist, the
        // observer only gets a warning and opening is attempted anyway.
        dirFile.mkdirs();
        if (!dirFile.exists())
            this.observer.w("Fail invalid directory");

        openNewFile(selectFileForAppend());
    }

    public static String getTime() {
        return timeFormat.format(Calendar.getInstance().getTime());
    }

    public static void i(String sourceName, String message) {
        debug2(8, sourceName, " ", message);
    }

    public static void w(String sourceName, String message) {
        debug2(2, sourceName, " ", message);
    }

    public static void w(String sourceName, String message, Exception e) {
        debug4(2, sourceName, " ", message, " ", e);
    }

    public static void e(String sourceName, String message) {
        debug2(1, sourceName, " ", message);
    }

    public static void e(String sourcename, String message, Exception e) {
        debug4(1, sourcename, " ", message, " ", e);
        e.printStackTrace();
    }

    public static void s(String sourceName, String message) {
        debug2(32, sourceName, " ", message);
    }

    /**
     * Takes effect at the next queued entry. Any value of 1 or less flushes on every entry.
     */
    public static void setBufferFlushSize(int bufferFlushSize) {
        Debugger.bufferFlushSize = bufferFlushSize;
    }

    // use this to get the debugger instance, do not abuse it
    public static Debugger getInstance() {
        return (Debugger) out;
    }

    public synchronized void flush() {

        // The next file is opened truncated when there is no stream, the file has been open for
        // more than a day, or its length on disk exceeds maxFileSize. Size is checked only here,
        // so a file can pass the limit by one batch.
        if (stream == null || currentFile == null
                || System.currentTimeMillis() - fileOpenTime > oneDayMillis
                || currentFile.length() > maxFileSize) {
            openNewFile(false);
        }

        if (stream != null) {
            for (int i = 0, l = pendingBuffers.size(); i < l; i++) {
                try {
                    // An entry that fails to append is skipped so the remaining entries still
                    // reach the file.
                    stream.append(pendingBuffers.get(i).toString());
                    stream.append("\n");
                } catch (Exception e) {}
            }
            stream.flush();
        } else {
            // The queue is cleared below even in this case, so these entries are lost rather than
            // kept for a retry.
            observer.e("DEBUGGER: FLUSH FAILURE. CLEARING BUFFERS");
        }
        pendingBuffers.clear();
    }

    public String getDebugDirectory() {
        return directory;
    }

    public File getDebugFile(int index) {
        return new File(getDebugFilePath(index));
    }

    public int getMaxDebugFiles() {
        return maxDebugFiles;
    }

    @Override
    public synchronized StringBuffer allocateStringBuffer() {
        return new StringBuffer(bufferCapacity);
    }

    @Override
    public void exception(int level, StringBuffer sb, Throwable ex) {
        synchronized (this) {
            observer.exception(sb != null ? sb.toString() : null, ex);

            pendingBuffers.add(sb);
            if (ex != null) {
                synchronized (this) {
                    // The stack trace is rendered as text and queued as a separate entry right
                    // after the message.
                    StringWriter writer = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(writer);
                    ex.printStackTrace(printWriter);
                    printWriter.flush();
                    printWriter.close();
                    pendingBuffers.add(writer.getBuffer());
                }
            }
            if (pendingBuffers.size() >= bufferFlushSize) {
                flush();
            }
        }
    }

    @Override
    public synchronized void output(int level, StringBuffer sb) {
        try {
            // If inserting the time prefix throws, the message is still reported and queued
            // without it.
            sb.insert(0, getTime() + ": ");
        } catch (StringIndexOutOfBoundsException e) {
            observer.w("Failed to insert time into message: " + bufferCapacity + ": "
                    + sb.length() + ": " + sb);
        }
        // levels 1, 4 and 16 are all reported as errors
        switch (level) {
            case 1:
            case 4:
            case 16:
                observer.e(sb.toString());
                break;

            case 2:
                observer.w(sb.toString());
                break;

            case 8:
                observer.i(sb.toString());
                break;

            case 32:
                observer.s(sb.toString());
                break;
        }
        // Levels not matched above reach no observer method but are still queued for the file.
        pendingBuffers.add(sb);
        if (pendingBuffers.size() >= bufferFlushSize) {
            flush();
        }
    }

    private synchronized void closeStream() {
        if (stream != null) {

            stream.close();
            stream = null;
        }
    }

    private String getDebugFilePath(int index) {
        return directory + "/" + filePrefix + index;
    }

    /**
     * currentFile is assigned before opening, so after a failure it names the file that could not
     * be opened, and fileIndex is not advanced.
     */
    private synchronized void openNewFile(boolean append) {
        observer.i("openNewFile: " + fileIndex + ", append: " + append + ", 0x"
                + Integer.toHexString(getFilter()).toUpperCase(Locale.getDefault()));
        currentFile = getDebugFile(fileIndex);
        try {
            if (stream != null) {
                stream.close();
            }
            stream = new PrintStream(new FileOutputStream(currentFile, append));
            fileOpenTime = System.currentTimeMillis();
            // fileIndex always points at the next file to open. With 10 files, opening debug-9
            // sets it to 0, so the oldest file is overwritten next.
            fileIndex = (fileIndex + 1) % maxDebugFiles;
        } catch (FileNotFoundException e) {
            observer.e("FAILURE OPENING NEW FILE: " + currentFile);
        }
    }

    /**
     * Picks the file with the newest modification time and returns true to append to it. If that
     * file exceeds maxFileSize, it steps fileIndex forward and returns false instead. Missing
     * files report a time of 0, so with no files on disk index 0 is chosen and appended to.
     * Example: if debug-3 is newest at 1,200,000 bytes under the default limit, fileIndex becomes
     * 4 and debug-4 is opened truncated.
     */
    private boolean selectFileForAppend() {
        int fileToAppend = -1;
        long lastMod = Long.MIN_VALUE;
        long fileSize = 0;
        for (int i = 0; i < maxDebugFiles; ++i) {
            File candidate = getDebugFile(i);
            if (candidate != null) {
                long mod = candidate.lastModified();
                if (mod > lastMod) {
                    lastMod = mod;
                    fileToAppend = i;
                    fileSize = candidate.length();
                }
            }
        }
        if (fileToAppend != -1) {
            fileIndex = fileToAppend;
        }
        boolean needNew = (fileSize > maxFileSize);
        if (needNew) {
            fileIndex = (fileIndex + 1) % maxDebugFiles;
        }
        return !needNew;
    }
}
