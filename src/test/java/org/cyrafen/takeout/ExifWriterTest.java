/*
 * Writes a plain JPEG and a JSON sidecar into a temp folder, parses the sidecars with
 * TakeoutIndex, and hands the record for the JPEG to ExifWriter.write. The file is then read back
 * with the metadata-extractor library. The second test first gives the JPEG its own EXIF through
 * the util ExifWriter, then checks that the write keeps that data and leaves only one IFD0.
 */
package org.cyrafen.takeout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import org.cyrafen.ui.TakeoutIndex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Google Takeout import: the sidecar's taken time and place are written into the JPEG. */
class ExifWriterTest {

    /**
     * Seconds since the epoch, as in the sidecar; the read-back dates are in milliseconds, hence
     * the multiplications by 1000.
     */
    private static final long TAKEN = 1562345678L;

    @TempDir
    Path dir;

    @Test
    void sidecarDateLandsInTheFile() throws Exception {
        Path album = Files.createDirectories(dir.resolve("Google Photos/Trip"));
        Path jpg = Files.write(album.resolve("IMG_0001.jpg"), plainJpeg());
        // This sidecar name adds ".supplemental-metadata.json" to the full media name; the second
        // test uses the shorter ".json" form.
        Files.writeString(album.resolve("IMG_0001.jpg.supplemental-metadata.json"), """
                {"title": "IMG_0001.jpg",
                 "photoTakenTime": {"timestamp": "1562345678", "formatted": "5 Jul 2019"},
                 "geoData": {"latitude": 48.8584, "longitude": -2.2945, "altitude": 35.0}}""");

        // The parse starts one folder above the album, and the records are keyed by the media
        // file's path.
        TakeoutIndex.Record record = TakeoutIndex.parse(dir.resolve("Google Photos")).getRecords().get(jpg);
        ExifWriter.write(jpg, record);

        Metadata meta = ImageMetadataReader.readMetadata(jpg.toFile());
        ExifSubIFDDirectory sub = meta.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
        // EXIF date fields carry no zone, so the read uses the JVM default zone; the instant
        // matches only if the write formatted the time in that same zone.
        assertEquals(TAKEN * 1000, sub.getDateOriginal(TimeZone.getDefault()).getTime());
        GeoLocation geo = meta.getFirstDirectoryOfType(GpsDirectory.class).getGeoLocation();
        // 1e-4 degrees of slack, because GPS positions are stored as rational degree, minute and
        // second values.
        assertEquals(48.8584, geo.getLatitude(), 1e-4);
        assertEquals(-2.2945, geo.getLongitude(), 1e-4);
        // The JPEG must still decode after the EXIF write.
        assertNotNull(ImageIO.read(jpg.toFile()));
    }

    @Test
    void existingExifKeepsItsOrientationAndCameraAndGetsOneDate() throws Exception {
        Metadata camera = new Metadata();
        ExifIFD0Directory ifd0 = new ExifIFD0Directory();
        ifd0.setString(ExifIFD0Directory.TAG_MAKE, "Pixel");
        camera.addDirectory(ifd0);
        ExifSubIFDDirectory sub = new ExifSubIFDDirectory();
        // Tag 0x9000 is the EXIF version and 0x9010 the offset time of the original date, as the
        // EXIF standard numbers them.
        sub.setByteArray(0x9000, "0232".getBytes(StandardCharsets.US_ASCII));
        sub.setString(0x9010, "+05:30");
        camera.addDirectory(sub);
        // The 6 passed here is what later reads back as the orientation.
        byte[] withExif = org.cyrafen.util.ExifWriter.injectExif(plainJpeg(),
                org.cyrafen.util.ExifWriter.buildExifSegment(camera, 6));
        Path jpg = Files.write(dir.resolve("IMG_0002.jpg"), withExif);
        Files.writeString(dir.resolve("IMG_0002.jpg.json"),
                "{\"title\":\"IMG_0002.jpg\",\"photoTakenTime\":{\"timestamp\":\"1562345678\"}}");

        // Here the media file lies directly in the parsed root, with no album folder.
        ExifWriter.write(jpg, TakeoutIndex.parse(dir).getRecords().get(jpg));

        Metadata meta = ImageMetadataReader.readMetadata(jpg.toFile());
        // Exactly one IFD0, so the write merges into the existing EXIF instead of adding a second
        // block.
        assertEquals(1, meta.getDirectoriesOfType(ExifIFD0Directory.class).size());
        ExifIFD0Directory after = meta.getFirstDirectoryOfType(ExifIFD0Directory.class);
        assertEquals(6, after.getInt(ExifIFD0Directory.TAG_ORIENTATION));
        assertEquals("Pixel", after.getString(ExifIFD0Directory.TAG_MAKE));
        ExifSubIFDDirectory subAfter = meta.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
        assertEquals(TAKEN * 1000, subAfter.getDateOriginal(TimeZone.getDefault()).getTime());
        // The Exif version stays 4 undefined bytes and the time-zone offset keeps its minutes.
        assertArrayEquals("0232".getBytes(StandardCharsets.US_ASCII), subAfter.getByteArray(0x9000));
        assertEquals("+05:30", subAfter.getString(0x9010));
    }

    private static byte[] plainJpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
