/*
 * Records each talk burst of a call to its own file under a storage directory, and keeps that
 * directory within a size budget by deleting its oldest files. A caller gets a call UUID from
 * beginCall, then calls startNewVoiceBurst, recordBlob for each voice blob and stopVoiceBurst for
 * each burst, and finally endCall. Open files are kept per call UUID in a shared map. The
 * callActive flag is shared by all calls, and every per-call method does nothing while it is
 * false.
 */
package com.milalia.eptt.jcommon.recording;

import app.core.api.AppLog;
import app.core.api.VoiceBackend;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

public class VoiceBurstRecorder {
	
	/**
	 *  Storage allowed for 24 hours of recordings (100 MB).
	 *  The maximum storage size scales with the configured storage hours.
	 */
	private static final long STORAGE_BYTES_PER_DAY = 100L * 1024 * 1024;

	/**
	 * Recording stops being allowed, and trimming starts, when usable space falls below 1 MB.
	 */
	private static final long STORAGE_MIN_AVAILABLE_MB = 1;
	private static final long STORAGE_MIN_AVAILABLE_BYTES = 1024*1024*STORAGE_MIN_AVAILABLE_MB;
	
	/**
	 * One burst file still being written; size sums the stamp of each blob and later goes into the
	 * final file name.
	 */
	public final class VoiceBurst {
		public String fileName;
		public BufferedOutputStream stream;
		public int size = 0;
	}	
	
	private int storageHours;
	private File storageDir;
	/**
	 * Set by beginCall and cleared by any open or write failure, so one failure stops recording
	 * for every call until the next beginCall.
	 */
	private boolean callActive; 
	
	/**
	 * Holds at most one open burst per call, keyed by the UUID string.
	 */
	private HashMap<String, VoiceBurst> openBursts = new HashMap<String, VoiceBurst>(8);
	
	public VoiceBurstRecorder(File storageDir) {
		super();
		this.storageDir = storageDir;
		if (!storageDir.isDirectory()) {
			storageDir.mkdir();
		}
	}
	
	/**
	 * Trims at once so a smaller budget applies right away.
	 */
	public void setStorageHours(int hours) {
		this.storageHours = hours;
		checkStorage(true);
	}
	
	public synchronized void startNewVoiceBurst(UUID callId, long talkTime, int priorityId, int txType) {
		if (callId == null) {
			return;
		}
		if (!callActive) {
			return;
		}
		
		final String uuid = callId.toString();
		// For example, talkTime 1500, priorityId 3 and txType 0 give the name "<uuid>-1500-3-0".
		final String fileName = String.format("%s-%d-%d-%d", uuid, talkTime, priorityId, txType);
		AppLog.debug1(8, "RVRE: startNewVoiceBurst f=", fileName);
		
		// close old burst if still open
		VoiceBurst burst = openBursts.get(uuid);
		// The earlier burst is closed without renaming, so its file keeps the base name with no
		// size or .opus suffix.
		if (burst != null) {
			AppLog.debug1(2, "RVRE: startNewVoiceBurst: close existing: uuid=", uuid);
			try {
				burst.stream.close();
			} catch (Exception e) {
			}
			openBursts.remove(uuid);
		}

		try {
			burst = new VoiceBurst();
			burst.fileName = fileName;
			burst.stream = new BufferedOutputStream(new FileOutputStream(new File(storageDir, fileName)));
			openBursts.put(callId.toString(), burst);
		} catch (Exception e) {
			callActive = false;
			AppLog.debug1(2, "RVRE: startNewVoiceBurst: Fail ", e);
			AppLog.exception(e);
		}
	}

	public UUID beginCall() {
		// The non-trimming check returns true only while storage is within budget and free space
		// is at least 1 MB; otherwise this returns null and the per-call methods ignore the call.
		callActive = checkStorage(false);

		UUID callId = null;
		if( callActive ) {
			callId = UUID.randomUUID();	
		}
		AppLog.debug3(8, "RVRE: new call uuid=", callId, ", s=", callActive);
		return callId;
	}
	
	/**
	 * Closes any open burst without renaming it, unlike stopVoiceBurst.
	 */
	public synchronized void endCall(UUID callId) {
		if (callId == null) {
			return;
		}
		if (!callActive) {
			return;
		}
		final String uuid = callId.toString();
		final VoiceBurst burst = openBursts.get(uuid);
		if (burst != null) {
			AppLog.debug1(2, "RVRE: endCall: close file uuid=", uuid);
			openBursts.remove(uuid);
			try {
				burst.stream.close();
			} catch (Exception e) {
			}
		}
	}
	
	public synchronized void stopVoiceBurst(UUID callId) {
		if (callId == null) {
			return;
		}
		if (!callActive) {
			return;
		}
		
		final String uuid = callId.toString();
		final VoiceBurst burst = openBursts.get(uuid);
		String finalname;
		if (burst != null) {
			// A burst whose blob stamps add up to 4200 is renamed from "<base>" to
			// "<base>-4200.opus".
			finalname = String.format("%s-%d.opus", burst.fileName, burst.size);
			openBursts.remove(uuid);
			
			try {
				burst.stream.close();
				final File previous = new File(storageDir, burst.fileName);
				previous.renameTo(new File(storageDir, finalname));
				
				AppLog.debug1(8, "RVRE: stopVoiceBurst: f=", finalname);
			} catch (Exception e) {
				callActive = false;
				AppLog.debug1(1, "RVRE: stopVoiceBurst: Fail write uuid: ", uuid);
				e.printStackTrace();
			}
		} else {
			AppLog.debug1(2, "RVRE: stopVoiceBurst: Skip no file uuid: ", uuid);
		}
	}

	public synchronized void recordBlob(UUID callId, int margin, VoiceBackend.PcmSource pcmBlob) {
		if (callId == null) {
			return;
		}
		if (!callActive) {
			return;
		}
		final String uuid = callId.toString();
		final VoiceBurst burst = openBursts.get(uuid);
		if (burst != null) {
			// Counts pcmBlob.stamp, which may differ from the bytes actually written below.
			burst.size += pcmBlob.stamp;
			try {
				// Each record is three header bytes (margin, length, pad) and then length plus pad
				// data bytes; write(int) keeps only the low 8 bits of each header value.
				burst.stream.write(margin);
				
				burst.stream.write(pcmBlob.length);
				burst.stream.write(pcmBlob.pad);
				
				burst.stream.write(pcmBlob.data, 0, pcmBlob.length + pcmBlob.pad);
			} catch (Exception e) {
				callActive = false;
				AppLog.debug1(1, "RVRE: recordVoiceBlob: Fail write blob uuid: ", uuid);
				e.printStackTrace();
			}
		} else {
			AppLog.debug1(2, "RVRE: recordVoiceBlob: Skip no file uuid: ", uuid);
		}
		
	}
	
	public boolean checkStorage(boolean doTrimIfneeded) {
		// The budget scales from 100 MB per 24 hours: 12 hours gives 12 * 104857600 / 24 =
		// 52428800 bytes, and 0 hours gives 0, so any stored byte exceeds it.
		final long maxBytes = (long)(storageHours * STORAGE_BYTES_PER_DAY / 24.0); 
		
		long used = sizeOfDirectory(storageDir);
		long avail = storageDir.getUsableSpace();

		AppLog.debug7(2, "RVRE: checkStorage: max=", maxBytes, ", used=", used, ", avail=", avail, ", h=", storageHours);

		boolean canCheck = used > maxBytes || avail < STORAGE_MIN_AVAILABLE_BYTES;
		
		// Without trimming the result is true when storage is fine; with trimming it is false when
		// no trim was needed, and otherwise whether trimming reached its goal.
		if (!doTrimIfneeded) {
			canCheck = !canCheck;
		} else {
			if (doTrimIfneeded && canCheck) {
				canCheck = trimStorage(used, avail, maxBytes);
			}
		}
		
		return canCheck;   
	}
	
	/**
	 * Method to calculate directory size recursively
	 */
	private long sizeOfDirectory(File dir) {
	    if (dir == null) {
	    	return 0;
	    }
		
		if (dir.isDirectory()) {
	        long size = 0;
	        for (File file : dir.listFiles()) {
	            if (file.isFile()) {
					size += file.length();
	            } else {
					size += sizeOfDirectory(file);
				}
	        }
	        return size;
	    } else if (dir.isFile()) {
	        return dir.length();
	    } else {
	        return 0;
	    }
	}	
	
	private synchronized boolean trimStorage(long used, long avail, long maxBytes) {
		
		long goal = 0;		
		if (used > maxBytes || avail < STORAGE_MIN_AVAILABLE_BYTES) {
			// The goal is the larger shortfall: with used 60 MB, max 50 MB and 0.5 MB free, byMax
			// is 10 MB, byAvailable is 0.5 MB, and the goal is 10 MB.
			long byAvailable = avail < STORAGE_MIN_AVAILABLE_BYTES ? STORAGE_MIN_AVAILABLE_BYTES - avail : 0;
			long byMax = used > maxBytes ? used - maxBytes : 0;
			
			goal = byMax > byAvailable ? byMax : byAvailable;
		}
		
		AppLog.debug7(8, "RVRE: trimStorage: max=", maxBytes, ", used=", used, ", avail=", avail, ", goal=", goal);
		long cleared = 0;
		if (goal <= 0 || this.storageDir == null || !this.storageDir.isDirectory()) {
			return goal <= 0;
		}
	
		File[] storageFiles = this.storageDir.listFiles();
		if (storageFiles == null) {
			return false;
		}
		
		// Sorting by last-modified time, ascending, makes the loop delete the oldest files first.
		Arrays.sort(storageFiles, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return (f1 == null) ? -1 : (f2 == null) ? 1 : Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
			}
		});
		
		for (File f : storageFiles) {
			if (f.isFile()) {
				final long size = f.length();
				// A file's size counts toward the goal even when its delete fails, and
				// subdirectories are neither deleted nor searched.
				cleared += size;
				AppLog.debug3(8, "RVRE: trimStorage: delete file: ", f.getName(), ", size=", size);
				if (!f.delete()) {
					AppLog.debug3(2, "RVRE: trimStorage: Fail delete file: ", f.getName(), ", size=", size);
				}
				
			} else {
				AppLog.debug1(2, "RVRE: trimStorage: skip dir: ", f.getName());
			}
			if (cleared >= goal) {
				return true;
			}
		}
		
		return cleared >= goal;
	}

}
