package org.cyrafen.controller.cell;

import java.util.List;

import org.cyrafen.model.PhotoItem;

/**
 * 分组一行：标题、照片列表与总数。
 */
public record GroupRow(String title, List<PhotoItem> photos, int total) {
}
