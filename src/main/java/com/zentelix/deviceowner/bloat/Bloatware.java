/*
 * Holds a static registry of known bloatware read from an asset. readBloatWareFile fills
 * bloatWareList and then indexes it by packageName into bloatWareMapList, and the lookup methods
 * read only the map. Until the load has run, isBloatware is false for every package and the title,
 * type and description getters return empty strings. Both collections are public and mutable, and
 * everything that reads them shares them.
 */
package com.zentelix.deviceowner.bloat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentelix.deviceowner.models.BloatwareDetails;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The bloatware registry: the list of known bloatware packages and the same entries indexed by package name.
 */
public class Bloatware {

    public static List<BloatwareDetails> bloatWareList = new ArrayList<>();
    public static HashMap<String, BloatwareDetails> bloatWareMapList = new HashMap<>();

    public static boolean isBloatware(String packageName) {
        return bloatWareMapList.containsKey(packageName);
    }

    public static String bloatWareType(String packageName) {
        BloatwareDetails details = bloatWareMapList.get(packageName);
        // A missing package gives "" rather than null, so callers can show or compare the result
        // directly; a found entry's field is returned as parsed.
        return details == null ? "" : details.bloatWareType;
    }

    public static String getBloatwareTitle(String packageName) {
        BloatwareDetails details = bloatWareMapList.get(packageName);
        return details == null ? "" : details.title;
    }

    public static String getBloatwareDescription(String packageName) {
        BloatwareDetails details = bloatWareMapList.get(packageName);
        return details == null ? "" : details.description;
    }

    /**
     * Loads bloat_ware_list.json from assets into bloatWareList, then indexes it
     * by packageName in bloatWareMapList. Both callers check bloatWareList.isEmpty() first, because a
     * second call would append every entry to the list again.
     */
    public static void readBloatWareFile(Context context) {

        Log.e("Bloatware", "readBloatWareListInBackground: ");

        // Stays null when the asset cannot be opened or read, and the check below treats that like
        // empty text.
        String json = null;
        try {
            InputStream is = context.getAssets().open("bloat_ware_list.json");
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Only text that starts with '[' and ends with ']' is parsed, so a trailing newline after
        // ']' fails this check. Empty or other text leaves the list unchanged.
        if(!TextUtils.isEmpty(json) && json.startsWith("[") && json.endsWith("]")){
            Log.e("BloatWare", "readBloatWareFile: In Json");
            JSONArray bloatWareArray;
            try {
                // Parsed with JSONArray first so that malformed text throws the JSONException
                // caught below; Gson then maps the same array to BloatwareDetails.
                bloatWareArray = new JSONArray(json);
                Gson gson = new Gson();
                List<BloatwareDetails> bloatwareDetailsList = gson.fromJson(bloatWareArray.toString(), new TypeToken<List<BloatwareDetails>>() {
                }.getType());

                // Entries are appended, not replaced, so entries already in the list stay.
                bloatWareList.addAll(bloatwareDetailsList);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        Log.e("BloatWare", "readBloatWareFile: SIZE : " + bloatWareList.size());

        // The map is rebuilt from the whole list, so keys put by an earlier load are overwritten
        // rather than duplicated.
        if(bloatWareList.size() > 0){
            for(int i=0;i<bloatWareList.size();++i){
                // A later entry with the same packageName replaces the earlier one in the map,
                // while the list keeps both.
                bloatWareMapList.put(bloatWareList.get(i).packageName,bloatWareList.get(i));
            }
        }
    }
}
