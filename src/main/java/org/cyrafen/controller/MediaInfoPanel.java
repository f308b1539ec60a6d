/*
 * Builds the side info panel for the selected item: basic rows are added at once, then either
 * image EXIF rows or media rows are read on exifExecutor and applied on the FX thread through
 * Platform.runLater. Each of these callbacks compares the epoch that was passed to load with
 * epochLive, and drops its result if they differ, so output for an item the user has left never
 * reaches the panel. For non-image items, a tag section follows the media rows. It is one VBox
 * that is rebuilt in place as either a read-only view or an edit form. Saving calls
 * releaseForTagWrite, writes the tags on the DurationCache release queue, and on success calls
 * resumeAfterTagWrite, invalidates the cached stats, rereads the file and replaces the section.
 */
package org.cyrafen.controller;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.cyrafen.media.ExifInfo;
import org.cyrafen.media.MediaStats;
import org.cyrafen.String.metadata2.MediaInfo;
import org.cyrafen.I18n;
import org.cyrafen.core.DurationCache;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.ui.LabelFactory;
import org.cyrafen.util.CrashHandler;
import org.cyrafen.util.Id3TagWriter;
import org.cyrafen.util.Log;

/**
 * 右侧信息面板（EXIF / 媒体信息、ID3 标签）的构建与渲染。<br>
 *
 * <p>两条边界条件：
 * <ul>
 *   <li><b>切片失活</b>：所有异步回填都通过 {@code epochLive} 校验切片代次，
 *       若用户已切走就丢弃结果。</li>
 *   <li><b>元素引用</b>：loading 节点与标签区按对象引用移除，而不是按 children 下标。</li>
 * </ul>
 *
 * <p>自身不持有切片状态：所有会变化的状态都通过入参 / 供给函数读取。
 */
final class MediaInfoPanel {

    /**
     * The panel container: load clears it and every row helper appends to it, and background
     * results touch it only from inside Platform.runLater.
     */
    private final VBox exifContent;
    private final ExecutorService exifExecutor;
    /**
     * Read when each callback runs; a value different from the epoch given to load marks that
     * callback's result as stale.
     */
    private final IntSupplier epochLive;

    /**
     * Receives the user-facing message after a tag save succeeds or fails.
     */
    private final Consumer<String> hint;

    /**
     * Called with the media path just before a tag write; its counterpart below is called only
     * after a write that succeeded.
     */
    private final Consumer<Path> releaseForTagWrite;
    private final Consumer<Path> resumeAfterTagWrite;

    MediaInfoPanel(
            final VBox exifContent,
            final ExecutorService exifExecutor,
            final IntSupplier epochLive,
            final Consumer<String> hint,
            final Consumer<Path> releaseForTagWrite,
            final Consumer<Path> resumeAfterTagWrite) {
        this.exifContent = exifContent;
        this.exifExecutor = exifExecutor;
        this.epochLive = epochLive;
        this.hint = hint;
        this.releaseForTagWrite = releaseForTagWrite;
        this.resumeAfterTagWrite = resumeAfterTagWrite;
    }

    /**
     * 为 photo 填充信息面板。所有异步结果都由 epoch 校验——切片换了就丢弃。
     *
     * <p>面板上的 loading 占位是按对象引用移除的。
     */
    void load(final PhotoItem photo, final int epoch) {
        // Clearing removes rows left by the previous item; late callbacks from that item are
        // filtered by epoch, not by this clear.
        exifContent.getChildren().clear();
        addExifSectionHeader(ExifInfo.exifTitle());
        for (final ExifInfo.Row row : ExifInfo.basicRows(photo)) {
            addExifRow(row.label(), row.value());
        }

        // Images take the EXIF branch and return early; every other item falls through to the file
        // and media branch.
        if (photo.image()) {
            addExifSectionHeader(ExifInfo.imageTitle());

            // Kept in a local so the callback removes exactly this node, whatever else has been
            // appended in the meantime.
            final Label loading = LabelFactory.label("…");
            loading.getStyleClass().addAll("exif-loading", "t-meta");
            loading.setPadding(new Insets(10, 0, 10, 0));
            exifContent.getChildren().add(loading);

            final File imageFile = photo.path().toFile();
            exifExecutor.submit(() -> {
                final List<ExifInfo.Row> rows = ExifInfo.exifRows(imageFile);
                Platform.runLater(() -> {
                    if (epoch != epochLive.getAsInt()) {
                        return;
                    }
                    exifContent.getChildren().remove(loading);
                    // A null result shows the no-info message, while an empty list leaves only the
                    // section header.
                    if (rows == null) {
                        addExifNoInfo();
                        return;
                    }
                    for (final ExifInfo.Row row : rows) {
                        addExifRow(row.label(), row.value());
                    }
                });
            });
            return;
        }

        addExifSectionHeader(ExifInfo.fileTitle());
        // When fileRow is null, the file header stands alone.
        final ExifInfo.Row fileRow = ExifInfo.fileRow(photo);
        if (fileRow != null) {
            addExifRow(fileRow.label(), fileRow.value());
        }

        final Path mediaPath = photo.path();
        // Captured on the FX thread before the background read, then passed to mediaRows later.
        final boolean isVideo = photo.video();
        final Label loading = LabelFactory.label("…");
        loading.getStyleClass().addAll("exif-loading", "t-meta");
        loading.setPadding(new Insets(10, 0, 10, 0));
        exifContent.getChildren().add(loading);

        exifExecutor.submit(() -> {
            final MediaInfo info = MediaStats.readInfo(mediaPath);
            Platform.runLater(() -> {
                if (epoch != epochLive.getAsInt()) {
                    return;
                }
                exifContent.getChildren().remove(loading);
                // With null info the placeholder is still removed, but nothing is added: no
                // no-info message and no tag section.
                if (info == null) {
                    return;
                }
                for (final ExifInfo.Row row : ExifInfo.mediaRows(info, isVideo)) {
                    addExifRow(row.label(), row.value());
                }
                // Passes the same epoch along, so the tag section's save callbacks are filtered
                // against the item that built it.
                renderAudioTagSection(info, mediaPath, photo, epoch);
            });
        });
    }

    /* ===================== 基础渲染辅助 ===================== */

    private void addExifNoInfo() {
        final Label suc = LabelFactory.label(I18n.translate("fxml.preview.exif.noInfo"));
        suc.getStyleClass().addAll("exif-no-info", "t-meta");
        suc.setPadding(new Insets(10, 0, 10, 0));
        exifContent.getChildren().add(suc);
    }

    private void addExifSectionHeader(final String title) {
        final Label lbl = LabelFactory.label(title);
        lbl.getStyleClass().add("t-sub");
        lbl.setPadding(new Insets(10, 0, 4, 0));
        exifContent.getChildren().add(lbl);
    }

    /** 在指定容器追加一行"标签 : 值"；ID3 标签区复用。 */
    private static void appendInfoRow(final VBox container, final String label, final String value) {
        final HBox row = new HBox(12);
        row.getStyleClass().add("exif-row");
        row.setPadding(new Insets(6, 0, 6, 0));
        final Label l = LabelFactory.label(label);
        l.getStyleClass().addAll("exif-label", "t-label");
        l.setMinWidth(80);
        final Label v = LabelFactory.label(value != null ? value : "");
        v.getStyleClass().addAll("exif-value", "t-body");
        v.setWrapText(true);
        HBox.setHgrow(v, Priority.ALWAYS);
        row.getChildren().addAll(l, v);
        container.getChildren().add(row);
    }

    private void addExifRow(final String label, final String value) {
        appendInfoRow(exifContent, label, value);
    }

    /* ===================== ID3 标签（音频）===================== */

    /**
     * 在 EXIF 面板追加音频 ID3 标签区：有标签就展示，mp3 一律带"编辑"入口；
     * 非 mp3 且无标签的文件不显示此区。
     *
     * <p>两种内部视图复用同一个 {@code tagBox}：
     * <ul>
     *   <li><b>展示态</b>：标题行（mp3 带"编辑"按钮）+ 标签行（无值隐藏，mp3 除外）</li>
     *   <li><b>编辑态</b>：输入框 + 保存/取消；取消就地回展示，保存成功后重读并就地重渲</li>
     * </ul>
     *
     * <p>写回失败按 {@link Id3TagWriter.TagException#getReasonCode} 映射 i18n 文案提示。
     */
    private void renderAudioTagSection(final MediaInfo mi, final Path mediaPath,
            final PhotoItem photo, final int epoch) {
        // Matched case-insensitively, so an extension of "MP3" also enables editing.
        final boolean mp3 = "mp3".equalsIgnoreCase(photo.extension());
        // A field counts as present when it is non-null, so an empty string still makes the
        // section appear.
        final boolean hasTags = mi.title() != null || mi.artist() != null || mi.album() != null
                || mi.genre() != null || mi.date() != null || mi.track() != null;
        if (!mp3 && !hasTags) {
            // 无标签且非 mp3：不显示标签区
            return;
        }

        // Held by reference so a successful save can remove this exact box from exifContent before
        // appending its replacement.
        final VBox tagBox = new VBox();
        exifContent.getChildren().add(tagBox);

        // A one-element array lets renderView's edit button call renderEdit, which can only be
        // assigned afterwards because renderEdit itself refers to renderView.
        final Runnable[] renderEdit = new Runnable[1];
        final Runnable renderView = () -> {
            // setAll() with no arguments empties the box, so each switch of state rebuilds its
            // contents from scratch.
            tagBox.getChildren().setAll();
            // 标题行：mp3 带编辑按钮，否则仅标题
            final Label header = LabelFactory.label(I18n.translate("fxml.preview.info.sectionTags"));
            header.getStyleClass().add("t-sub");
            if (mp3) {
                final Button editBtn = new Button(I18n.translate("preview.tag.edit"));
                editBtn.getStyleClass().add("btn");
                editBtn.setOnAction(e -> renderEdit[0].run());
                final HBox head = new HBox(12, header, editBtn);
                head.setPadding(new Insets(10, 0, 4, 0));
                head.setAlignment(Pos.CENTER_LEFT);
                tagBox.getChildren().add(head);
            } else {
                header.setPadding(new Insets(10, 0, 4, 0));
                tagBox.getChildren().add(header);
            }
            // 标签行：有值就加；mp3 即便无值也常驻
            appendTagRow(tagBox, I18n.translate("fxml.preview.info.tagTitle"), mi.title(), mp3);
            appendTagRow(tagBox, I18n.translate("fxml.preview.info.tagArtist"), mi.artist(), mp3);
            appendTagRow(tagBox, I18n.translate("fxml.preview.info.tagAlbum"), mi.album(), mp3);
            appendTagRow(tagBox, I18n.translate("fxml.preview.info.tagGenre"), mi.genre(), mp3);
            appendTagRow(tagBox, I18n.translate("fxml.preview.info.tagYear"), mi.date(), mp3);
            appendTagRow(tagBox, I18n.translate("fxml.preview.info.tagTrack"), mi.track(), mp3);
        };

        renderEdit[0] = () -> {
            tagBox.getChildren().setAll();
            final Label header = LabelFactory.label(
                    I18n.translate("fxml.preview.info.sectionTags") + " · " + I18n.translate("preview.tag.editHint"));
            header.getStyleClass().add("t-sub");
            header.setPadding(new Insets(10, 0, 4, 0));
            tagBox.getChildren().add(header);

            // Fields start from the current tag values, with null shown as empty text.
            final TextField tTitle = new TextField(nvl(mi.title()));
            final TextField tArtist = new TextField(nvl(mi.artist()));
            final TextField tAlbum = new TextField(nvl(mi.album()));
            final TextField tGenre = new TextField(nvl(mi.genre()));
            final TextField tYear = new TextField(nvl(mi.date()));
            final TextField tTrack = new TextField(nvl(mi.track()));
            appendTagEditRow(tagBox, I18n.translate("fxml.preview.info.tagTitle"), tTitle);
            appendTagEditRow(tagBox, I18n.translate("fxml.preview.info.tagArtist"), tArtist);
            appendTagEditRow(tagBox, I18n.translate("fxml.preview.info.tagAlbum"), tAlbum);
            appendTagEditRow(tagBox, I18n.translate("fxml.preview.info.tagGenre"), tGenre);
            appendTagEditRow(tagBox, I18n.translate("fxml.preview.info.tagYear"), tYear);
            appendTagEditRow(tagBox, I18n.translate("fxml.preview.info.tagTrack"), tTrack);

            final Button saveBtn = new Button(I18n.translate("preview.tag.save"));
            final Button cancelBtn = new Button(I18n.translate("preview.tag.cancel"));
            saveBtn.getStyleClass().add("btn");
            cancelBtn.getStyleClass().add("btn");
            final HBox btnRow = new HBox(8, saveBtn, cancelBtn);
            btnRow.setPadding(new Insets(8, 0, 4, 0));
            tagBox.getChildren().add(btnRow);

            cancelBtn.setOnAction(e -> renderView.run());
            saveBtn.setOnAction(e -> {
                // Both buttons stay disabled while the write is in flight. They are re-enabled
                // only on failure; after a success the whole box is replaced.
                saveBtn.setDisable(true);
                cancelBtn.setDisable(true);
                // Field text is read on the FX thread before the work is queued; empty strings are
                // passed through unchanged.
                final Id3TagWriter.TagFields fields = new Id3TagWriter.TagFields(
                        tTitle.getText(), tArtist.getText(), tAlbum.getText(),
                        tGenre.getText(), tYear.getText(), tTrack.getText());
                // 写标签前先释放该文件
                releaseForTagWrite.accept(mediaPath);
                // Queued on the release thread, behind the player release that the line above
                // queued, so the file is closed before it is rewritten.
                DurationCache.submitRelease(() -> {
                    Throwable err = null;
                    try {
                        Id3TagWriter.writeTags(mediaPath, fields);
                    } catch (Throwable t) {
                        CrashHandler.handleFatal(t);
                        err = t;
                        Log.error(() -> "[PV-TAG] 写回失败: " + mediaPath.getFileName()
                                + " " + t.getClass().getSimpleName() + ": " + t.getMessage(), t);
                    }
                    final Throwable finalErr = err;
                    Platform.runLater(() -> {
                        if (epoch != epochLive.getAsInt()) {
                            return;
                        }
                        // On failure the edit form stays up with its typed values, so the user can
                        // retry or cancel.
                        if (finalErr != null) {
                            saveBtn.setDisable(false);
                            cancelBtn.setDisable(false);
                            hint.accept(saveFailHint(finalErr));
                            return;
                        }
                        // 写成功：交还该文件
                        resumeAfterTagWrite.accept(mediaPath);
                        // 使缓存失效，重读整份元数据
                        MediaStats.invalidate(mediaPath);
                        hint.accept(I18n.translate("preview.tag.saved"));
                        // The reread runs on exifExecutor, as the initial load does, and the stale
                        // check is repeated when it returns.
                        exifExecutor.submit(() -> {
                            final MediaInfo refreshed = MediaStats.readInfo(mediaPath);
                            Platform.runLater(() -> {
                                if (epoch != epochLive.getAsInt()) {
                                    return;
                                }
                                // 按对象引用移除旧标签区，而非按下标
                                exifContent.getChildren().remove(tagBox);
                                // If the reread returns null, the old section has already been
                                // removed and no tag section is shown.
                                if (refreshed != null) {
                                    renderAudioTagSection(refreshed, mediaPath, photo, epoch);
                                }
                            });
                        });
                    });
                });
            });
        };
        // Every section starts in the view state.
        renderView.run();
    }

    /** 按写标签失败的 reasonCode 映射到 i18n 提示。 */
    private static String saveFailHint(final Throwable err) {
        // A reason code is used only for TagException. Any other throwable, a null code or an
        // unknown code falls back to the generic message; for example, a TagException with
        // "corrupt" maps to saveFailCorrupt.
        final String code = err instanceof Id3TagWriter.TagException te ? te.getReasonCode() : null;
        if (code == null) {
            return I18n.translate("preview.tag.saveFail");
        }
        return switch (code) {
            case "readonly" -> I18n.translate("preview.tag.saveFailReadonly");
            case "old-version" -> I18n.translate("preview.tag.saveFailOldVersion");
            case "new-version" -> I18n.translate("preview.tag.saveFailNewVersion");
            case "corrupt" -> I18n.translate("preview.tag.saveFailCorrupt");
            default -> I18n.translate("preview.tag.saveFail");
        };
    }

    /** 展示态一行：mp3 即便无值也写一行（占位），否则无值跳过（复用 {@link #appendInfoRow}）。 */
    private static void appendTagRow(final VBox container, final String label, final String value,
            final boolean mp3) {
        // For non-mp3 files a null value drops the row; for mp3 files a null reaches appendInfoRow
        // and is shown as an empty value.
        if (!mp3 && value == null) {
            return;
        }
        appendInfoRow(container, label, value);
    }

    /** 编辑态一行：label + TextField（替换 value label）。 */
    private static void appendTagEditRow(final VBox container, final String label, final TextField field) {
        // Same layout as appendInfoRow, with tighter padding and centre alignment so the label
        // lines up with the text field.
        final HBox row = new HBox(12);
        row.getStyleClass().add("exif-row");
        row.setPadding(new Insets(4, 0, 4, 0));
        row.setAlignment(Pos.CENTER_LEFT);
        final Label l = LabelFactory.label(label);
        l.getStyleClass().addAll("exif-label", "t-label");
        l.setMinWidth(80);
        field.getStyleClass().add("exif-tag-field");
        HBox.setHgrow(field, Priority.ALWAYS);
        row.getChildren().addAll(l, field);
        container.getChildren().add(row);
    }

    /**
     * Used so that edit fields never start from null.
     */
    private static String nvl(final String s) {
        return s == null ? "" : s;
    }
}
