/*
 * Builds label/value rows for the preview info panel from three sources: a PhotoItem's own fields,
 * EXIF tags read from an image file with metadata-extractor, and a MediaInfo for audio and video.
 * Every label is looked up through row, and add drops null or blank values, so a missing tag
 * produces no row. exifRows returns null when nothing could be read or found, while mediaRows
 * always returns a list, which may be empty.
 */
package org.cyrafen.media;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;

import org.cyrafen.I18n;
import org.cyrafen.String.metadata2.MediaInfo;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.ByteSizeFormat;
import org.cyrafen.util.TimeFormatter;

/**
 * 信息面板的行：基本信息（来自 PhotoItem）、图片 EXIF（metadata-extractor 读文件）、音视频参数（MediaInfo）。
 * 标签文字走 I18n 的 fxml.preview.info.* 键。
 */
public final class ExifInfo {

    public record Row(String label, String value) {
    }

    private ExifInfo() {
    }

    public static String exifTitle() {
        return I18n.translate("fxml.preview.info.sectionBasic");
    }

    public static String imageTitle() {
        return I18n.translate("fxml.preview.info.sectionImage");
    }

    public static String fileTitle() {
        return I18n.translate("fxml.preview.info.sectionFile");
    }

    /** 名称、拍摄时间、大小、分辨率（已知时）。 */
    public static List<Row> basicRows(PhotoItem item) {
        // Name, capture time and size go through row, not add, so they are listed even when blank.
        List<Row> rows = new ArrayList<>();
        rows.add(row("name", item.name()));
        rows.add(row("captured", item.capturedText()));
        rows.add(row("size", item.sizeText()));
        if (!item.resolutionText().isEmpty()) rows.add(row("resolution", item.resolutionText()));
        return rows;
    }

    /** 所在文件夹；路径没有上级时为 null。 */
    public static Row fileRow(PhotoItem item) {
        // Made absolute first, so a bare file name still has a parent; only a root path gives
        // null.
        var parent = item.path().toAbsolutePath().getParent();
        return parent == null ? null : row("location", parent.toString());
    }

    /**
     * 相机、镜头、曝光、光圈、ISO、焦距、软件、GPS。读不出或一项都没有时返回 null。读文件，勿在 FX 线程调用。
     */
    public static List<Row> exifRows(File file) {
        Metadata md;
        try {
            // Throwable covers unsupported formats, I/O errors and errors raised inside the
            // library alike.
            md = ImageMetadataReader.readMetadata(file);
        } catch (Throwable e) {
            return null;
        }
        List<Row> rows = new ArrayList<>();
        ExifIFD0Directory ifd0 = md.getFirstDirectoryOfType(ExifIFD0Directory.class);
        ExifSubIFDDirectory sub = md.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
        if (ifd0 != null) {
            String make = trim(ifd0.getString(ExifDirectoryBase.TAG_MAKE));
            String model = trim(ifd0.getString(ExifDirectoryBase.TAG_MODEL));
            // 型号里常已带厂商名（如 "Canon EOS R5"），不重复
            String camera = model == null ? make
                    : make == null || model.toLowerCase(Locale.ROOT).startsWith(make.toLowerCase(Locale.ROOT)) ? model
                    : make + " " + model;
            // When the model lacks the make prefix both are joined, for example "NIKON
            // CORPORATION" and "Z 6" give "NIKON CORPORATION Z 6"; with both missing no row is
            // added.
            add(rows, "camera", camera);
        }
        if (sub != null) {
            add(rows, "lens", trim(sub.getString(ExifDirectoryBase.TAG_LENS_MODEL)));
            Rational exp = sub.getRational(ExifDirectoryBase.TAG_EXPOSURE_TIME);
            if (exp != null && exp.doubleValue() > 0) {
                // 0.004 s gives "1/250 s" through Math.round(1 / 0.004); 2.5 gives "2.5 s" and
                // exactly 1 gives "1 s".
                add(rows, "exposure", exp.doubleValue() >= 1 ? new DecimalFormat("0.#").format(exp.doubleValue()) + " s"
                        : "1/" + Math.round(1 / exp.doubleValue()) + " s");
            }
            Rational fn = sub.getRational(ExifDirectoryBase.TAG_FNUMBER);
            // Always one decimal, so 2.8 gives "f/2.8" and 4 gives "f/4.0".
            if (fn != null && fn.doubleValue() > 0) add(rows, "aperture", "f/" + new DecimalFormat("0.0").format(fn.doubleValue()));
            add(rows, "iso", sub.getString(ExifDirectoryBase.TAG_ISO_EQUIVALENT));
            Rational fl = sub.getRational(ExifDirectoryBase.TAG_FOCAL_LENGTH);
            // 50 gives "50 mm" and 23.5 gives "23.5 mm".
            if (fl != null && fl.doubleValue() > 0) add(rows, "focal", new DecimalFormat("0.#").format(fl.doubleValue()) + " mm");
        }
        if (ifd0 != null) add(rows, "software", trim(ifd0.getString(ExifDirectoryBase.TAG_SOFTWARE)));
        GpsDirectory gps = md.getFirstDirectoryOfType(GpsDirectory.class);
        GeoLocation geo = gps != null ? gps.getGeoLocation() : null;
        // A 0,0 location is skipped; Locale.ROOT keeps '.' as the decimal separator in every
        // locale.
        if (geo != null && !geo.isZero()) {
            add(rows, "gps", String.format(Locale.ROOT, "%.5f, %.5f", geo.getLatitude(), geo.getLongitude()));
        }
        return rows.isEmpty() ? null : rows;
    }

    /** 格式、时长、码率；视频另有分辨率 / 视频编码 / 帧率；有音轨时音频编码 / 采样率 / 声道。 */
    public static List<Row> mediaRows(MediaInfo info, boolean isVideo) {
        List<Row> rows = new ArrayList<>();
        add(rows, "format", info.format());
        // Converted from microseconds to milliseconds for the formatter.
        if (info.durationUs() > 0) add(rows, "duration", TimeFormatter.formatDuration(info.durationUs() / 1000));
        // 128000 gives "128 kb/s"; 1500 rounds to "2 kb/s".
        if (info.bitRate() > 0) add(rows, "bitRate", Math.round(info.bitRate() / 1000.0) + " kb/s");
        // Only the first stream of each kind is shown.
        MediaInfo.Stream video = first(info, "video"), audio = first(info, "audio");
        if (isVideo && video != null) {
            // For example "1920 × 1080"; a missing dimension skips the row.
            if (video.width() > 0 && video.height() > 0) add(rows, "resolution", video.width() + " × " + video.height());
            add(rows, "videoCodec", video.codec());
            // 23.976 gives "23.98 fps" and 25 gives "25 fps".
            if (video.frameRate() > 0) add(rows, "frameRate", new DecimalFormat("0.##").format(video.frameRate()) + " fps");
        }
        // Audio rows are added for video and audio files alike when an audio stream exists.
        if (audio != null) {
            add(rows, "audioCodec", audio.codec());
            if (audio.sampleRate() > 0) add(rows, "sampleRate", audio.sampleRate() + " Hz");
            if (audio.channels() > 0) add(rows, "channels", String.valueOf(audio.channels()));
        }
        return rows;
    }

    private static MediaInfo.Stream first(MediaInfo info, String kind) {
        if (info.streams() == null) return null;
        for (MediaInfo.Stream s : info.streams()) if (kind.equals(s.kind())) return s;
        return null;
    }

    private static Row row(String key, String value) {
        return new Row(I18n.translate("fxml.preview.info." + key), value);
    }

    private static void add(List<Row> rows, String key, String value) {
        // The filter behind every optional row; row alone adds unconditionally.
        if (value != null && !value.isBlank()) rows.add(row(key, value));
    }

    private static String trim(String s) {
        // Blank becomes null so callers only need a null test, as the camera logic does.
        return s == null || s.isBlank() ? null : s.trim();
    }
}
