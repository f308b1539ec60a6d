package org.cyrafen.model;

/**
 * 一张图片的视觉指纹: phash / dhash 各 64 位, chash 32 位 (颜色直方图).
 * size 与 modified 记录计算时的文件状态, 文件变化后该条目作废.
 */
public record PhotoHash(long phash, long dhash, long chash, long size, long modified) {
}
