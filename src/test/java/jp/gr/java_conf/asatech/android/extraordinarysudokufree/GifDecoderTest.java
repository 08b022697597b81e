package jp.gr.java_conf.asatech.android.extraordinarysudokufree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import jp.gr.java_conf.asatech.android.extraordinarysudokufree.GifAnimation.GifDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GifDecoder's rules, on GIF bytes built here. */
@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {
  private static final int[] COLOURS = {Color.BLACK, Color.RED, Color.GREEN, Color.BLUE};

  private final ByteArrayOutputStream gif = new ByteArrayOutputStream();

  private void bytes(int... values) {
    for (int v : values) gif.write(v);
  }

  /** Header and a screen with a four-colour global table. */
  private void screen(int width, int height) {
    gif.writeBytes("GIF89a".getBytes());
    bytes(width, 0, height, 0, 0x81, 0, 0);
    for (int c : COLOURS) bytes(Color.red(c), Color.green(c), Color.blue(c));
  }

  private void control(int dispose, int delay, int transparent) {
    bytes(0x21, 0xF9, 4, dispose << 2 | (transparent >= 0 ? 1 : 0), delay, 0, Math.max(transparent, 0), 0);
  }

  /** One image over the whole screen, its LZW data given as width and code pairs. */
  private void image(int width, int height, boolean interlace, int... codes) {
    bytes(0x2C, 0, 0, 0, 0, width, 0, height, 0, interlace ? 0x40 : 0, 2);
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    int acc = 0;
    int bits = 0;
    for (int i = 0; i < codes.length; i += 2) {
      acc |= codes[i + 1] << bits;
      bits += codes[i];
      for (; bits >= 8; bits -= 8, acc >>>= 8) data.write(acc & 0xff);
    }
    if (bits > 0) data.write(acc);
    bytes(data.size());
    gif.writeBytes(data.toByteArray());
    bytes(0);
  }

  /** 3-bit codes: a clear before every pair of colours keeps the table from growing. */
  private void literals(int width, int height, boolean interlace, int... indices) {
    int[] codes = new int[indices.length * 3 + 6];
    int n = 0;
    for (int i = 0; i < indices.length; i++) {
      if (i % 2 == 0) codes[n++] = 3;
      if (i % 2 == 0) codes[n++] = 4;
      codes[n++] = 3;
      codes[n++] = indices[i];
    }
    codes[n++] = 3;
    codes[n] = 5;
    image(width, height, interlace, java.util.Arrays.copyOf(codes, n + 1));
  }

  private GifDecoder decode() throws Exception {
    bytes(0x3B);
    GifDecoder decoder = new GifDecoder();
    decoder.read(new ByteArrayInputStream(gif.toByteArray()));
    return decoder;
  }

  private static int[] row(Bitmap frame) {
    int[] pixels = new int[frame.getWidth() * frame.getHeight()];
    frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
    return pixels;
  }

  @Test
  public void lzwBuildsItsTableAndWidensItsCodes() throws Exception {
    screen(8, 1);
    // clear, 1, the code being defined (1 1), 1; the table reaches 8 and codes widen to 4 bits
    image(8, 1, false, 3, 4, 3, 1, 3, 6, 3, 1, 4, 7, 4, 3, 4, 5);
    int r = Color.RED;
    assertArrayEquals(new int[] {r, r, r, r, r, r, r, Color.BLUE}, row(decode().getFrame(0)));
  }

  @Test
  public void interlacedRowsTakeTheirPlaces() throws Exception {
    screen(1, 8);
    literals(1, 8, true, 0, 1, 2, 3, 0, 1, 2, 3);
    int[] expected = new int[8];
    int[] order = {0, 0, 2, 1, 1, 2, 3, 3};
    for (int y = 0; y < 8; y++) expected[y] = COLOURS[order[y]];
    assertArrayEquals(expected, row(decode().getFrame(0)));
  }

  @Test
  public void transparentPixelsKeepThePictureAndDisposalRestoresIt() throws Exception {
    screen(2, 1);
    control(0, 10, -1);
    literals(2, 1, false, 1, 2);
    control(3, 25, 0);
    literals(2, 1, false, 0, 3);
    control(0, 0, 0);
    literals(2, 1, false, 0, 0);
    GifDecoder decoder = decode();
    assertEquals(3, decoder.getFrameCount());
    assertArrayEquals(new int[] {Color.RED, Color.BLUE}, row(decoder.getFrame(1)));
    assertArrayEquals(new int[] {Color.RED, Color.GREEN}, row(decoder.getFrame(2)));
    assertEquals(100, decoder.getDelay(0));
    assertEquals(250, decoder.getDelay(1));
  }

  @Test
  public void theLoopCountComesFromTheNetscapeBlockOrIsOne() throws Exception {
    screen(1, 1);
    literals(1, 1, false, 1);
    assertEquals(1, decode().getLoopCount());

    gif.reset();
    screen(1, 1);
    bytes(0x21, 0xFF, 11);
    gif.writeBytes("NETSCAPE2.0".getBytes());
    bytes(3, 1, 3, 0, 0);
    literals(1, 1, false, 1);
    assertEquals(3, decode().getLoopCount());
  }

  @Test
  public void aStreamThatIsNotAGifLeavesNoSize() throws Exception {
    bytes(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
    assertEquals(0, decode().width);
  }
}
