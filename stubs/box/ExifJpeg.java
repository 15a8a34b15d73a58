/*
 * Part of the stand-in for the WeyeFeye Wi-Fi box (a device that cannot be had here): the JPEG files that its
 * memory card holds, a real picture encoded by ImageIO with an EXIF APP1 segment as a camera writes it.
 */
package box;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class ExifJpeg {
    public String make = "Canon";
    public String dateTime = "2013:05:01 12:00:00";
    public int width = 64;
    public int height = 48;
    public int exposureNum = 1, exposureDen = 125;
    public int fNumberNum = 56, fNumberDen = 10;
    public int exposureProgram = 2;
    public int iso = 400;
    public int biasNum = -1, biasDen = 3;

    /** The image with its EXIF segment right after the JFIF one, as cameras write it. */
    public byte[] toJpeg() throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(make.hashCode() & 0xffffff));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", plain);
        byte[] jpeg = plain.toByteArray();
        int app0End = 4 + (((jpeg[4] & 0xff) << 8) | (jpeg[5] & 0xff));
        byte[] exif = exifSegment();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, app0End);
        out.write(exif);
        out.write(jpeg, app0End, jpeg.length - app0End);
        return out.toByteArray();
    }

    private byte[] exifSegment() {
        byte[] makeBytes = (make + "\0").getBytes(StandardCharsets.US_ASCII);
        byte[] dateBytes = (dateTime + "\0").getBytes(StandardCharsets.US_ASCII);
        int ifd0 = 8, ifd0Size = 2 + 2 * 12 + 4;
        int exifIfd = ifd0 + ifd0Size, exifIfdSize = 2 + 8 * 12 + 4;
        int data = exifIfd + exifIfdSize;
        ByteBuffer tiff = ByteBuffer.allocate(data + makeBytes.length + dateBytes.length + 3 * 8 + 1)
                .order(ByteOrder.LITTLE_ENDIAN);
        tiff.put((byte)'I').put((byte)'I').putShort((short)42).putInt(ifd0);
        int makeAt = data, dateAt = makeAt + makeBytes.length, rationals = dateAt + dateBytes.length;

        tiff.putShort((short)2);
        entry(tiff, 0x010f, 2, makeBytes.length, makeAt);
        entry(tiff, 0x8769, 4, 1, exifIfd);
        tiff.putInt(0);

        tiff.putShort((short)8);
        entry(tiff, 0x829a, 5, 1, rationals);
        entry(tiff, 0x829d, 5, 1, rationals + 8);
        entry(tiff, 0x8822, 3, 1, exposureProgram);
        entry(tiff, 0x8827, 3, 1, iso);
        entry(tiff, 0x9003, 2, dateBytes.length, dateAt);
        entry(tiff, 0x9204, 10, 1, rationals + 16);
        entry(tiff, 0xa002, 3, 1, width);
        entry(tiff, 0xa003, 3, 1, height);
        tiff.putInt(0);

        tiff.put(makeBytes).put(dateBytes);
        tiff.putInt(exposureNum).putInt(exposureDen);
        tiff.putInt(fNumberNum).putInt(fNumberDen);
        tiff.putInt(biasNum).putInt(biasDen);

        int payload = 6 + tiff.capacity();
        ByteBuffer segment = ByteBuffer.allocate(4 + payload).order(ByteOrder.BIG_ENDIAN);
        segment.put((byte)0xff).put((byte)0xe1).putShort((short)(payload + 2));
        segment.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).put(tiff.array());
        return segment.array();
    }

    private static void entry(ByteBuffer tiff, int tag, int type, int count, int value) {
        tiff.putShort((short)tag).putShort((short)type).putInt(count).putInt(value);
    }
}
