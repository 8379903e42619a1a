package com.google.android.exoplayer2;

import android.util.Pair;

import com.google.android.exoplayer2.source.ShuffleOrder;

import util.Checks;

/**
 * Abstract base class for the timeline of a concatenation of multiple timelines.
 */
public abstract class AbstractConcatenatedTimeline extends Timeline {

  private final ShuffleOrder shuffleOrder;
  private final boolean isAtomic;
  private final int childCount;

  /**
   * @param isAtomic Whether the concatenated timeline should be treated as atomic.
   * @param shuffleOrder The {@link ShuffleOrder} for the concatenated timeline.
   */
  public AbstractConcatenatedTimeline(boolean isAtomic, ShuffleOrder shuffleOrder) {
    this.isAtomic = isAtomic;
    this.shuffleOrder = shuffleOrder;
    // The child count comes from the shuffle order, so the order must cover exactly the children.
    this.childCount = shuffleOrder.getLength();
  }

  // Abstract methods.

  protected abstract int getChildIndexByPeriodIndex(int periodIndex);

  protected abstract int getChildIndexByWindowIndex(int windowIndex);

  protected abstract int getChildIndexByChildUid(Object childUid);

  protected abstract Timeline getTimelineByChildIndex(int childIndex);

  protected abstract int getFirstPeriodIndexByChildIndex(int childIndex);

  protected abstract int getFirstWindowIndexByChildIndex(int childIndex);

  protected abstract Object getChildUidByChildIndex(int childIndex);

  // Internal methods.

  private int getNextChildIndex(int childIndex, boolean shuffleModeEnabled) {
    // Without shuffle, -1 marks the end after the last child. The callers' loops stop on -1, so
    // the shuffle order must return -1 at its end too.
    return shuffleModeEnabled
        ? shuffleOrder.getNextIndex(childIndex)
        : childIndex < childCount - 1 ? childIndex + 1 : -1;
  }

  private int getPreviousChildIndex(int childIndex, boolean shuffleModeEnabled) {
    return shuffleModeEnabled
        ? shuffleOrder.getPreviousIndex(childIndex)
        : childIndex > 0 ? childIndex - 1 : -1;
  }

  /**
   * Concatenated uids are Pair(child uid, period uid in child). getConcatenatedUid builds the
   * pair, getChildTimelineUidFromConcatenatedUid reads the child part and
   * getChildPeriodUidFromConcatenatedUid reads the period part.
   */
  public static Object getChildPeriodUidFromConcatenatedUid(Object concatenatedUid) {
    return ((Pair<?, ?>) concatenatedUid).second;
  }

  public static Object getChildTimelineUidFromConcatenatedUid(Object concatenatedUid) {
    return ((Pair<?, ?>) concatenatedUid).first;
  }

  public static Object getConcatenatedUid(Object childUid, Object periodUid) {
    return Pair.create(childUid, periodUid);
  }

  // Public methods.

  @Override
  public int getFirstWindowIndex(boolean shuffleModeEnabled) {
    // An empty concatenation has no windows and returns -1.
    if (childCount == 0) {
      return -1;
    }
    // Atomic timelines ignore shuffle, so the first window is always taken in child order.
    if (isAtomic) {
      shuffleModeEnabled = false;
    }
    // Find next non-empty timeline.
    int firstChildIndex = shuffleModeEnabled ? shuffleOrder.getFirstIndex() : 0;
    // Skips empty children. If every remaining child is empty, the result is -1.
    while (getTimelineByChildIndex(firstChildIndex).isEmpty()) {
      firstChildIndex = getNextChildIndex(firstChildIndex, shuffleModeEnabled);
      if (firstChildIndex == -1) {
        return -1;
      }
    }
    return getFirstWindowIndexByChildIndex(firstChildIndex)
        + getTimelineByChildIndex(firstChildIndex).getFirstWindowIndex(shuffleModeEnabled);
  }

  @Override
  public int getLastWindowIndex(boolean shuffleModeEnabled) {
    if (childCount == 0) {
      return -1;
    }
    if (isAtomic) {
      shuffleModeEnabled = false;
    }
    // Find previous non-empty timeline.
    int lastChildIndex = shuffleModeEnabled ? shuffleOrder.getLastIndex() : childCount - 1;
    while (getTimelineByChildIndex(lastChildIndex).isEmpty()) {
      lastChildIndex = getPreviousChildIndex(lastChildIndex, shuffleModeEnabled);
      if (lastChildIndex == -1) {
        return -1;
      }
    }
    return getFirstWindowIndexByChildIndex(lastChildIndex)
        + getTimelineByChildIndex(lastChildIndex).getLastWindowIndex(shuffleModeEnabled);
  }

  @Override
  public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
    if (isAtomic) {
      // An atomic timeline is never shuffled; repeat-one (1) becomes repeat-all (2).
      if (repeatMode == Player.REPEAT_MODE_ONE) {
        repeatMode = Player.REPEAT_MODE_ALL;
      }
      shuffleModeEnabled = false;
    }
    // Find the next window in this timeline.
    int childIndex = getChildIndexByWindowIndex(windowIndex);
    // Window indices are offset per child. For example, if the child starts at window 3, window 5 becomes
    // index 2 in that child, and the child's result is shifted back by 3.
    int firstWindowIndexInChild = getFirstWindowIndexByChildIndex(childIndex);
    int nextWindowIndexInChild =
        getTimelineByChildIndex(childIndex)
            .getNextWindowIndex(
                windowIndex - firstWindowIndexInChild,
                /* Repeat-all (2) wraps around across children, so the child gets repeat-off (0). */
                repeatMode != Player.REPEAT_MODE_ALL ? repeatMode : Player.REPEAT_MODE_OFF,
                shuffleModeEnabled);
    if (nextWindowIndexInChild != -1) {
      // Next window found in current child.
      return firstWindowIndexInChild + nextWindowIndexInChild;
    }
    // Find next window in subsequent child.
    int nextChildIndex = getNextChildIndex(childIndex, shuffleModeEnabled);
    // Empty children are skipped. The loop ends at -1 when no later child has windows.
    while (nextChildIndex != -1 && getTimelineByChildIndex(nextChildIndex).isEmpty()) {
      nextChildIndex = getNextChildIndex(nextChildIndex, shuffleModeEnabled);
    }
    if (nextChildIndex != -1) {
      return getFirstWindowIndexByChildIndex(nextChildIndex) + getTimelineByChildIndex(nextChildIndex).getFirstWindowIndex(shuffleModeEnabled);
    }
    // No next window found.
    if (repeatMode == Player.REPEAT_MODE_ALL) {
      return getFirstWindowIndex(shuffleModeEnabled);
    }
    return -1;
  }

  @Override
  public int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
    if (isAtomic) {
      // An atomic timeline is never shuffled; repeat-one (1) becomes repeat-all (2).
      if (repeatMode == Player.REPEAT_MODE_ONE) {
        repeatMode = Player.REPEAT_MODE_ALL;
      }
      shuffleModeEnabled = false;
    }
    // Find the previous window in this timeline.
    int childIndex = getChildIndexByWindowIndex(windowIndex);
    int firstWindowIndexInChild = getFirstWindowIndexByChildIndex(childIndex);
    int previousWindowIndexInChild =
        getTimelineByChildIndex(childIndex)
            .getPreviousWindowIndex(
                windowIndex - firstWindowIndexInChild,
                /* Repeat-all (2) wraps around across children, so the child gets repeat-off (0). */
                repeatMode != Player.REPEAT_MODE_ALL ? repeatMode : Player.REPEAT_MODE_OFF,
                shuffleModeEnabled);
    if (previousWindowIndexInChild != -1) {
      // Previous window found in current child.
      return firstWindowIndexInChild + previousWindowIndexInChild;
    }
    // Find previous window in previous child.
    int previousChildIndex = getPreviousChildIndex(childIndex, shuffleModeEnabled);
    while (previousChildIndex != -1 && getTimelineByChildIndex(previousChildIndex).isEmpty()) {
      previousChildIndex = getPreviousChildIndex(previousChildIndex, shuffleModeEnabled);
    }
    if (previousChildIndex != -1) {
      return getFirstWindowIndexByChildIndex(previousChildIndex)
          + getTimelineByChildIndex(previousChildIndex).getLastWindowIndex(shuffleModeEnabled);
    }
    // No previous window found.
    if (repeatMode == Player.REPEAT_MODE_ALL) {
      // With repeat-all, the search wraps to the last window of the whole concatenation.
      return getLastWindowIndex(shuffleModeEnabled);
    }
    return -1;
  }

  @Override
  public final Window getWindow(
      int windowIndex, Window window, long defaultPositionProjectionUs) {
    int childIndex = getChildIndexByWindowIndex(windowIndex);
    int firstWindowIndexInChild = getFirstWindowIndexByChildIndex(childIndex);
    int firstPeriodIndexInChild = getFirstPeriodIndexByChildIndex(childIndex);
    getTimelineByChildIndex(childIndex).getWindow(
        windowIndex - firstWindowIndexInChild, window, defaultPositionProjectionUs);
    Object newUid = getChildUidByChildIndex(childIndex);
    // A child's SINGLE_WINDOW_UID is replaced by the child uid alone. Any other uid is paired with
    // the child uid so that it is unique across children.
    if (!Window.SINGLE_WINDOW_UID.equals(window.uid)) {
      newUid = getConcatenatedUid(newUid, window.uid);
    }
    window.uid = newUid;
    // Shifts the child's period range into concatenated period indices.
    window.firstPeriodIndex += firstPeriodIndexInChild;
    window.lastPeriodIndex += firstPeriodIndexInChild;
    return window;
  }

  @Override
  public final int getIndexOfPeriod(Object uid) {
    // Only Pair uids built by getConcatenatedUid can match. Any other uid yields -1.
    if (!(uid instanceof Pair)) {
      return -1;
    }
    Object childUid = getChildTimelineUidFromConcatenatedUid(uid);
    Object periodUid = getChildPeriodUidFromConcatenatedUid(uid);
    int childIndex = getChildIndexByChildUid(childUid);
    if (childIndex == -1) {
      return -1;
    }
    int periodIndexInChild = getTimelineByChildIndex(childIndex).getIndexOfPeriod(periodUid);
    // A -1 from the child is passed through rather than offset.
    return periodIndexInChild == -1 ? -1
        : (getFirstPeriodIndexByChildIndex(childIndex) + periodIndexInChild);
  }

  @Override
  public final Period getPeriod(int periodIndex, Period period,
      boolean setIds) {
    int childIndex = getChildIndexByPeriodIndex(periodIndex);
    int firstWindowIndexInChild = getFirstWindowIndexByChildIndex(childIndex);
    int firstPeriodIndexInChild = getFirstPeriodIndexByChildIndex(childIndex);
    getTimelineByChildIndex(childIndex).getPeriod(
        periodIndex - firstPeriodIndexInChild, period, setIds);
    period.windowIndex += firstWindowIndexInChild;
    if (setIds) {
      period.uid = getConcatenatedUid(
          getChildUidByChildIndex(childIndex), Checks.notNull(period.uid));
    }
    return period;
  }

  @Override
  public final Period getPeriodByUid(Object uid, Period period) {
    // Unlike getIndexOfPeriod, there is no Pair check here: the uid is cast to Pair, so a non-Pair uid throws
    // ClassCastException.
    Object childUid = getChildTimelineUidFromConcatenatedUid(uid);
    Object periodUid = getChildPeriodUidFromConcatenatedUid(uid);
    int childIndex = getChildIndexByChildUid(childUid);
    int firstWindowIndexInChild = getFirstWindowIndexByChildIndex(childIndex);
    getTimelineByChildIndex(childIndex).getPeriodByUid(periodUid, period);
    period.windowIndex += firstWindowIndexInChild;
    // Stores the full concatenated uid, matching the form that getPeriod writes when setIds is
    // true.
    period.uid = uid;
    return period;
  }

  @Override
  public final Object getUidOfPeriod(int periodIndex) {
    int childIndex = getChildIndexByPeriodIndex(periodIndex);
    int firstPeriodIndexInChild = getFirstPeriodIndexByChildIndex(childIndex);
    Object periodUidInChild = getTimelineByChildIndex(childIndex).getUidOfPeriod(periodIndex - firstPeriodIndexInChild);
    // Builds the same pair form as getPeriod, so getIndexOfPeriod can map the uid back to this
    // index.
    return getConcatenatedUid(getChildUidByChildIndex(childIndex), periodUidInChild);
  }
}
