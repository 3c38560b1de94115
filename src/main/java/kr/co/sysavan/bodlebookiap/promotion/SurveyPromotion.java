/*
 * Reads a survey URL from a ConfigMap and shows it in a PromotionWebDialog. loadSurveyUrl has to
 * return true before showSurvey is called; otherwise the dialog gets a null or empty URL.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.content.Context;
import android.text.TextUtils;

import kr.co.sysavan.bodlebookiap.ConfigMap;
import kr.co.sysavan.sspatcher.Logger;

public class SurveyPromotion {
	private static final String TAG = "SurveyPromotion";
	private static final String SURVEY_URL_KEY = "survey_url";

	private String surveyUrl;
	private ConfigMap config;
	
	
	public SurveyPromotion(ConfigMap config) {
		this.config = config;
	}
	
	public void showSurvey(Context ctx) {
		PromotionWebDialog dialog = new PromotionWebDialog(ctx);
		dialog.setUrl(surveyUrl);
		dialog.show();
	}

	// 설정에서 url 받아서 저장해 놓기
	public boolean loadSurveyUrl() {
		String errorMessage = null;
		// Both failure paths log their reason under the SurveyPromotion tag and return false.
		if (config == null) {
			errorMessage = "config is null";
		} else {
			surveyUrl = config.getStringOrDefault(SURVEY_URL_KEY, "");
			if (!TextUtils.isEmpty(surveyUrl)) {
				return true;
			}
			errorMessage = "URL is null or empty";
		}
		Logger.log(TAG, errorMessage);
		return false;
	}
}
