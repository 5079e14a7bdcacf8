/*
 * Stand-in for the device's MP3 decoder (MediaCodec, audio/mpeg), which Robolectric lacks. Each
 * input buffer holds one MPEG audio frame; the frame goes through one jlayer Bitstream and Decoder
 * for the whole stream, because Layer III keeps state between frames, and comes out as 16-bit
 * little-endian PCM. The output format takes the stream's rate and channel count.
 */
package de.lanlero.puls;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

public final class Mp3Decoder implements ShadowMediaCodec.CodecConfig.Codec {
    /** One MPEG-1 Layer III frame of 1152 stereo samples, two bytes each. */
    static final int OUTPUT_BYTES = 4608;

    private MediaFormat format;
    private Bitstream bitstream;
    private Decoder decoder;
    /** Frame bytes not yet read by the bitstream, from offset `at`. */
    private byte[] pending = new byte[0];
    private int at;

    private final InputStream frames = new InputStream() {
        @Override public int read() { return at < pending.length ? pending[at++] & 255 : -1; }
        @Override public int read(byte[] buffer, int offset, int length) {
            if (at >= pending.length) return -1;
            int count = Math.min(length, pending.length - at);
            System.arraycopy(pending, at, buffer, offset, count);
            at += count;
            return count;
        }
        @Override public int available() { return pending.length - at; }
    };

    /** Registers this decoder for audio/mpeg; Robolectric clears it after each test. */
    public static void register() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
                new ShadowMediaCodec.CodecConfig(2048, OUTPUT_BYTES, new Mp3Decoder()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.format = format;
        bitstream = null;
        pending = new byte[0];
        at = 0;
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        byte[] next = new byte[pending.length - at + in.remaining()];
        System.arraycopy(pending, at, next, 0, pending.length - at);
        in.get(next, pending.length - at, in.remaining());
        pending = next;
        at = 0;
        try {
            if (bitstream == null) {
                bitstream = new Bitstream(frames);
                decoder = new Decoder();
            }
            Header header = bitstream.readFrame();
            if (header == null) return;
            SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            bitstream.closeFrame();
            if (out.remaining() < OUTPUT_BYTES)
                throw new IllegalStateException("output buffer below " + OUTPUT_BYTES + " bytes");
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, pcm.getSampleFrequency());
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, pcm.getChannelCount());
            ByteBuffer little = out.order(ByteOrder.LITTLE_ENDIAN);
            short[] samples = pcm.getBuffer();
            for (int index = 0; index < pcm.getBufferLength(); index++)
                little.putShort(samples[index]);
        } catch (javazoom.jl.decoder.JavaLayerException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
