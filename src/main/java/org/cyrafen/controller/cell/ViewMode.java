/*
 * Browsing modes for the main area: timeline, large icons or detail list.
 */
package org.cyrafen.controller.cell;

/**
 * 主区浏览模式。
 */
public enum ViewMode {
    TIMELINE,
    LARGE_ICONS,
    DETAIL_LIST
}
