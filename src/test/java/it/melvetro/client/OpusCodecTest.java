/*
 * Robolectric tests for OpusCodec's choice between Opus and PCM and for its Encoder and Decoder,
 * run on test codecs registered under audio/opus with ShadowMediaCodecList and ShadowMediaCodec.
 * The choice is cached in a static field, which forgetSupport clears before each test;
 * PttForegroundServiceTest also calls forgetSupport and addWorkingOpus.
 */
package it.melvetro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/** The codec choice and the Opus path, on MediaCodec codecs that Robolectric's shadows provide. */
@RunWith(RobolectricTestRunner.class)
public class OpusCodecTest {

  /** The choice is cached for the process; each test starts without it. */
  @Before
  public void forgetSupport() {
    // Sets the private static field by name through reflection, so the string must match the field
    // in OpusCodec.
    ReflectionHelpers.setStaticField(OpusCodec.class, "supported", null);
  }

  /** A stand-in "Opus" codec that flips bits, so that a packet differs from its PCM. */
  static void addOpus(boolean encoder, ShadowMediaCodec.CodecConfig.Codec codec) {
    // Listing the codec with ShadowMediaCodecList lets it be found by MIME type; the
    // ShadowMediaCodec config below supplies its 4096-byte buffers and the function that maps
    // input to output.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
        .setName(encoder ? "test.opus.encoder" : "test.opus.decoder").setIsEncoder(encoder)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createAudioFormat("audio/opus", 48000, 1))
            .setIsEncoder(encoder).build())
        .build());
    final ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(4096, 4096, codec);
    if (encoder) ShadowMediaCodec.addEncoder("audio/opus", config);
    else ShadowMediaCodec.addDecoder("audio/opus", config);
  }

  /**
   * XOR with 0x5a is its own inverse, so an encode followed by a decode restores the input: 0x00
   * becomes 0x5a and then 0x00 again.
   */
  static void flipBits(ByteBuffer in, ByteBuffer out) {
    while (in.hasRemaining()) out.put((byte) (in.get() ^ 0x5a));
  }

  static void addWorkingOpus() {
    addOpus(true, OpusCodecTest::flipBits);
    addOpus(false, OpusCodecTest::flipBits);
  }

  @Test
  public void opusIsChosenAndRoundTripsWhenBothCodecsWork() throws Exception {
    addWorkingOpus();
    assertTrue(OpusCodec.isSupported(48000, 1, 1920));
    final byte[] pcm = new byte[1920];
    for (int index = 0; index < pcm.length; index++) pcm[index] = (byte) index;
    final OpusCodec.Encoder encoder = new OpusCodec.Encoder(48000, 1);
    final OpusCodec.Decoder decoder = new OpusCodec.Decoder(48000, 1);
    final List<byte[]> packets = encoder.encode(pcm, pcm.length);
    // A full 1920-byte frame gives exactly one packet with these codecs.
    assertEquals(1, packets.size());
    // pcm[0] is 0, and 0 ^ 0x5a is 0x5a, which proves the packet went through the encoder.
    assertEquals((byte) 0x5a, packets.get(0)[0]);
    assertArrayEquals(pcm, decoder.decode(packets.get(0), packets.get(0).length).get(0));
    encoder.close();
    decoder.close();
  }

  @Test
  public void pcmIsChosenWithoutBothCodecsOrWhenTheSelfTestHearsNothing() {
    // No audio/opus codecs are registered yet.
    assertFalse(OpusCodec.isSupported(48000, 1, 1920));
    forgetSupport();
    addOpus(true, OpusCodecTest::flipBits);
    assertFalse(OpusCodec.isSupported(48000, 1, 1920));
    forgetSupport();
    // The encoder added above stays registered, because only the cached flag was cleared, so both
    // codecs exist now; the decoder's output is empty, and the self-test fails.
    addOpus(false, (in, out) -> {});
    assertFalse(OpusCodec.isSupported(48000, 1, 1920));
  }
}
