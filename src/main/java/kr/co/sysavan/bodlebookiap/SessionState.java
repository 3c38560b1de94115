/*
 * Lazily created singleton that holds plain mutable session values: a last index that starts at
 * -1, a count, a level, ready and active switches, and three boolean flags. The getters and
 * setters store and return values with no checks or side effects.
 */
package kr.co.sysavan.bodlebookiap;

public class SessionState {

    private static SessionState instance = null;

    public static final int FLAG_FIRST = 0;
    public static final int FLAG_SECOND = 1;

    private int lastIndex = -1;
    private int count = 0;
    private boolean ready = false;
    private int level = 0;
    /**
     * Three slots indexed 0 to 2, with FLAG_FIRST and FLAG_SECOND naming the first two. Any index
     * outside 0..2 passed to setFlag, clearFlag or isFlagSet throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean[] flags = new boolean[3];
    private boolean active;

    private SessionState() {
        flags[FLAG_FIRST] = false;
        flags[FLAG_SECOND] = false;
        flags[2] = false;
    }

    public static SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }

        return instance;
    }

    public int getCount() {
        return count;
    }

    public void clearFlag(int index) {
        flags[index] = false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public void setFlag(int index) {
        flags[index] = true;
    }

    public void setReady(boolean value) {
        ready = value;
    }

    public int getLevel() {
        return level;
    }

    public boolean isFlagSet(int index) {
        return flags[index];
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean getActive() {
        return active;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public boolean getReady() {
        return ready;
    }

    public void setLevel(int level) {
        this.level = level;
    }

}
