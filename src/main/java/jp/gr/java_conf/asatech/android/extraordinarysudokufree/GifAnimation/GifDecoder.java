package jp.gr.java_conf.asatech.android.extraordinarysudokufree.GifAnimation;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF87a/89a stream into whole frames. A stream that is not a GIF leaves width and
 * height 0, which GifView takes as the sign to decode a still image instead.
 */
public class GifDecoder {
    // logical screen size
    public int width;
    public int height;

    private InputStream in;
    private int loopCount = 1;
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private final ArrayList<Integer> delays = new ArrayList<>();

    // graphic control of the next image
    private int delay;
    private int transIndex = -1;
    private int dispose;

    /**
     * read the whole GIF stream
     *
     * @param is The GIF stream, closed at the end.
     */
    public void read(InputStream is) throws IOException {
        in = new BufferedInputStream(is);
        try {
            byte[] header = readBytes(6);
            if (!new String(header, "US-ASCII").startsWith("GIF")) return;
            int w = readShort();
            int h = readShort();
            int packed = in.read();
            readBytes(2); // background colour index and pixel aspect ratio
            int[] globalTable = (packed & 0x80) != 0 ? readColorTable(packed) : null;
            width = w;
            height = h;
            // the picture that the frames are drawn onto, transparent at first
            int[] screen = new int[w * h];
            for (;;) {
                int code = in.read();
                if (code == 0x2C) {
                    readImage(screen, globalTable);
                } else if (code == 0x21) {
                    readExtension();
                } else {
                    // trailer (0x3B), end of stream or garbage
                    return;
                }
            }
        } finally {
            in.close();
        }
    }

    // the NETSCAPE2.0 repetition count, 0 meaning forever, and 1 when the file has none
    public int getLoopCount() {
        return loopCount;
    }

    public int getFrameCount() {
        return frames.size();
    }

    // delay of the frame in milliseconds
    public int getDelay(int n) {
        return delays.get(n);
    }

    public Bitmap getFrame(int n) {
        return frames.get(n);
    }

    private void readExtension() throws IOException {
        int label = in.read();
        if (label == 0xF9) {
            // graphic control extension
            byte[] block = readBlock();
            dispose = (block[0] >> 2) & 7;
            delay = ((block[1] & 0xff) | (block[2] & 0xff) << 8) * 10;
            transIndex = (block[0] & 1) != 0 ? block[3] & 0xff : -1;
        } else if (label == 0xFF) {
            // application extension
            byte[] block = readBlock();
            if (new String(block, "US-ASCII").equals("NETSCAPE2.0")) {
                block = readBlock();
                if (block.length >= 3 && block[0] == 1) {
                    loopCount = (block[1] & 0xff) | (block[2] & 0xff) << 8;
                }
            }
        }
        while (readBlock().length > 0) {
            // skip the rest of the sub-blocks
        }
    }

    private void readImage(int[] screen, int[] globalTable) throws IOException {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = in.read();
        int[] table = (packed & 0x80) != 0 ? readColorTable(packed) : globalTable;
        boolean interlace = (packed & 0x40) != 0;
        int minCodeSize = in.read();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] block = readBlock(); block.length > 0; block = readBlock()) {
            data.write(block);
        }
        byte[] pixels = decodeLzw(minCodeSize, data.toByteArray(), iw * ih);

        int[] previous = dispose == 3 ? screen.clone() : null;
        for (int row = 0; row < ih; row++) {
            int y = iy + (interlace ? interlacedRow(row, ih) : row);
            for (int col = 0; col < iw; col++) {
                int x = ix + col;
                int index = pixels[row * iw + col] & 0xff;
                if (x < width && y < height && index != transIndex) {
                    screen[y * width + x] = table[index];
                }
            }
        }
        frames.add(Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888));
        delays.add(delay);

        // dispose of the image before the next one is drawn
        if (dispose == 2) {
            for (int y = iy; y < Math.min(iy + ih, height); y++) {
                for (int x = ix; x < Math.min(ix + iw, width); x++) screen[y * width + x] = 0;
            }
        } else if (previous != null) {
            System.arraycopy(previous, 0, screen, 0, screen.length);
        }
        delay = 0;
        transIndex = -1;
        dispose = 0;
    }

    // the row that the n-th row of the stream lands on: every 8th from 0, every 8th from 4,
    // every 4th from 2, then every 2nd from 1
    private static int interlacedRow(int n, int h) {
        int[] start = {0, 4, 2, 1};
        int[] step = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            int rows = (h - start[pass] + step[pass] - 1) / step[pass];
            if (n < rows) return start[pass] + n * step[pass];
            n -= rows;
        }
        return n;
    }

    /**
     * variable-length LZW with clear and end codes, codes packed from the lowest bit
     */
    private static byte[] decodeLzw(int minCodeSize, byte[] data, int count) {
        byte[] out = new byte[count];
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        byte first = 0;
        int bits = 0;
        int datum = 0;
        int pos = 0;
        int n = 0;
        while (n < count) {
            while (bits < codeSize) {
                if (pos >= data.length) return out;
                datum |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) break;
            if (old == -1) {
                // the first code after a clear is a single colour
                first = suffix[code];
                out[n++] = first;
                old = code;
                continue;
            }
            int newCode = code;
            int top = 0;
            if (code >= next) {
                // the code being defined: the previous string and its own first colour
                stack[top++] = first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[top++] = first;
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12) codeSize++;
            }
            old = newCode;
            while (top > 0 && n < count) out[n++] = stack[--top];
        }
        return out;
    }

    private int[] readColorTable(int packed) throws IOException {
        byte[] rgb = readBytes(3 * (2 << (packed & 7)));
        int[] table = new int[rgb.length / 3];
        for (int i = 0; i < table.length; i++) {
            table[i] = 0xff000000 | (rgb[3 * i] & 0xff) << 16 | (rgb[3 * i + 1] & 0xff) << 8
                    | (rgb[3 * i + 2] & 0xff);
        }
        return table;
    }

    // one data sub-block; empty at the terminator or the end of the stream
    private byte[] readBlock() throws IOException {
        int size = in.read();
        return size > 0 ? readBytes(size) : new byte[0];
    }

    private byte[] readBytes(int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int len = in.read(buf, off, n - off);
            if (len < 0) throw new IOException("GIF stream ends early");
            off += len;
        }
        return buf;
    }

    private int readShort() throws IOException {
        return in.read() | in.read() << 8;
    }
}
