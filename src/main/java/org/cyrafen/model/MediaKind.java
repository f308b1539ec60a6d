package org.cyrafen.model;

/**
 * 媒体类型. 数据库按名称存储 (photos.kind = 'IMAGE' / 'VIDEO' / 'AUDIO').
 */
public enum MediaKind {
    IMAGE,
    VIDEO,
    AUDIO
}
