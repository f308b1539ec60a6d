/*
 * Static layout helpers that decide how far subtitle text must move vertically. dipToPx converts a
 * gap in device-independent pixels into frame pixels. computeGapBox groups text boxes, given as
 * [top, bottom] pixel pairs, into bands and picks the lowest band. It returns a LayoutResult
 * holding that band's shift and its top edge as the anchor.
 */
package org.cyrafen.String.subtitle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 字幕避让计算，全静态：DIP 间距换算为帧像素，以及按文字框算出字幕的纵向平移量。
 */
public final class SubtitleLayout {

  private SubtitleLayout() {}

  /** 间距(DIP) -> 帧像素：按帧高与显示高度(DIP)之比缩放；显示高度 ≤ 1 时直接取整。 */
  public static int dipToPx(int frameH, double displayedDipH, double gapDip) {
    if (frameH <= 0 || gapDip <= 0) return 0;
    if (displayedDipH <= 1.0) return (int) Math.round(gapDip);
    // Example: frameH 1080, displayedDipH 540 and gapDip 10 give 10 * 1080 / 540 = 20 px.
    return (int) Math.round(gapDip * frameH / displayedDipH);
  }

  /** 平移结果：平移像素量 + 被平移段的顶边像素。 */
  public record LayoutResult(int shiftPx, int anchorPx) {
    /** 无需平移。 */
    public static final LayoutResult EMPTY = new LayoutResult(0, Integer.MIN_VALUE);

    public boolean isZeroShift() {
      return shiftPx == 0;
    }

    public boolean reachesAnchor(int top) {
      // The zero-shift test runs first, which keeps anchorPx - 1 from overflowing for EMPTY; the
      // one-pixel slack counts a top just above the anchor as reached.
      return shiftPx != 0 && top >= anchorPx - 1;
    }

    public int getShiftPx() {
      return shiftPx;
    }

    public int getAnchorPx() {
      return anchorPx;
    }
  }

  /**
   * 按 top 排序后，把间隙不超过当前段高 60% 的文字框合并成段，取底边最低的一段；
   * 该段底边低于帧高 70% 时，算出使其底边距帧底 secondLineGapPx 的平移量。
   */
  public static LayoutResult computeGapBox(int h, List<int[]> livingBoxes, int secondLineGapPx) {
    if (h <= 0 || secondLineGapPx <= 0 || livingBoxes == null || livingBoxes.isEmpty()) {
      return LayoutResult.EMPTY;
    }
    List<int[]> sorted = new ArrayList<>(livingBoxes);
    // Sorting a copy leaves the caller's list in its original order.
    sorted.sort(Comparator.comparingInt(a -> a[0]));

    int bestTop = sorted.get(0)[0];
    int bestBottom = sorted.get(0)[1];
    int tailTop = bestTop;
    int tailBottom = bestBottom;
    for (int i = 1; i < sorted.size(); i++) {
      int[] b = sorted.get(i);
      int tailH = Math.max(1, tailBottom - tailTop);
      // Overlapping boxes give a negative gap, so they always merge into the current band.
      if (b[0] - tailBottom <= tailH * MERGE_GAP_RATIO) {
        if (b[1] > tailBottom) tailBottom = b[1];
      } else {
        if (tailBottom > bestBottom) {
          bestTop = tailTop;
          bestBottom = tailBottom;
        }
        tailTop = b[0];
        tailBottom = b[1];
      }
    }
    if (tailBottom > bestBottom) {
      bestTop = tailTop;
      bestBottom = tailBottom;
    }
    // A lowest band that ends above 70% of the frame height is left where it is.
    if (bestBottom < h * MIN_HEIGHT_RATIO) return LayoutResult.EMPTY;

    // 让最低段的底边到帧底恰好 secondLineGapPx。
    int shift = h - secondLineGapPx - bestBottom;
    if (shift < 0 && bestTop + shift < 0) shift = -bestTop; // 上移不超出帧顶
    // This clamps the shift so the shifted bottom never goes below the frame bottom.
    if (bestBottom + shift > h) shift = h - bestBottom;
    if (Math.abs(shift) < 1) return LayoutResult.EMPTY;
    // Example with h 1000 and a gap of 40: boxes [800,840] and [850,890] merge because 10 ≤ 24,
    // bottom 890 passes 700, and the shift 1000 - 40 - 890 = 70 gives LayoutResult(70, 800).
    return new LayoutResult(shift, bestTop);
  }

  private static final double MIN_HEIGHT_RATIO = 0.70;
  private static final double MERGE_GAP_RATIO = 0.60;
}
