/*
 * Holds a playback queue of song ids, a cursor into it and a play mode, and can save and restore
 * them as JSON. setPlaylist builds the queue from a clicked book id and a checked list. next and
 * previous move the cursor, and getCurrentItem resolves the id at the cursor through DataManager.
 * toJson writes the same keys the String constructor reads, so a state can round-trip through
 * storage.
 */
package kr.co.sysavan.bodlebookiap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.sysavan.bodlebookiap.album.AlbumItem;
import kr.co.sysavan.bodlebookiap.album.MyAlbumStore;
import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayMovieInfo {

    public enum PlayMode {
        General, PlayAll
    }

    private ArrayList<Integer> items = new ArrayList<>();
    /**
     * NO_INDEX (-1) means no item is selected. getCurrentItem needs a valid index first, which
     * setPlaylist or a parsed JSON state provides.
     */
    private int playIndex = NO_INDEX;
    private PlayMode playMode = PlayMode.General;

    final static String TAG = "PlayMovieInfo";
    public static final int NO_INDEX = -1;

    public PlayMovieInfo(String json) {
        this.items = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(json);
            this.playIndex = obj.getInt("playindex");
            // playmode is stored as an enum ordinal: 0 is General, 1 is PlayAll.
            PlayMode mode = PlayMode.values()[obj.getInt("playmode")];
            this.playMode = mode;
            JSONArray itemArray = obj.getJSONArray("items");
            for (int i = 0; i < itemArray.length(); i++) {
                this.items.add(itemArray.getInt(i));
            }
        } catch (Exception e) {
            // On a parse failure, fields read before the error keep their parsed values and the
            // rest keep their defaults.
            Logger.error(TAG, "", e);
        }

    }

    public PlayMovieInfo() {
        this.items = new ArrayList<>();
        this.playIndex = NO_INDEX;
    }

    public AlbumItem getCurrentItem() {
        // Looks up the id at playIndex, so playIndex must lie inside items.
        return DataManager.getInstance().findSong(this.items.get(this.playIndex));
    }

    /**
     * @param bookId           재생할 북아이디
     * @param checkedPlayLists 체크된 동화책 리스트
     * @param shuffle          셔플 모드 플레이 모드가 palyAll인경우에는 전체 동화책 리스트를 체크된 동화책 중에서 셔플한다.
     * @return 재생할 항목이 있으면 true
     */
    public boolean setPlaylist(int bookId, List<Integer> checkedPlayLists, boolean shuffle) {
        this.playIndex = 0;
        boolean hasItems = false;
        // A bookId of -1 means "play all checked books". Any other id starts from that book.
        if (bookId == -1) {
            this.playMode = PlayMode.PlayAll;
        } else {
            this.playMode = PlayMode.General;
        }

        ArrayList<Integer> candidates = new ArrayList<>();
        if (bookId != -1) {
            if (!MyAlbumStore.isSelected(bookId)) {
                candidates.add(bookId);
            } else {
                // Rotates the checked list so it starts at the clicked book. For example, checked
                // [3,5,7,9] with bookId 7 gives index 2, then [7,9] plus [3,5], so the queue order
                // is [7,9,3,5].
                int id = checkedPlayLists.indexOf(bookId);
                candidates.addAll(checkedPlayLists.subList(id, checkedPlayLists.size()));
                checkedPlayLists = checkedPlayLists.subList(0, id);
                candidates.addAll(checkedPlayLists);
            }
        } else {
            candidates.addAll(checkedPlayLists);
        } // end of if-else


        // 전체적으로 seleted가 on인것만 담음.
        items.clear();
        for (Integer candidate : candidates) {
            int itemId = candidate;
            AlbumItem item = DataManager.getInstance().findSong(itemId);
            // Keeps only ids that resolve to an album item whose isChecked() is true.
            if (item != null && item.isChecked())
                this.items.add(itemId);
        }

        if (shuffle) {
            Collections.shuffle(items);
            // 파일 리스트에서 개별도서 클릭으로 실행한 파일을 맨처음으로 이동
            if (playMode == PlayMode.General) {
                // After shuffling, the clicked book is moved to the front, unless it was filtered
                // out above.
                if (items.remove(Integer.valueOf(bookId)))
                    items.add(0, bookId);
            }
        }

        // An empty queue returns false, with playIndex left at 0.
        if (this.items.size() > 0)
            hasItems = true;

        return hasItems;
    } // end of setPlaylist

    public String toJson() {
        String ret = "{}";
        try {
            JSONObject json = new JSONObject();
            json.put("playindex", playIndex);
            json.put("playmode", playMode.ordinal());
            JSONArray array = new JSONArray();
            for (int item : items) {
                array.put(item);
            }
            json.put("items", array);
            ret = json.toString();
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
        return ret;
    }

    /**
     * At the last item this returns null and leaves playIndex unchanged. Otherwise it advances and
     * returns the new current item.
     */
    public AlbumItem next() {
        if (playIndex + 1 >= this.items.size()) {
            return null;
        }
        this.playIndex++;
        return getCurrentItem();
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public AlbumItem previous() {
        // At the first item this returns null without moving. Otherwise it steps back one.
        if (playIndex - 1 < 0) {
            return null;
        }
        --this.playIndex;
        return this.getCurrentItem();
    }
}
