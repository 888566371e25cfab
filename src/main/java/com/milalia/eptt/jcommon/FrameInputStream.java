/*
 * Reads a file of length-prefixed voice records into PcmSource blobs and hands them out one at a
 * time, tracking a position. getNextBlob refills a queue of parsed blobs from the file in chunks
 * and moves each returned blob into a bounded history. Each returned blob advances position by its
 * stamp, as measured by the BlobHandler. skipReverse rewinds by moving history blobs back onto the
 * queue; when the target is older than the history, it reopens the file through reset and replays
 * forward with skipForward. All public methods are synchronized on the instance, so the queues,
 * counters and stream share one lock.
 */
package com.milalia.eptt.jcommon;

import app.core.api.AppLog;
import app.core.api.VoiceBackend.PcmSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class FrameInputStream
{
    /**
     * Supplied by the caller: newBlob creates an empty blob, fillBlob receives each record's
     * stream id after the bytes are copied in, and measureBlob returns the stamp used in all
     * position arithmetic.
     */
    public interface BlobHandler
    {
        int measureBlob( PcmSource blob );
        PcmSource newBlob();
        boolean fillBlob( int streamId, PcmSource blob );
    }

    private File                        file;
    private BlobHandler                 callback;
    private BufferedInputStream         stream;
    private int                         position       = 0;
    /**
     * historyBytes, pendingBytes and position are sums of blob stamp (frame count) values, not file bytes.
     */
    private int                         historyBytes   = 0;
    private int                         pendingBytes   = 0;
    /**
     * Full record size of the last parsed blob (3 header bytes plus data and pad). A refill reads
     * up to 100 times this, so the first read takes up to 17900 bytes.
     */
    private int                         blobSizeEstimate = 179;
    /**
     * Parsed blobs not yet returned; pendingBytes is the sum of their stamps.
     */
    private ArrayList<PcmSource>        queuedBlobs;
    /**
     * Blobs already returned, oldest first, kept so skipReverse can step back without rereading
     * the file.
     */
    private ArrayList<PcmSource>        historyBlobs;
    /**
     * Bytes of a record cut off at the end of the last chunk, placed in front of the next read.
     */
    private byte[]                      leftover       = null;


    // --------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------

    public FrameInputStream(File file, BlobHandler callback)
    {
        AppLog.debug0( 8, "FIS: start" );
        this.file = file;
        this.callback = callback;
        queuedBlobs = new ArrayList<PcmSource>();
        historyBlobs = new ArrayList<PcmSource>();
        // If the file cannot be opened, the error is only logged and stream stays null, so
        // isDataAvailable reports false and getNextBlob returns nothing.
        try
        {
            AppLog.debug0( 32, "FIS: start: file=" + file.getName() + ", len="  + file.length() );
            stream = new BufferedInputStream( new FileInputStream( file ) );
        }
        catch( Exception e ) { AppLog.debug0( 1, "FIS: Fail FileInputStream: " + e ); }
    }

    public synchronized boolean isDataAvailable()
    {
        if ( queuedBlobs.size() > 0 )
            return true;
        // Starts at -1 so that an exception from available() also yields false.
        int avail = -1;
        try
        {
            if ( stream != null )
                avail = stream.available();
            else
                avail = 0;
        }
        catch( Exception e ) { AppLog.debug0( 8, "FIS: Fail available: " + e ); }
        return ( avail > 0 );
    }

    public synchronized boolean skipReverse( int decPosition ) throws Exception
    {
        boolean bOk = true;
        int newPos = position - decPosition;
        AppLog.debug0( 8, "FIS: skipReverse by " + decPosition );
        // A target before the start reopens the file and stays at position 0 instead of failing.
        if ( newPos < 0 )
        {
            bOk = reset();
            if ( !bOk )
                AppLog.debug0( 2, "FIS: skipReverse Fail reset by " + decPosition );
        }
        else if ( newPos < position - historyBytes )
        {
            // The target is older than the oldest history blob, so reopen and replay from the
            // start up to newPos.
            bOk = reset();
            if ( bOk )
                bOk = skipForward( newPos );
            else
                AppLog.debug0( 2, "FIS: skipReverse Fail skipForward reset by " + decPosition );
        }
        else
        {
            // satisfy request by unwinding items in historyBlobs.
            // these are put back on the front of queuedBlobs.
            int index = historyBlobs.size() - 1;
            // Whole blobs are unwound, so the result can land before newPos. With stamps of 100
            // and position 500, a rewind of 150 moves two blobs and ends at 300.
            while( position > newPos && index >= 0 )
            {
                PcmSource blob = historyBlobs.get( index );
                int blobSize = blob.stamp;
                historyBlobs.remove( index );
                queuedBlobs.add( 0, blob );
                --index;
                pendingBytes += blobSize;
                historyBytes -= blobSize;
                position -= blobSize;
            }
        }
        return bOk;
    }

    public synchronized PcmSource getNextBlob() throws Exception
    {
        AppLog.debug0( 8, "FIS:  getNextBlob frameCount=" + position );

        AppLog.debug0( 8, "FIS: fill, eps=" + blobSizeEstimate + ", ffc=" + pendingBytes + ", fis=" + stream );

        // Refill only while fewer than 950 stamp units are queued; otherwise the call is served
        // from the queue alone.
        if ( pendingBytes < 950 && stream != null )
        {
            int maxChunkSize = blobSizeEstimate * 100;
            byte[] data = new byte[ maxChunkSize ];
            int currentSize = 0;

            if ( leftover != null )  // left over
            {
                System.arraycopy( leftover, 0, data, 0, leftover.length );
                currentSize = leftover.length;  // set position to the file data
                leftover = null;
            }

            int len = stream.read( data, currentSize, (maxChunkSize - currentSize) );
            // A read returning 0 or -1 counts as end of file.
            boolean eof = (len <= 0);
            if ( len > 0 )
                len += currentSize;  // count the leftover bytes as read data

            int i = 0;
            boolean done = false;

            // each blob: streamId, dataSize, padSize, then dataSize + padSize bytes
            while ( i + 3 <= len && !done )
            {
                int streamId = data[i] & 0xff;
                int dataSize = data[i + 1] & 0xff;
                int padSize = data[i + 2] & 0xff;
                int totalSize = dataSize + padSize;

                // Both sizes are single bytes, so a body could reach 510 bytes; bodies over 255
                // throw, and the exception propagates to the caller.
                if ( totalSize > 255 )
                    throw new Exception( "FrameInputStream.fill: failed len=" + dataSize + ", padLen=" + padSize );

                // An incomplete record stops parsing; its bytes from i onward are kept as leftover
                // below.
                if ( i + 3 + dataSize + padSize > len )
                    done = true;  // do not have complete packet
                else  // got complete blob
                {
                    if ( dataSize == 0 )
                    {
                        // zero-length blobs are dropped
                        AppLog.debug0( 2, "FIS: got a 0 length blob. Drop it" );
                        // Skip the header and the pad bytes; with dataSize 0 there is nothing else
                        // to skip.
                        i += (3 + padSize);
                    }
                    else // got a good blob
                    {
                        PcmSource blob =  callback.newBlob();
                        blob.length = dataSize;
                        blob.pad = padSize;
                        blob.data = new byte[ totalSize ];
                        System.arraycopy( data, i+3, blob.data, 0, totalSize );

                        i += (3 + dataSize + padSize);

                        // fillBlob runs before measureBlob, so the stamp is measured after
                        // fillBlob has handled the blob.
                        callback.fillBlob( streamId, blob );

                        blob.stamp = callback.measureBlob( blob );

                        queuedBlobs.add( blob );
                        pendingBytes += blob.stamp;
                        blobSizeEstimate = blob.length + 3 + blob.pad;
                    }
                }
            }

            if ( i < len )  // saw EOF but have data left over, or don't have complete packet
            {
                // save the leftover data if File Stream has more data
                if ( !eof )
                {
                    int leftoverLen = len - i;
                    AppLog.debug0( 8, "FIS: did not get whole packet. save for later, len=" + leftoverLen );
                    leftover = new byte[ leftoverLen ];
                    System.arraycopy( data, i, leftover, 0, leftoverLen );
                }
                else
                    AppLog.debug3( 2, "FIS: Yikes hit EOF and have data left over! ", i, " < ", len );
            }
        }

        PcmSource returnData = null;

        if ( queuedBlobs.size() >  0 )
        {
            returnData = queuedBlobs.get( 0 );
            int blobSize = returnData.stamp;
            queuedBlobs.remove( 0 );
            historyBlobs.add( returnData );
            pendingBytes -= blobSize;
            historyBytes += blobSize;
            position += blobSize;

            // trim the history down to about 1000
            while ( historyBytes > 1000 && historyBlobs.size() > 0 )
            {
                // Oldest blobs are dropped until the stamp sum is at most 1000. With stamps of
                // 300, a fourth blob (1200) drops one blob, leaving 900.
                PcmSource blob = historyBlobs.get( 0 );
                historyBlobs.remove( 0 );
                int blobSize2 = blob.stamp;
                historyBytes -= blobSize2;
            }
        }

        return returnData;
    }

    public synchronized int getPosition()
    {
        AppLog.debug0( 8, "FIS: getPosition: " + position );
        return position;
    }

    public synchronized boolean reset()
    {
        boolean bOk = true;
        AppLog.debug0( 8, "FIS: reset" );
        // close clears both queues and zeroes position and counters, so after reset reading starts
        // again at the first record.
        close();
        try
        {
            AppLog.debug0( 32, "FIS: reset: file=" + file.getName() + ", len="  + file.length() );
            stream = new BufferedInputStream( new FileInputStream( file ) );
        }
        catch( Exception e )
        {
            // On failure stream stays null after close, so later refills read nothing.
            bOk = false;
            AppLog.debug0( 1, "FIS: reset Fail new: " + e );
        }
        return bOk;
    }

    public synchronized boolean skipForward( int incPosition ) throws Exception
    {
        AppLog.debug0( 8, "FIS: skipForward by " + incPosition );
        int newPos = position + incPosition;
        PcmSource blob = null;

        // Always reads at least one blob, even for an increment of 0. It stops at the first blob
        // reaching newPos, which may overshoot it.
        do
        {
            blob = getNextBlob();
        }
        while( position < newPos && blob != null );

        // False means getNextBlob ran out of blobs before the target was reached.
        return ( blob != null );
    }

    public synchronized void close()
    {
        AppLog.debug0( 8, "FIS: close" );
        historyBlobs.clear();
        queuedBlobs.clear();
        position = 0;
        historyBytes = 0;
        pendingBytes = 0;
        leftover = null;
        // stream can be null after a failed open; the resulting exception is logged, and stream is
        // set to null either way.
        try { stream.close(); }
        catch( Exception e ) { AppLog.debug0( 1, "FIS: close Fail: " + e ); }
        finally { stream = null; }
    }
}
