/*
 * Streams MPEG audio over HTTPS on a background thread and turns it into mono 22050 Hz float
 * blocks. The decoder thread scans bytes for MPEG-1 Layer III frame headers and feeds each whole
 * frame to a MediaCodec decoder. It downmixes and decimates the output PCM and queues the blocks.
 * `start` replaces any running decoder. `take`, `queued` and `error` read whichever decoder is
 * current, and `stop` marks it closed and wakes it so the thread exits and releases the codec and
 * connection.
 */
package de.lanlero.puls;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/** Webradio as PCM 22050 Hz mono. */
public final class PulsRadio {
	private static final class Decoder implements Runnable {
		final ArrayDeque<float[]> queue = new ArrayDeque<>();
		/**
		 * Total samples held in `queue`; it is volatile so `queued` can read it without taking the
		 * lock.
		 */
		volatile int available;
		volatile boolean closed;
		volatile String error = "";
		HttpURLConnection connection;
		InputStream input;

		synchronized float[] take() {
			float[] block = queue.poll();
			// An empty array means no block is ready yet.
			if (block == null) return new float[0];
			available -= block.length;
			// Wakes an `offer` that is waiting for room.
			notifyAll();
			return block;
		}

		synchronized void offer(float[] block) throws InterruptedException {
			while (!closed && available > 22050 * 12) wait(100);
			// After `stop`, late blocks are dropped instead of queued.
			if (closed) return;
			queue.add(block);
			available += block.length;
		}

		@Override
		public void run() {
			MediaCodec codec = null;
			try {
				connection = (HttpURLConnection) new URL("https://radio.sampleapp.example/api/audio").openConnection();
				connection.setConnectTimeout(8000);
				connection.setReadTimeout(8000);
				// Redirects are not followed, so a 3xx response fails the 200 check below.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestProperty("User-Agent", "SAMPLEAPP-FLOW/0.36.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Radio HTTP " + connection.getResponseCode());
				input = new BufferedInputStream(connection.getInputStream(), 16384);
				codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_MPEG);
				// The decoder starts at 44100 Hz stereo; the real rate and channel count come from
				// the format-change event below.
				codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2), null, null, 0);
				codec.start();
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				byte[] frame = new byte[2048];
				int head = 0;
				int read = 0;
				int sampleRate = 44100;
				int channels = 2;
				long pts = 0;
				double cursor = 0.0;
				int[] rates = {44100, 48000, 32000, 0};
				int[] bitrates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
				while (!closed) {
					int value = input.read();
					if (value < 0) throw new EOFException("Radio stream ended");
					// `head` holds the last four bytes read and `read` counts bytes since the last
					// frame, so a header can match only once four fresh bytes exist.
					head = (head << 8) | value;
					// Frame sync for MPEG-1 Layer III headers
					if (++read < 4 || (head & 0xFFFE0000) != 0xFFFA0000) continue;
					int rateIndex = (head >>> 10) & 3;
					int bitrate = bitrates[(head >>> 12) & 15];
					int rate = rates[rateIndex];
					if (bitrate == 0 || rate == 0) continue;
					// Example: 128 kbps at 44100 Hz gives 128*144000/44100 = 417, plus 1 if the
					// padding bit is set.
					int size = bitrate * 144000 / rate + ((head >>> 9) & 1);
					// A rejected header does not reset `head`, so the scan goes on one byte at a
					// time.
					if (size < 24 || size > frame.length) continue;
					frame[0] = (byte) (head >>> 24);
					frame[1] = (byte) (head >>> 16);
					frame[2] = (byte) (head >>> 8);
					frame[3] = (byte) head;
					int pos = 4;
					while (pos < size) {
						int count = input.read(frame, pos, size - pos);
						if (count < 0) throw new EOFException();
						pos += count;
					}
					// If no input buffer frees within 20 ms the frame is dropped and `pts` is not
					// advanced.
					int inputIndex = codec.dequeueInputBuffer(20000);
					if (inputIndex >= 0) {
						ByteBuffer buffer = codec.getInputBuffer(inputIndex);
						buffer.clear();
						buffer.put(frame, 0, size);
						codec.queueInputBuffer(inputIndex, 0, size, pts, 0);
						// Each frame holds 1152 samples, so at 44100 Hz `pts` steps about 26122
						// microseconds.
						pts += 1152000000L / rate;
					}
					for (;;) {
						// A zero timeout drains every ready output buffer, then leaves for the
						// next frame.
						int output = codec.dequeueOutputBuffer(info, 0);
						if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							MediaFormat format = codec.getOutputFormat();
							sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
							channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
							continue;
						}
						if (output < 0) break;
						// The duplicate lets position and limit change without touching the
						// codec's own buffer.
						ByteBuffer pcm = codec.getOutputBuffer(output).duplicate().order(ByteOrder.LITTLE_ENDIAN);
						pcm.position(info.offset);
						pcm.limit(info.offset + info.size);
						// Example: 4608 bytes of stereo at 44100 Hz is 1152 frames, giving 576
						// output samples plus 4 slots for cursor rounding.
						float[] block = new float[(info.size / 2 / channels) * 22050 / sampleRate + 4];
						int used = 0;
						while (pcm.remaining() >= channels * 2) {
							float sum = 0;
							for (int channel = 0; channel < channels; ++channel) sum += pcm.getShort() / 32768f;
							// At 44100 Hz each input frame adds 0.5, so every second averaged
							// frame is kept.
							cursor += 22050.0 / sampleRate;
							if (cursor >= 1) {
								block[used++] = sum / channels;
								--cursor;
							}
						}
						codec.releaseOutputBuffer(output, false);
						if (used > 0) {
							float[] slice = new float[used];
							System.arraycopy(block, 0, slice, 0, used);
							offer(slice);
						}
					}
					// Clearing both makes the next header need four new bytes.
					head = read = 0;
				}
			} catch (Exception exception) {
				// Errors after `stop` are not reported, so a deliberate stop never shows as a
				// failure.
				if (!closed) error = exception.getClass().getSimpleName() + ": live stream unavailable";
			} finally {
				if (codec != null) {
					try { codec.stop(); } catch (Exception ignored) {}
					codec.release();
				}
				try { if (input != null) input.close(); } catch (Exception ignored) {}
				if (connection != null) connection.disconnect();
			}
		}
	}

	/**
	 * `stop` clears this before waking the old decoder, so readers see "Radio stopped" at once
	 * even while the old thread is still shutting down.
	 */
	private static volatile Decoder current;

	public static synchronized void start() {
		stop();
		current = new Decoder();
		new Thread(current, "SAMPLEAPP-radio-decoder").start();
	}

	public static synchronized void stop() {
		Decoder decoder = current;
		current = null;
		if (decoder != null) {
			decoder.closed = true;
			// A thread blocked in a stream read notices `closed` only after that read returns or
			// hits the 8 s timeout.
			synchronized (decoder) { decoder.notifyAll(); }
		}
	}

	public static float[] take() {
		Decoder decoder = current;
		return decoder == null ? new float[0] : decoder.take();
	}

	public static String error() {
		Decoder decoder = current;
		return decoder == null ? "Radio stopped" : decoder.error;
	}

	public static int queued() {
		Decoder decoder = current;
		return decoder == null ? 0 : decoder.available;
	}
}
