/*
 * Stand-in for a camera's encoder (device stand-in's helper): makes the small JPEG pictures that the
 * device stand-in sends as video frames. Each picture carries a COM segment "ts=<epoch ms>" right
 * after SOI, which the PlaySDK shadow reads as the frame time.
 */
package com.brimeza.maziviewer.host;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Small JPEG pictures with a time comment, one solid colour per channel.
 */
public final class JpegFrames {

    /** One colour per channel index (wraps around). */
    static final Color[] COLOURS = {
            new Color(0x1E, 0x6F, 0xC8), new Color(0x2E, 0x9E, 0x4B), new Color(0xC8, 0x6B, 0x1E),
            new Color(0x9B, 0x2E, 0xA8), new Color(0xC8, 0x2E, 0x3A), new Color(0x1E, 0xA8, 0xA0),
            new Color(0x7A, 0x7A, 0x1E), new Color(0x55, 0x55, 0x55)
    };

    private JpegFrames() {
    }

    /** Colour of a 0-based channel. */
    public static Color colour(int channel) {
        return COLOURS[Math.abs(channel) % COLOURS.length];
    }

    /**
     * One picture of w x h in the channel's colour, with two lines of text, whose COM segment is
     * "ts=" + ts.
     */
    public static byte[] make(int w, int h, int channel, String line1, String line2, long ts) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour(channel));
        g.fillRect(0, 0, w, h);
        drawText(g, w, h, line1, line2);
        g.dispose();
        return withTime(encode(img), ts);
    }

    /**
     * A composite picture: a square grid of cells, cell i in the colour of channel i (the zero
     * channel's picture).
     */
    public static byte[] makeGrid(int w, int h, int channels, String line1, String line2, long ts) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        int base = (int) Math.ceil(Math.sqrt(Math.max(channels, 1)));
        int cw = w / base;
        int ch = h / base;
        for (int i = 0; i < channels; i++) {
            g.setColor(colour(i));
            g.fillRect((i % base) * cw + 1, (i / base) * ch + 1, cw - 2, ch - 2);
        }
        drawText(g, w, h, line1, line2);
        g.dispose();
        return withTime(encode(img), ts);
    }

    /** Reads the "ts=" comment of a picture made here, or -1. */
    public static long readTime(byte[] jpeg, int off, int len) {
        if (len < 6 || (jpeg[off + 2] & 0xFF) != 0xFF || (jpeg[off + 3] & 0xFF) != 0xFE) {
            return -1;
        }
        int segLen = ((jpeg[off + 4] & 0xFF) << 8) | (jpeg[off + 5] & 0xFF);
        String text = new String(jpeg, off + 6, segLen - 2, StandardCharsets.US_ASCII);
        return text.startsWith("ts=") ? Long.parseLong(text.substring(3)) : -1;
    }

    private static void drawText(Graphics2D g, int w, int h, String line1, String line2) {
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 6)));
            if (line1 != null) {
                g.drawString(line1, 6, h / 3);
            }
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(9, h / 8)));
            if (line2 != null) {
                g.drawString(line2, 6, h * 2 / 3);
            }
        } catch (Throwable e) {
            // no fonts on this host: the picture keeps its solid colour
        }
    }

    private static byte[] encode(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Inserts FF FE len "ts=<ts>" right after SOI. */
    private static byte[] withTime(byte[] jpeg, long ts) {
        byte[] text = ("ts=" + ts).getBytes(StandardCharsets.US_ASCII);
        int segLen = text.length + 2;
        byte[] out = new byte[jpeg.length + 2 + segLen];
        out[0] = jpeg[0];
        out[1] = jpeg[1];
        out[2] = (byte) 0xFF;
        out[3] = (byte) 0xFE;
        out[4] = (byte) (segLen >> 8);
        out[5] = (byte) segLen;
        System.arraycopy(text, 0, out, 6, text.length);
        System.arraycopy(jpeg, 2, out, 6 + text.length, jpeg.length - 2);
        return out;
    }
}
