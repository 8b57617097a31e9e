/*
 * Stores a list of PoiResponse destinations as a single JSON string in private SharedPreferences.
 * getDestList parses that string back into a list. addDest reads the list, removes any entry with
 * the same coordinates, puts the new destination first and writes the whole list back.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import entity.PoiResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 常用目的地，保存在本地：最新的在前，同一地点只保留一条
 */
public class RecentDestinationUtil {
    private static final String PREFS = "recent_destination";
    private static final String KEY = "destList";
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public RecentDestinationUtil(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<PoiResponse> getDestList() {
        // A missing key falls back to "[]", so the first read gives an empty list rather than a
        // parse failure.
        List<PoiResponse> list = gson.fromJson(prefs.getString(KEY, "[]"), new TypeToken<List<PoiResponse>>() {
        }.getType());
        // Gson can return null here, so callers always receive a list and never null.
        return list == null ? new ArrayList<PoiResponse>() : list;
    }

    public void addDest(PoiResponse dest) {
        List<PoiResponse> list = getDestList();
        // Walking backwards means removing index i never shifts an entry that is still to be
        // visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            PoiResponse old = list.get(i);
            // This is exact double equality, so only identical coordinates count as the same
            // place.
            if (old.getLatitude() == dest.getLatitude() && old.getLongitude() == dest.getLongitude()) {
                list.remove(i);
            }
        }
        list.add(0, dest);
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // getDestList already sees the new order.
        prefs.edit().putString(KEY, gson.toJson(list)).apply();
    }
}
