/*
 * Scales a view tree in place by one factor: padding, positive widths and heights, margins, scroll
 * offsets and text sizes. scaleView walks children depth first, always scaling them. The root is
 * scaled only when scaleSelf is true. Text sizes are found by measuring a fixed sample string and
 * stepping the font size in half-pixel steps until its bounds reach the scaled target. The results
 * go into a static cache shared across all calls, so repeated size and factor pairs skip the
 * measuring.
 */
package kr.co.sysavan.bodlebookiap;

import android.graphics.Rect;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

public class ViewScaler {

    /**
     * The key is (text size ×1000, factor ×1000), truncated to ints. Sizes or factors that differ
     * below a thousandth share one entry.
     */
    private static HashMap<Pair<Integer, Integer>, Float> textSizeCache = new HashMap<Pair<Integer, Integer>, Float>();

    public static View scaleView(float f, View targetView, boolean scaleSelf) {
        if (targetView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)targetView;
            int iC = viewGroup.getChildCount();
            for (int i = 0 ; i < iC ; i++) {
                View child = viewGroup.getChildAt(i);
                if (null != child) {
                    scaleView(f, child, true);
                }
            }
        }
        if (scaleSelf) {
            targetView.setPadding((int)(targetView.getPaddingLeft() * f), (int)(targetView.getPaddingTop() * f), (int)(targetView.getPaddingRight() * f), (int)(targetView.getPaddingBottom() * f));
            ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
            if (null != layoutParams) {
                // Only positive sizes are scaled. MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 stay
                // unchanged.
                if (layoutParams.width > 0) {
                    layoutParams.width = (int)((float) layoutParams.width * f);
                }

                if (layoutParams.height > 0) {
                    layoutParams.height = (int)((float) layoutParams.height * f);
                }

                // RecyclerView is excluded from the scroll-offset scaling applied to other
                // ViewGroups.
                if ((targetView instanceof ViewGroup) && !(targetView instanceof RecyclerView)) {
                    ViewGroup viewGroup = (ViewGroup)targetView;
                    viewGroup.scrollTo((int)(targetView.getScrollX() * f) , (int)(targetView.getScrollY() * f));
                }

                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
                    marginLayoutParams.leftMargin = (int)((float) marginLayoutParams.leftMargin * f);
                    marginLayoutParams.topMargin = (int)((float) marginLayoutParams.topMargin * f);
                    marginLayoutParams.rightMargin = (int)((float) marginLayoutParams.rightMargin * f);
                    marginLayoutParams.bottomMargin = (int)((float) marginLayoutParams.bottomMargin * f);
                }

                // Text scaling happens only inside the layout-params check, so a TextView without
                // layout params keeps its text size.
                if (targetView instanceof TextView) {
                    TextView targetTextView = (TextView)targetView;
                    String sampleText = "가나다text";
                    float originalSize = targetTextView.getTextSize();
                    // For example, a 24.0px text size at factor 1.5 gives the key (24000, 1500).
                    Pair<Integer, Integer> sizePair = Pair.create((int)(originalSize * 1000f), (int)(f * 1000f));
                    Float cachedSize = textSizeCache.get(sizePair);
                    float newTextSize;
                    if (null != cachedSize) {
                        newTextSize = (float)cachedSize;
                    } else {
                        Rect targetRect = new Rect();
                        targetTextView.getPaint().getTextBounds(sampleText, 0, sampleText.length(), targetRect);
                        // Targets are the sample string's bounds at the current size multiplied by
                        // f, truncated to ints.
                        int targetTextWidth = (int)(targetRect.width() * f);
                        int targetTextHeight = (int)((float)targetRect.height() * f);

                        // step the size by 0.5px; the size from before the stopping step is kept
                        newTextSize = originalSize;
                        // The grow branch is taken when either target dimension exceeds the
                        // measured one. The loop continues only while both still exceed it. At f =
                        // 1 the targets equal the bounds, so the shrink branch's loop never runs
                        // and the original size is kept.
                        if (targetTextWidth > targetRect.width() || targetTextHeight > targetRect.height()) {
                            while(targetTextWidth > targetRect.width() && targetTextHeight > targetRect.height()) {
                                float candidateSize = newTextSize + 0.5f;
                                // Probing changes the TextView's real text size. The final
                                // setTextSize after the branch sets the chosen size.
                                targetTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, candidateSize);
                                targetTextView.getPaint().getTextBounds(sampleText, 0, sampleText.length(), targetRect);
                                if (targetTextWidth <= targetRect.width() || targetTextHeight <= targetRect.height()) {
                                    break;
                                }
                                newTextSize = candidateSize;
                            }
                        } else {
                            // The shrink branch steps down while either dimension is larger than
                            // its target. It stops once both fit, and newTextSize then still holds
                            // the last size that did not fit.
                            while(targetTextWidth < targetRect.width() || targetTextHeight < targetRect.height()) {
                                float candidateSize = newTextSize - 0.5f;
                                targetTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, candidateSize);
                                targetTextView.getPaint().getTextBounds(sampleText, 0, sampleText.length(), targetRect);
                                if (targetTextWidth >= targetRect.width() && targetTextHeight >= targetRect.height()) {
                                    break;
                                }
                                newTextSize = candidateSize;
                            }
                        }
                        // Both measured and unchanged results are cached, so later views with the
                        // same size and factor skip the probing.
                        textSizeCache.put(sizePair, newTextSize);
                    }
                    targetTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                }
            }
        }

        return targetView;
    }
}
