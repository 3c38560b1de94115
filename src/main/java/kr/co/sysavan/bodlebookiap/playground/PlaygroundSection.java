/*
 * Data holder for one playground category: a label image and groups of app items, each group with
 * a layout type.
 */
package kr.co.sysavan.bodlebookiap.playground;

import java.util.ArrayList;

import kr.co.sysavan.bodlebookiap.DataModels;

/**
 * 플레이그라운드에 출력되는 그룹별 리스트
 */

public class PlaygroundSection {
    public DataModels.DownloadItem image;
    public ArrayList<SectionGroup> groups = new ArrayList<>();

    public static class SectionGroup {
        public Integer layoutType;
        public ArrayList<AppItem> items = new ArrayList<>();
    }
}
