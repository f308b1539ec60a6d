package org.cyrafen.String.subtitle;

import java.util.ArrayDeque;

/**
 * 文本 cue 缓存：写入端加锁追加，读取端按 pts 在不可变快照上查询。
 */
public final class CueCache {

  private final ArrayDeque<Cue> cues = new ArrayDeque<>();
  private final Object lock = new Object();
  private volatile CueSnapshot snapshot = new CueSnapshot(new Cue[0]);

  public void addCue(String text, long startPtsUs, long endPtsUs) {
    synchronized (lock) {
      cues.addLast(new Cue(text, startPtsUs, endPtsUs));
      while (cues.size() > MAX_CUES) cues.pollFirst();
      // Each change builds a new array, so readers iterate a snapshot nobody mutates. The volatile
      // write publishes it without a read lock.
      snapshot = new CueSnapshot(cues.toArray(new Cue[0]));
    }
  }

  public void clear() {
    synchronized (lock) {
      cues.clear();
      snapshot = new CueSnapshot(new Cue[0]);
    }
  }

  /** 返回当前 pts 处的 cue 文本；无则空串。多条同时生效时用换行连接。 读快照不加锁。 */
  public String textAt(long ptsUs) {
    return snapshot.textAt(ptsUs);
  }

  /** 不可变快照：lock 内构建，读端无锁可见。 */
  private static final class CueSnapshot {
    private final Cue[] cues;

    CueSnapshot(Cue[] c) {
      this.cues = c;
    }

    String textAt(long ptsUs) {
      String result = null;
      for (Cue c : cues) {
        // Start is inclusive and end is exclusive, so a cue is no longer shown at exactly endUs.
        if (ptsUs < c.getStartUs() || ptsUs >= c.getEndUs()) continue;
        // Overlapping cues are joined in insertion order.
        result = (result == null) ? c.getText() : result + "\n" + c.getText();
      }
      return result != null ? result : "";
    }
  }

  /**
   * cue 数据：文本 + 起止时间(微秒)。
   * @param text 字幕文本
   * @param startUs 起始 pts(微秒)
   * @param endUs 结束 pts(微秒)
   */
  private record Cue(String text, long startUs, long endUs) {

    public String getText() {
      return text;
    }

    public long getStartUs() {
      return startUs;
    }

    public long getEndUs() {
      return endUs;
    }
  }

  /** 缓存条数上限；超出时剔除最旧项。 */
  private static final int MAX_CUES = 64;
}
