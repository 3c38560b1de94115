/*
 * Callback a dialog fires once it closes, telling whether its main image was clicked.
 */
package kr.co.sysavan.bodlebookiap.recommend;

public interface DismissCallback {
    void onClosed(boolean clicked);
}
