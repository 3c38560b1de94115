/*
 * Declares setup from a Context and binding to an ItemAdapter.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.content.Context;

public interface AdapterBinder {
    void initialize(Context context);
    void bindAdapter(ItemAdapter adapter);
}
