/*
 * Holds two time windows and tests whether a timestamp lies in either one.
 */
package kr.co.sysavan.bodlebookiap.recommend;

class TimeRanges {
    private long firstStart;
    private long firstEnd;
    private long secondStart;
    private long secondEnd;

    public long getSecondStart() {
        return secondStart;
    }

    public void setFirstRange(long start, long end) {
        firstStart = start;
        firstEnd = end;
    }

    public boolean isInFirstRange(long time) {
        // Half-open: with start 100 and end 200, 100 is inside and 200 is not; unset ranges run
        // from 0 to 0 and contain nothing.
        return firstStart <= time && time < firstEnd;
    }

    public void setSecondRange(long start, long end) {
        secondStart = start;
        secondEnd = end;
    }

    public boolean isInSecondRange(long time) {
        return secondStart <= time && time < secondEnd;
    }
}
