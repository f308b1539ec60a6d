package org.cyrafen.controller.cell;

import java.util.List;

/**
 * 网格方向光标移动：向左/向右平直跳 ±1。
 *
 * <p>多 section 扁平 index 寻址：各 section 独立按 {@code cols} 列排布、段尾
 * 不满一行自然留空；{@code blockSizes} 为各 section 的图片数。纯算法、与 FX 无关。
 */
public final class GridNav {

    private GridNav() {}

    /** 方向。 */
    public enum Direction {
        LEFT, RIGHT, UP, DOWN
    }

    /**
     * 计算方向移动后的新扁平 index。
     *
     * @param blockSizes 各 section 图片数
     * @param cols       网格列数（>= 1）
     * @param idx        当前扁平 index
     * @param dir        方向
     * @return 新 index（无法移动时返回原 index）
     */
    public static int move(List<Integer> blockSizes, int cols, int idx, Direction dir) {
        // Bad input leaves the cursor where it is.
        if (blockSizes == null || blockSizes.isEmpty() || cols <= 0 || idx < 0) return idx;

        // 定位所在 section 与段内偏移
        int block = -1;
        int rem = idx;
        // Walks sections to find the one holding idx; e.g. sizes [5,3], cols 4, idx 6 gives block
        // 1, rem 1, r 0, c 1.
        for (int b = 0; b < blockSizes.size(); b++) {
            int size = blockSizes.get(b);
            if (rem < size) { block = b; break; }
            rem -= size;
        }
        if (block < 0) return idx;   // idx 超出总数
        int r = rem / cols;
        int c = rem % cols;
        int size = blockSizes.get(block);

        return switch (dir) {
            // Left and right move through the flat index, crossing section ends freely.
            case LEFT  -> idx > 0 ? idx - 1 : idx;
            case RIGHT -> idx + 1 < total(blockSizes) ? idx + 1 : idx;
            case UP -> {
                if (r > 0) yield idx - cols;
                // 跨段上移：进上一块的最后一行，保持列（短则夹到该行末位）
                if (block == 0) yield idx;
                int prevSize = blockSizes.get(block - 1);
                // Offset of the first item in the previous section's last row; prevSize 5, cols 4
                // gives 4.
                int prevLastRow = ((Math.max(1, prevSize) - 1) / cols) * cols;
                // Clamps the column to that row's last item; with prevSize 5 only column 0 exists,
                // so [5,3], idx 6 moves up to 4.
                int col = Math.min(c, prevSize - prevLastRow - 1);
                yield prefix(blockSizes, block - 1) + prevLastRow + col;
            }
            case DOWN -> {
                // 本段还有更低一行则直接下移
                if ((r + 1) * cols + c < size) yield idx + cols;
                // 跨段下移：落到下一块首行，保持列（短则夹到末位）
                if (block + 1 >= blockSizes.size()) yield idx;
                int nextSize = blockSizes.get(block + 1);
                int col = Math.min(c, Math.max(0, nextSize - 1));
                yield prefix(blockSizes, block + 1) + col;
            }
        };
    }

    /**
     * Sum of the sizes before section upTo, i.e. the flat index where that section starts.
     */
    private static int prefix(List<Integer> blockSizes, int upTo) {
        int sum = 0;
        for (int i = 0; i < upTo; i++) sum += blockSizes.get(i);
        return sum;
    }

    private static int total(List<Integer> blockSizes) {
        return prefix(blockSizes, blockSizes.size());
    }
}
