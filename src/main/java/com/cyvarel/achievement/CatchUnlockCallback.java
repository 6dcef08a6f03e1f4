/*
 * Result listener for a stored unlock request that is replayed later. Success passes the stored
 * array and value, together with AchievementAPI.catchContext and the tag "Unlock", to
 * AchievementAPI.getCatch. Failure is only logged, and no message is passed to AchievementAPI.
 */
package com.cyvarel.achievement;

import android.util.Log;

import com.quasavex.achievement.utils.HttpUtils;

import org.json.JSONArray;

final class CatchUnlockCallback implements HttpUtils.HttpCallbackStringListener {
  private JSONArray catchArray;
  private String catchValue;

  CatchUnlockCallback(JSONArray catchArray, String catchValue) {
	this.catchArray = catchArray;
	this.catchValue = catchValue;
  }

  @Override
  public final void onError(String response, int httpCode) {
    Log.i("AchievementAPI", "unlockCatch failed");
  }

  @Override
  public final void onSuccess(String response) {
    Log.i("AchievementAPI", "unlockCatch success");
    // The response body is ignored; only the values captured at construction are passed on.
    AchievementAPI.getCatch(this.catchArray, AchievementAPI.catchContext, this.catchValue, "Unlock");
  }
}
