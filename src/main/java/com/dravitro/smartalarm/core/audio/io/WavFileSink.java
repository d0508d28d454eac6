package com.dravitro.smartalarm.core.audio.io;

import android.content.Context;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes 16-bit mono PCM WAV files; the RIFF and data sizes are filled in by finish().
 */
public class WavFileSink implements SegmentSink {
	private static final String logTag = WavFileSink.class.getSimpleName();
	private RandomAccessFile file;
	private int dataBytes;
	private final File directory;
	private final String sessionName;

	public WavFileSink(Context context, String subdirectory) throws IOException {
		// Uses external app storage when mounted, else internal. mkdirs returns false for an
		// existing directory, hence the exists check.
		directory = new File(
				Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
						context.getExternalFilesDir(null) : context.getFilesDir(),
				subdirectory);

		if (!directory.mkdirs() && !directory.exists()) {
			throw new IOException("Unable to create " + directory);
		}

		Time now = new Time();
		now.setToNow();
		// The session timestamp becomes the temp file prefix, and createTempFile adds a unique
		// part per segment.
		sessionName = now.format2445();
	}

	/**
	 * Starts a new segment. Call order is createFile, write any number of times, then finish.
	 */
	public File createFile() throws IOException {
		dataBytes = 0;
		File result = File.createTempFile(sessionName, ".wav", directory);
		file = new RandomAccessFile(result, "rw");
		file.setLength(0L);//truncate in case the file already has content
		writeHeader();
		return result;
	}

	public void finish() throws IOException {
		// RandomAccessFile writes big-endian, so sizes are byte-reversed into WAV's little-endian.
		// The RIFF size at offset 4 is file length minus 8: 4096 data bytes give 4132. The data
		// size sits at offset 40.
		try {
			file.seek(4);
			file.writeInt(Integer.reverseBytes(36 + dataBytes));
			file.seek(40);
			file.writeInt(Integer.reverseBytes(dataBytes));
		}
		finally {
			file.close();
			file = null;
		}
	}

	public final void write(byte[] bytes) throws IOException {
		file.write(bytes);
		dataBytes += bytes.length;
	}

	/**
	 * Closes an unfinished segment so its header still gets its sizes.
	 */
	public void release() {
		if (file != null) {
			try {
				finish();
			}
			catch (IOException ex) {
				Log.e(logTag, ex.getMessage(), ex);
			}
			finally {
				file = null;
			}
		}
	}

	/**
	 * Writes a 44-byte header: 12 bytes RIFF, 24 fmt and 8 data, so samples start at offset 44.
	 */
	private void writeHeader() throws IOException {
		// RIFF CHUNK 12 bytes
		/*write bytes, use short as 2-byte unsigned, use int as 4-byte unsigned*/
		file.writeBytes("RIFF");
		file.writeInt(0);//placeholder: wav package size
		file.writeBytes("WAVE");

		// fmt sub-chunk: 24 bytes
		file.writeBytes("fmt ");
		file.writeInt(Integer.reverseBytes(16));//format sub-chunk size, 16 for PCM
		file.writeShort(Short.reverseBytes((short) 1));//pcm=1,anything else=compressed
		file.writeShort(Short.reverseBytes((short) 1));//mono=1, stereo=2
		file.writeInt(Integer.reverseBytes(44100));//sample rate
		// 88200 bytes per second for 16-bit mono at 44100 Hz.
		file.writeInt(Integer.reverseBytes(16 * 44100 / 8));//byte rate
		file.writeShort(Short.reverseBytes((short) (16 / 8)));//block align
		file.writeShort(Short.reverseBytes((short) 16));//bits per sample

		// data sub-chunk: 8 bytes so far
		file.writeBytes("data");
		file.writeInt(0);//placeholder:sub-chunk2size
	}
}
