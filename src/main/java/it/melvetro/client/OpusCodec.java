/*
 * Encodes 16-bit little-endian PCM into Opus packets and decodes them back through Android
 * MediaCodec, one synchronous call at a time: each call queues one input buffer and then drains
 * whatever output is ready within a short wait. isSupported decides once per process, and caches,
 * whether Opus can be used. That needs API 29, both an Opus encoder and decoder, and a round-trip
 * self-test built from the Encoder and Decoder classes. Each Encoder or Decoder owns a started
 * MediaCodec from its constructor until close, and is not meant for use after close.
 */
package it.melvetro.client;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class OpusCodec {

  static final String OPUS = "opus";
  static final String PCM16LE = "pcm16le";

  private static final String TAG = "MelveTro-Opus";
  private static final String MIME_TYPE = "audio/opus";
  /**
   * Each dequeue waits at most 5 ms, so one encode or decode call blocks for at least one such
   * wait while draining.
   */
  private static final int DEQUEUE_TIMEOUT_US = 5000;
  private static final int BITRATE = 24000;
  /**
   * Null until the first isSupported call, then fixed; reads and writes happen under the class
   * lock of the synchronized method.
   */
  private static Boolean supported;

  private OpusCodec() {}

  /**
   * The first call's sampleRate, channels and pcmBytes decide the cached answer, and later calls
   * with other values get the same result.
   */
  static synchronized boolean isSupported(int sampleRate, int channels, int pcmBytes) {
    if (supported == null) {
      // Short-circuit order: below Q no codec list is read, and the costly self-test runs only
      // when both codec directions exist.
      supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          && hasCodec(true)
          && hasCodec(false)
          && selfTest(sampleRate, channels, pcmBytes);
      Log.d(TAG, "Opus support=" + supported);
    }
    return supported;
  }

  /**
   * Searches every codec that matches the requested direction for the Opus MIME type, ignoring
   * case; a failing codec list counts as no codec.
   */
  private static boolean hasCodec(boolean encoder) {
    try {
      final MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
      for (MediaCodecInfo codec : codecs) {
        if (codec.isEncoder() != encoder) continue;
        for (String type : codec.getSupportedTypes()) {
          if (MIME_TYPE.equalsIgnoreCase(type)) return true;
        }
      }
    } catch (RuntimeException error) {
      Log.d(TAG, "Codec lookup failed", error);
    }
    return false;
  }

  /**
   * Encodes a test tone up to five times and feeds every packet to the decoder, succeeding as soon
   * as any decoded PCM appears, since codecs may hold back early output. Any failure to create or
   * run either codec gives false, and both codecs are closed in finally.
   */
  private static boolean selfTest(int sampleRate, int channels, int pcmBytes) {
    Encoder encoder = null;
    Decoder decoder = null;
    try {
      encoder = new Encoder(sampleRate, channels);
      decoder = new Decoder(sampleRate, channels);
      // 440 Hz test tone as 16-bit little-endian PCM
      final byte[] pcm = new byte[pcmBytes];
      for (int index = 0; index < pcm.length / 2; index++) {
        // At 48000 Hz the phase advances 2π·440/48000 per sample; the amplitude of 2400 stays well
        // inside the 16-bit range.
        final double angle = index * (2.0 * Math.PI * 440.0) / sampleRate;
        final short sample = (short) Math.round(Math.sin(angle) * 2400.0);
        // Low byte first: sample 2400 (0x0960) is stored as 0x60, 0x09; an odd pcmBytes leaves the
        // last byte zero.
        pcm[index * 2] = (byte) (sample & 0xff);
        pcm[index * 2 + 1] = (byte) ((sample >> 8) & 0xff);
      }
      int decodedBytes = 0;
      for (int attempt = 0; attempt < 5; attempt++) {
        for (byte[] packet : encoder.encode(pcm, pcm.length)) {
          for (byte[] decoded : decoder.decode(packet, packet.length)) {
            decodedBytes += decoded.length;
          }
        }
        if (decodedBytes > 0) return true;
      }
      return false;
    } catch (RuntimeException | IOException error) {
      Log.d(TAG, "Opus self-test failed", error);
      return false;
    } finally {
      if (encoder != null) encoder.close();
      if (decoder != null) decoder.close();
    }
  }

  /**
   * 1920 bytes of mono PCM at 48000 Hz give 960 samples and 20000 µs; the long multiply avoids int
   * overflow, and max(1, …) avoids dividing by zero when channels is 0.
   */
  private static long pcmDurationUs(int pcmBytes, int sampleRate, int channels) {
    final int sampleCount = pcmBytes / Math.max(1, channels * 2);
    return (sampleCount * 1000000L) / sampleRate;
  }

  static final class Encoder {
    private final MediaCodec codec;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final int sampleRate;
    private final int channels;
    /**
     * Advanced by each queued chunk's duration, so timestamps follow the real amount of audio fed
     * in.
     */
    private long presentationTimeUs;

    Encoder(int sampleRate, int channels) throws IOException {
      this.sampleRate = sampleRate;
      this.channels = channels;
      codec = MediaCodec.createEncoderByType(MIME_TYPE);
      final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channels);
      format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
      // Input chunks must fit this buffer size; put throws BufferOverflowException if bytes is
      // larger than the buffer's capacity.
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
      try {
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
      } catch (RuntimeException error) {
        // The caller never gets this encoder, so it is released here.
        codec.release();
        throw error;
      }
    }

    /**
     * If no input buffer frees up within the timeout, this chunk is not queued and the timestamp
     * does not move; the call still returns any packets already pending.
     */
    List<byte[]> encode(byte[] pcm, int bytes) {
      final int inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
      if (inputIndex >= 0) {
        final ByteBuffer input = codec.getInputBuffer(inputIndex);
        if (input != null) {
          ((Buffer) input).clear();
          input.put(pcm, 0, bytes);
          codec.queueInputBuffer(inputIndex, 0, bytes, presentationTimeUs, 0);
          presentationTimeUs += pcmDurationUs(bytes, sampleRate, channels);
        }
      }
      return drainOutput();
    }

    /**
     * stop may throw in a bad codec state; it is ignored so release always runs.
     */
    void close() {
      try {
        codec.stop();
      } catch (RuntimeException ignored) {
      }
      codec.release();
    }

    /**
     * Loops until the codec reports nothing ready or another negative code, skipping format and
     * buffer-change notices. Codec-config buffers are left out, so only audio packets are
     * returned. Every dequeued buffer is released in finally, even if copying throws.
     */
    private List<byte[]> drainOutput() {
      final List<byte[]> packets = new ArrayList<byte[]>();
      while (true) {
        final int outputIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
        if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break;
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
            || outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) continue;
        if (outputIndex < 0) break;
        try {
          if (bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            final ByteBuffer output = codec.getOutputBuffer(outputIndex);
            if (output != null) {
              ((Buffer) output).position(bufferInfo.offset);
              ((Buffer) output).limit(bufferInfo.offset + bufferInfo.size);
              final byte[] packet = new byte[bufferInfo.size];
              output.get(packet);
              packets.add(packet);
            }
          }
        } finally {
          codec.releaseOutputBuffer(outputIndex, false);
        }
      }
      return packets;
    }
  }

  /**
   * Same lifecycle as Encoder, with flag 0 in configure selecting decoding.
   */
  static final class Decoder {
    private final MediaCodec codec;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private long presentationTimeUs;

    Decoder(int sampleRate, int channels) throws IOException {
      codec = MediaCodec.createDecoderByType(MIME_TYPE);
      final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channels);
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
      try {
        codec.configure(format, null, null, 0);
        codec.start();
      } catch (RuntimeException error) {
        codec.release();
        throw error;
      }
    }

    /**
     * Timestamps assume fixed 20 ms packets whatever their real length; as in encode, a packet is
     * not queued if no input buffer frees up in time.
     */
    List<byte[]> decode(byte[] packet, int bytes) {
      final int inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
      if (inputIndex >= 0) {
        final ByteBuffer input = codec.getInputBuffer(inputIndex);
        if (input != null) {
          ((Buffer) input).clear();
          input.put(packet, 0, bytes);
          codec.queueInputBuffer(inputIndex, 0, bytes, presentationTimeUs, 0);
          // each packet is taken as 20 ms of audio
          presentationTimeUs += 20000;
        }
      }
      return drainOutput();
    }

    void close() {
      try {
        codec.stop();
      } catch (RuntimeException ignored) {
      }
      codec.release();
    }

    /**
     * Returns decoded PCM chunks; unlike the encoder's drain, it does not filter out codec-config
     * buffers.
     */
    private List<byte[]> drainOutput() {
      final List<byte[]> frames = new ArrayList<byte[]>();
      while (true) {
        final int outputIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
        if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break;
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
            || outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) continue;
        if (outputIndex < 0) break;
        try {
          if (bufferInfo.size > 0) {
            final ByteBuffer output = codec.getOutputBuffer(outputIndex);
            if (output != null) {
              ((Buffer) output).position(bufferInfo.offset);
              ((Buffer) output).limit(bufferInfo.offset + bufferInfo.size);
              final byte[] pcm = new byte[bufferInfo.size];
              output.get(pcm);
              frames.add(pcm);
            }
          }
        } finally {
          codec.releaseOutputBuffer(outputIndex, false);
        }
      }
      return frames;
    }
  }
}
