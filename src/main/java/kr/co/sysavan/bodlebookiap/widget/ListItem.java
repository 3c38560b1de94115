/*
 * One entry in ItemAdapter, identified only by its view type.
 */
package kr.co.sysavan.bodlebookiap.widget;

public interface ListItem {
    int getViewType();
}
