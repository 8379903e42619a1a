/*
 * Tests the index navigation, shuffle handling and uid mapping of AbstractConcatenatedTimeline
 * through Concatenation, a small subclass that finds each child's windows and periods through a
 * prefix-sum array. The tests mix empty children in with one-window children. They check first,
 * last, next and previous window indices under each repeat mode, with and without shuffling and
 * with the atomic flag. They then check that windows and periods are offset by their child's start
 * and carry uids that pair the child uid with the child's own uid.
 */
package com.google.android.exoplayer2;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.source.ShuffleOrder;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractConcatenatedTimelineTest {
    private static final int OFF = 0, ONE = 1, ALL = 2; // Player.REPEAT_MODE_*

    /** A caller's concatenation of one-window children: child i has uid i. */
    static class Concatenation extends AbstractConcatenatedTimeline {
        /**
         * Kept as given, without a copy, and read on every lookup.
         */
        final Timeline[] children;
        /**
         * Prefix sums of window counts: firsts[i] is the first concatenated index of child i, and
         * firsts[children.length] is the total. For EMPTY, single, EMPTY, single it is {0, 0, 1,
         * 1, 2}. Periods reuse these offsets, which holds only while each child has as many
         * periods as windows, as EMPTY and SinglePeriodTimeline do.
         */
        final int[] firsts;

        Concatenation(boolean isAtomic, ShuffleOrder shuffleOrder, Timeline... children) {
            super(isAtomic, shuffleOrder);
            this.children = children;
            firsts = new int[children.length + 1];
            for (int i = 0; i < children.length; i++) {
                firsts[i + 1] = firsts[i] + children[i].getWindowCount();
            }
        }

        /**
         * Scans down from the last child to the first one whose start is at most index, so an
         * empty child that shares its start with a later child is never chosen. With firsts {0, 0,
         * 1, 1, 2}, index 1 gives child 3 and index 0 gives child 1. Expects index in 0 to count -
         * 1.
         */
        private int childAt(int index) {
            int child = children.length - 1;
            while (firsts[child] > index) child--;
            return child;
        }

        @Override public int getWindowCount() { return firsts[children.length]; }
        @Override public int getPeriodCount() { return firsts[children.length]; }
        @Override protected int getChildIndexByPeriodIndex(int periodIndex) { return childAt(periodIndex); }
        @Override protected int getChildIndexByWindowIndex(int windowIndex) { return childAt(windowIndex); }
        /**
         * Any uid that is not an Integer below the child count gives -1, and the uid tests rely on
         * that for foreign and out-of-range uids.
         */
        @Override protected int getChildIndexByChildUid(Object childUid) {
            return childUid instanceof Integer && (Integer) childUid < children.length ? (Integer) childUid : -1;
        }
        @Override protected Timeline getTimelineByChildIndex(int childIndex) { return children[childIndex]; }
        @Override protected int getFirstPeriodIndexByChildIndex(int childIndex) { return firsts[childIndex]; }
        @Override protected int getFirstWindowIndexByChildIndex(int childIndex) { return firsts[childIndex]; }
        /**
         * Each child's uid is its position, so the concatenated uids built from it can be checked
         * against plain integers.
         */
        @Override protected Object getChildUidByChildIndex(int childIndex) { return childIndex; }
    }

    /**
     * A timeline with one window holding one period.
     */
    private static Timeline single() {
        return new SinglePeriodTimeline(1000, true, false, false, null, MediaItem.EMPTY);
    }

    @Test
    public void navigatesAcrossChildrenSkippingEmptyOnes() {
        // Window 0 lives in child 1 and window 1 lives in child 3, because the empty children
        // contribute no indices.
        Timeline timeline = new Concatenation(false, new ShuffleOrder.UnshuffledShuffleOrder(4),
                Timeline.EMPTY, single(), Timeline.EMPTY, single());
        assertEquals(0, timeline.getFirstWindowIndex(false));
        assertEquals(1, timeline.getLastWindowIndex(false));
        // With repeat off, stepping past either end gives -1 instead of wrapping.
        assertEquals(1, timeline.getNextWindowIndex(0, OFF, false));
        assertEquals(-1, timeline.getNextWindowIndex(1, OFF, false));
        assertEquals(-1, timeline.getPreviousWindowIndex(0, OFF, false));
        // Repeat-one stays in the window; repeat-all wraps around the whole concatenation.
        assertEquals(1, timeline.getNextWindowIndex(1, ONE, false));
        assertEquals(0, timeline.getNextWindowIndex(1, ALL, false));
        assertEquals(1, timeline.getPreviousWindowIndex(0, ALL, false));
        // With only empty children there are no windows, so there is no first index either.
        assertEquals(-1, new Concatenation(false, new ShuffleOrder.UnshuffledShuffleOrder(1), Timeline.EMPTY)
                .getFirstWindowIndex(false));
    }

    @Test
    public void shuffleOrderIsFollowedUnlessAtomic() {
        // Window order under shuffling is 2, 0, 1. Each child has one window, so this order over
        // children is also the order over windows.
        int[] order = {2, 0, 1};
        Timeline shuffled = new Concatenation(false, new ShuffleOrder.DefaultShuffleOrder(order, 0),
                single(), single(), single());
        assertEquals(2, shuffled.getFirstWindowIndex(true));
        assertEquals(1, shuffled.getLastWindowIndex(true));
        // In the order 2, 0, 1, window 2 is followed by window 0. Window 1 comes last, so with
        // repeat off it has no successor.
        assertEquals(0, shuffled.getNextWindowIndex(2, OFF, true));
        assertEquals(-1, shuffled.getNextWindowIndex(1, OFF, true));
        // Repeat-all wraps backwards from the shuffled first window 2 to the shuffled last window
        // 1.
        assertEquals(1, shuffled.getPreviousWindowIndex(2, ALL, true));

        // The same shuffle order, but an atomic timeline ignores the shuffle flag and keeps the
        // natural order 0, 1, 2.
        Timeline atomic = new Concatenation(true, new ShuffleOrder.DefaultShuffleOrder(order, 0),
                single(), single(), single());
        assertEquals(0, atomic.getFirstWindowIndex(true));
        assertEquals(1, atomic.getNextWindowIndex(0, OFF, true));
        // Repeat-one of an atomic timeline repeats the whole of it.
        assertEquals(0, atomic.getNextWindowIndex(2, ONE, true));
    }

    @Test
    public void windowsAndPeriodsAreOffsetAndCarryPairedUids() {
        // firsts is {0, 1, 1, 2}, so window and period 1 both belong to child 2.
        Timeline timeline = new Concatenation(false, new ShuffleOrder.UnshuffledShuffleOrder(3),
                single(), Timeline.EMPTY, single());
        Timeline.Window window = timeline.getWindow(1, new Timeline.Window());
        assertEquals(2, window.uid);
        assertEquals(1, window.firstPeriodIndex);
        assertEquals(1, window.lastPeriodIndex);

        // Passing true asks for the ids, so period.uid is filled in and can be compared with
        // getUidOfPeriod.
        Timeline.Period period = timeline.getPeriod(1, new Timeline.Period(), true);
        assertEquals(1, period.windowIndex);
        Object uid = timeline.getUidOfPeriod(1);
        assertEquals(uid, period.uid);
        // The concatenated uid pairs the child uid with the child's period uid, and this extracts
        // the child half, 2.
        assertEquals(2, AbstractConcatenatedTimeline.getChildTimelineUidFromConcatenatedUid(uid));
        assertEquals(1, timeline.getIndexOfPeriod(uid));
        assertEquals(1, timeline.getPeriodByUid(uid, new Timeline.Period()).windowIndex);
        // A uid that is not a concatenated pair resolves to no period.
        assertEquals(-1, timeline.getIndexOfPeriod("not a pair"));
        // A well-formed pair whose child uid 5 exceeds the three children fails in
        // getChildIndexByChildUid and also gives -1.
        assertEquals(-1, timeline.getIndexOfPeriod(AbstractConcatenatedTimeline.getConcatenatedUid(5, uid)));
    }
}
