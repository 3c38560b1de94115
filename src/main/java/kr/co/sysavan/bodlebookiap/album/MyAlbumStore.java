/*
 * Holds the selected book ids as static state and stores them in SharedPreferences as a JSON
 * array. init must run first, since load and save use the context it stores. load replaces the
 * in-memory set with the saved one, the select and deselect methods change memory only, and
 * nothing persists until save.
 */
package kr.co.sysavan.bodlebookiap.album;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.BookConfig;

import org.json.JSONArray;
import org.json.JSONException;

public class MyAlbumStore {
    private static final String PREFS_NAME = "MyAlbumInfo";
    /**
     * The key is chosen once when the class initializes, so song and tale selections are kept
     * apart, but a later mode change does not switch keys.
     */
    private static final String SELECTION_KEY =
            (BookConfig.currentMode == BookConfig.BookMode.SongMode ? "selected_song" : "selected_tale");
    private static Context context;
    private static Set<Integer> selectedIds;

    public static List<Integer> getSelectedIds() {
        // Returns a sorted copy, so callers cannot change the stored set through it.
        List<Integer> ret = new ArrayList<>(selectedIds);
        Collections.sort(ret);
        return ret;
    }

    public static List<Integer> getUnselected(List<Integer> ids) {
        List<Integer> ret = new ArrayList<>(ids);
        // Keeps the order of the given ids and drops every one that is selected.
        ret.removeAll(selectedIds);
        return ret;
    }

    public static void select(int bookId) {
        selectedIds.add(bookId);
    }

    // 저장된 선택이 없으면 주어진 책 전부를 선택한다.
    public static void init(Context context, List<Integer> bookIds) {
        MyAlbumStore.context = context;
        load();
        // An empty set after load means either nothing was saved or an empty selection was saved;
        // both fall back to selecting every given book.
        if (selectedIds.isEmpty()) {
            selectedIds.addAll(bookIds);
        }
        save();
    }

    public static void selectAll(Collection<? extends Integer> collection) {
        if (selectedIds == null) {
            return;
        }
        selectedIds.addAll(collection);
    }

    public static void load() {
        selectedIds = new HashSet<>();
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String idsString = pref.getString(SELECTION_KEY, "[]");

        // An empty string or "[]" skips parsing. On malformed JSON the stack trace is printed and
        // the ids read before the error are kept.
        if (!TextUtils.isEmpty(idsString) && !idsString.equals("[]")) {
            try {
                JSONArray idsArray = new JSONArray(idsString);
                for (int i = 0, n = idsArray.length(); i < n; ++i) {
                    selectedIds.add(idsArray.getInt(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isSelected(int bookId) {
        return selectedIds.contains(bookId);
    }

    public static boolean containsAll(List<Integer> list) {
        return selectedIds.containsAll(list);
    }

    public static void clearSelection() {
        selectedIds.clear();
    }

    public static void deselect(int bookId) {
        // The int is boxed to Integer, because Set only has remove(Object), so this removes the id
        // by value.
        selectedIds.remove(bookId);
    }

    public static void save() {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String value;
        // 비어 있는 경우만 "[]"이고,
        // 파일이 처음에 없음도 비어 있는 경우로 간주한다. 정상적인 상황이라는 뜻.
        if (selectedIds == null || selectedIds.size() == 0) {
            value = "[]";
        } else {
            JSONArray array = new JSONArray();
            for (Integer integer : selectedIds) {
                array.put(integer.intValue());
            }
            value = array.toString();
        }

        // apply updates the preferences in memory at once and writes to disk in the background.
        pref.edit()
            .putString(SELECTION_KEY, value)
            .apply();
    }
}
