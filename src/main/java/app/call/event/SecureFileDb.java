package app.call.event;

import android.content.Context;

import com.milalia.eptt.jcommon.Debugger;

import app.core.api.AppLog;
import app.core.api.Database;
import app.ptt.util.LogUtil;

import app.list.cache.ListCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import keystore.KeyStoreHelper;

public final class SecureFileDb implements Database {

    //------------------------------------------------------------------
    //
    // Stores data records in files of the app's private storage,
    // encrypted with the "dbkey" key.
    //
    // Reads and writes run as tasks that report their result to the listener.
    //
    //------------------------------------------------------------------

    public final Context context;

    public Database.Observer listener = null;
    public ReadTask reader = null;
    public WriteTask writer = null;

    public SecureFileDb(Context context) {
        String tag = "RDB";
        this.context = context;
        // With no "dbkey" in the key store, existing data files can't be decrypted, so they are
        // all deleted.
        if (!KeyStoreHelper.hasKey("dbkey")) {
            Debugger.i(tag, "DB: no key, reset db");
            KeyStoreHelper.removeKey("dbkey");
            clearAll();
        }
    }


    /*
     * Clear all user database files and data.
     */
    public void clearAll(){
        // Delete files with known names
        for(int i = 0; i < 511; i++){
            String filename = i + ".txt";
            try {
                context.deleteFile(filename);
            } catch (Exception ignored) {
            }
        }
        try {
            context.deleteFile("contacts.txt");
        } catch (Exception ignored) {
        }
        // Delete groups
        try {
            context.deleteFile("groups.txt");
        } catch (Exception ignored) {
        }
        //also delete all member lists starting with members
        deleteFilesWithPrefix("members-");
    }

    /**
     * Deletes all files beginning with prefix.
     *
     * @param prefix
     */
    public void deleteFilesWithPrefix(String prefix) {

        // listFiles returns null when the directory can't be read, which is why the result is
        // checked before use.
        File[] contactFiles = context.getFilesDir().listFiles(new PrefixFilter(prefix));
        if (contactFiles != null) {
            for (File file : contactFiles) {
                file.delete();
            }
        }
    }

    /**
     * Task that reads an encrypted file and passes the decrypted bytes
     * to the listener. A missing file or key is reported as error 2.
     */
    public final class ReadTask implements Runnable {

        public final SecureFileDb owner;
        public final String fileName;

        public ReadTask(SecureFileDb owner, final String fileName) {
            this.owner = owner;
            this.fileName = fileName;
        }

        public void run() {
            FileInputStream filReadByte = null;
            byte[] plain_bytes = null;
            String message = null;

            // Try to open the file.
            try {
                filReadByte = context.openFileInput(fileName);
            } catch (Exception openException) {
                String tag = "RDB";
                String msg = LogUtil.buildMessage("DB: Fail Reader.run: Connector.open: ")
                        .append(openException.toString()).toString();
                Debugger.w(tag, msg);
                filReadByte = null;
            }

            // Both a missing file and a missing key are reported as code 2. reader is cleared
            // before the callback so that a new read can start.
            if(filReadByte == null || !KeyStoreHelper.hasKey("dbkey")) {
                owner.reader = null;
                ((ListCache.DbObserver) owner.listener).onDbError(2, "no file or key");
                return;
            }

            // Got here get the data.
            try {
                // Read the stored encrypted bytes from the data file.
                ByteArrayOutputStream baos_rd = new ByteArrayOutputStream();
                // Reads one byte per call until read() returns -1.
                int bnext = filReadByte.read();
                while (bnext >= 0) {
                    baos_rd.write(bnext);
                    bnext = filReadByte.read();
                }
                byte[] stored_bytes = baos_rd.toByteArray();

                // Call the unwrap function that decrypts data.
                String msg2 = "DB: loadfile decrypt data";
                Debugger.i("RDB", msg2);
                plain_bytes = KeyStoreHelper.decryptAesBytes(stored_bytes, "dbkey");

            } catch (Exception readerException) {
                String msg = "DB: Fail Reader.run: file.read: " + readerException.toString();
                Debugger.w("RDB", msg);
                AppLog.exception((readerException));
                message = readerException.toString();
                plain_bytes = null;
            } finally {
              // Runs on every path past the null check, so filReadByte is never null here.
              try {
                  filReadByte.close();
              } catch (Exception ignored){
              }
              filReadByte = null;
            }

            owner.reader = null;
            // A null result covers both a decrypt failure, with message set, and a null return
            // from decryptAesBytes, with message still null.
            if (plain_bytes == null)
            {((ListCache.DbObserver) owner.listener).onDbError(0, message);}
            else
            {
                ListCache cache = ((ListCache.DbObserver) owner.listener).cache;
                // Success is delivered as an event on the cache's dispatcher, not as a direct
                // call.
                cache.dispatcher.enqueue(cache.new DataReadEvent(plain_bytes));
            }
        }
    }

    /**
     * Task that encrypts data and writes it to a file, then reports
     * the result to the listener.
     */
    public final class WriteTask implements Runnable {

        public final SecureFileDb owner;

        public final String fileName;
        public final byte[] data;

        public WriteTask(final SecureFileDb owner, final String fileName, final byte[] data) {
            this.owner = owner;
            this.fileName = fileName;
            this.data = data;
        }

        public void run() {
            FileOutputStream filWrittenByte = null;

            // Try to open the file.
            try {
                // Mode 0 is MODE_PRIVATE, so any existing file is truncated. If encryption then
                // fails, the old contents are lost.
                filWrittenByte = context.openFileOutput(fileName, 0);
            } catch (Exception openException) {
                String tag = "RDB";
                String msg = LogUtil.buildMessage("DB: Writer.run: open: ").append(fileName).append(": ")
                        .append(openException.toString()).toString();
                Debugger.w(tag, msg);
                AppLog.exception((openException));
                filWrittenByte = null;
            }

            if (filWrittenByte == null) {
                // An open failure is reported as code 0, with the same text as a read failure
                // caused by a missing file or key.
                owner.writer = null;
                ((ListCache.DbObserver) owner.listener).onDbError(0, "no file or key");
                return;
            }

            // Try to write the opened file with the encrypted data.
            try {
                // Encryption happens after the file is opened and truncated. An encryption error
                // is reported as code 1.
                byte[] encrypted_data = KeyStoreHelper.encryptAesBytes(data, "dbkey");
                filWrittenByte.write(encrypted_data);

            } catch (Exception writerException) {
                String tag = "RDB";
                String msg = "DB: Writer.run: write: " + fileName + ": " + writerException.toString();
                Debugger.w(tag, msg);
                AppLog.exception((writerException));
                owner.writer = null;
                ((ListCache.DbObserver) owner.listener).onDbError(1, writerException.toString());
                return;
            } finally {
                try {
                    filWrittenByte.close();
                } catch (Exception exception) {
                }
            }

            // We finished writing. Tell the listener the write has completed.
            owner.writer = null;
            ListCache cache = ((ListCache.DbObserver) owner.listener).cache;
            cache.dispatcher.enqueue(cache.new WriteDoneEvent());
        }
    }
}
