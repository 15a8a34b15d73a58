/*
 * Part of the stand-in for the WeyeFeye box (a device that cannot be had here): the memory card in one slot of the
 * camera. DCIM folders of files kept in memory (JPEGs with EXIF, TIFF-based RAW files with an embedded JPEG preview
 * and thumbnail that RawExif reads, movies), each with the JPEG thumbnail that ?thumb=1 serves; the listings the app
 * asks for, and the space used and free.
 */
package box;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class Card {
    static final int IMAGE = 1, VIDEO = 2, RAW = 4;

    static final class Item {
        final byte[] data;
        final byte[] thumb;

        Item(byte[] data, byte[] thumb) {
            this.data = data;
            this.thumb = thumb;
        }
    }

    final int mSlot;
    final String mLabel;
    final long mCapacityKB;
    long mOtherKB; // taken by data outside DCIM
    private final TreeMap<String, TreeMap<String, Item>> mFolders = new TreeMap<>();

    Card(int slot, String label, long capacityKB) {
        mSlot = slot;
        mLabel = label;
        mCapacityKB = capacityKB;
    }

    String path(String folder, String name) {
        return "/slot" + mSlot + "/DCIM/" + folder + "/" + name;
    }

    String add(String folder, String name, byte[] data, byte[] thumb) {
        mFolders.computeIfAbsent(folder, f -> new TreeMap<>()).put(name, new Item(data, thumb));
        return path(folder, name);
    }

    Item get(String folder, String name) {
        TreeMap<String, Item> files = mFolders.get(folder);
        return files == null ? null : files.get(name);
    }

    boolean delete(String folder, String name) {
        TreeMap<String, Item> files = mFolders.get(folder);
        return files != null && files.remove(name) != null;
    }

    List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, TreeMap<String, Item>> folder : mFolders.entrySet()) {
            for (String name : folder.getValue().keySet()) {
                paths.add(path(folder.getKey(), name));
            }
        }
        return paths;
    }

    /** Free space: a photo takes what the camera's would (JPEG 7 MB, RAW 23 MB), not the small stand-in's. */
    long freeKB() {
        long used = mOtherKB;
        for (TreeMap<String, Item> files : mFolders.values()) {
            for (Map.Entry<String, Item> file : files.entrySet()) {
                int kind = kind(file.getKey());
                used += kind == IMAGE ? 7000 : kind == RAW ? 23000 : (file.getValue().data.length + 1023) / 1024;
            }
        }
        return Math.max(0, mCapacityKB - used);
    }

    /** /slotN/DCIM/: a line per folder, its name, its number of files and its three newest files. */
    List<String> folderLines() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, TreeMap<String, Item>> folder : mFolders.entrySet()) {
            StringBuilder line = new StringBuilder(folder.getKey()).append(',').append(folder.getValue().size());
            int shown = 0;
            for (String name : folder.getValue().descendingKeySet()) {
                if (shown++ == 3) {
                    break;
                }
                line.append(',').append(name);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** /slotN/DCIM/folder/: the names of the kinds asked for (all when none is), from start, at most limit (0: all). */
    List<String> list(String folder, int start, int limit, int kinds) {
        TreeMap<String, Item> files = mFolders.get(folder);
        if (files == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        int index = 0;
        for (String name : files.keySet()) {
            if (kinds != 0 && (kind(name) & kinds) == 0) {
                continue;
            }
            if (index++ >= start && (limit == 0 || names.size() < limit)) {
                names.add(name);
            }
        }
        return names;
    }

    static int kind(String name) {
        String upper = name.toUpperCase(Locale.US);
        String ext = upper.substring(upper.lastIndexOf('.') + 1);
        switch (ext) {
        case "JPG":
            return IMAGE;
        case "MP4": case "MOV": case "AVI": case "TS":
            return VIDEO;
        case "NEF": case "CR2": case "DNG": case "ARW": case "SRW": case "PEF": case "CR":
            return RAW;
        default:
            return 0;
        }
    }

    /**
     * A RAW file as Canon (CR2) and Nikon (NEF) write them, little-endian TIFF: IFD0 holds the make and the full-size
     * JPEG preview as a strip (CR2), IFD1 the thumbnail, IFD2 the sensor data; a SubIFD of IFD0 holds the preview again
     * as a reduced-resolution image (NEF).
     */
    static byte[] raw(String make, byte[] preview, byte[] thumb, int width, int height) {
        byte[] makeBytes = (make + "\0").getBytes(StandardCharsets.US_ASCII);
        byte[] sensor = new byte[width * height / 4];
        for (int i = 0; i < sensor.length; i++) {
            sensor[i] = (byte) (i * 31 + i / width);
        }
        int ifd0 = 16, ifd1 = ifd0 + 2 + 5 * 12 + 4, ifd2 = ifd1 + 2 + 2 * 12 + 4, sub = ifd2 + 2 + 5 * 12 + 4;
        int makeAt = sub + 2 + 4 * 12 + 4, previewAt = makeAt + makeBytes.length, thumbAt = previewAt + preview.length;
        int sensorAt = thumbAt + thumb.length;
        ByteBuffer tiff = ByteBuffer.allocate(sensorAt + sensor.length).order(ByteOrder.LITTLE_ENDIAN);
        tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifd0);
        tiff.put((byte) 'C').put((byte) 'R').putShort((short) 2).putInt(ifd2);

        tiff.putShort((short) 5);
        entry(tiff, 0x0103, 3, 1, 6);
        entry(tiff, 0x010f, 2, makeBytes.length, makeAt);
        entry(tiff, 0x0111, 4, 1, previewAt);
        entry(tiff, 0x0117, 4, 1, preview.length);
        entry(tiff, 0x014a, 4, 1, sub);
        tiff.putInt(ifd1);

        tiff.putShort((short) 2);
        entry(tiff, 0x0201, 4, 1, thumbAt);
        entry(tiff, 0x0202, 4, 1, thumb.length);
        tiff.putInt(ifd2);

        tiff.putShort((short) 5);
        entry(tiff, 0x0100, 4, 1, width / 2);
        entry(tiff, 0x0101, 4, 1, height / 2);
        entry(tiff, 0x0103, 3, 1, 1);
        entry(tiff, 0x0111, 4, 1, sensorAt);
        entry(tiff, 0x0117, 4, 1, sensor.length);
        tiff.putInt(0);

        tiff.putShort((short) 4);
        entry(tiff, 0x00fe, 4, 1, 1);
        entry(tiff, 0x0103, 3, 1, 6);
        entry(tiff, 0x0201, 4, 1, previewAt);
        entry(tiff, 0x0202, 4, 1, preview.length);
        tiff.putInt(0);

        tiff.put(makeBytes).put(preview).put(thumb).put(sensor);
        return tiff.array();
    }

    private static void entry(ByteBuffer tiff, int tag, int type, int count, int value) {
        tiff.putShort((short) tag).putShort((short) type).putInt(count);
        if (type == 3) {
            tiff.putShort((short) value).putShort((short) 0);
        } else {
            tiff.putInt(value);
        }
    }

    /** A QuickTime movie: its ftyp box and a media data box whose size follows the length recorded. */
    static byte[] movie(long millis) {
        int media = (int) Math.min(64 * 1024, 256 + millis);
        ByteBuffer movie = ByteBuffer.allocate(20 + 8 + media).order(ByteOrder.BIG_ENDIAN);
        movie.putInt(20).put("ftypqt  ".getBytes(StandardCharsets.US_ASCII)).putInt(0)
                .put("qt  ".getBytes(StandardCharsets.US_ASCII));
        movie.putInt(8 + media).put("mdat".getBytes(StandardCharsets.US_ASCII));
        return movie.array();
    }
}
