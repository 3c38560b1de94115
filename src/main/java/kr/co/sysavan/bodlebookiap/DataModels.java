/*
 * Plain value holders for pairs, four-string records and download entries. DownloadItem.fromJson
 * fills an entry from a JSON object and derives its local path from the url through
 * DataManager.relativeKey.
 */
package kr.co.sysavan.bodlebookiap;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.Logger;

public class DataModels {

    public static class IntPair {
        public int first = 0;
        public int second = 0;
    }

    public static class StringPair {
        public String first;
        public String second;
    }

    public static class StringRecord {
        public String first;
        public String second;
        public String third;
        public String fourth;
    }

    public static class DownloadItem {
        public String url;
        public String checksum;
        public int size = 0;
        public String localPath;

        public static DownloadItem fromJson(JSONObject obj) {
            return fromJson(obj, "url", "checksum", "size");
        }

        /**
         * url and checksum are required; size is optional and 0 when absent, and a null sizeKey
         * means "size". A missing url or checksum throws JSONException, which is logged, and the
         * item comes back partly filled. For example, with a url but no checksum, url stays set
         * while checksum and localPath remain null.
         */
        public static DownloadItem fromJson(JSONObject obj, String urlKey, String checksumKey,
                                            String sizeKey) {
            DownloadItem item = new DownloadItem();

            if (sizeKey == null)
                sizeKey = "size";

            try {
                item.url = obj.getString(urlKey);
                item.checksum = obj.getString(checksumKey);
                item.size = obj.optInt(sizeKey, 0);
                item.localPath = DataManager.relativeKey(item.url);
            } catch (JSONException e) {
                Logger.logException("WebData", "", e);
            }

            return item;
        }
    }
}
