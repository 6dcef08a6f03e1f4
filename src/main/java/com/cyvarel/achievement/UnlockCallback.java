/*
 * Handles the server's reply to an achievement unlock. A non-blank JSON body with just_unlocked
 * and api_name becomes an AchievementUpdate passed to AchievementAPI.add. A null, blank or
 * unparsable body goes to AchievementAPI.jsonerror. onError sends an AchievementError that carries
 * the HTTP status and any msg text.
 */
package com.cyvarel.achievement;

import com.quasavex.achievement.bean.AchievementError;
import com.quasavex.achievement.bean.AchievementUpdate;
import com.quasavex.achievement.bean.MessageType;
import com.quasavex.achievement.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class UnlockCallback implements HttpUtils.HttpCallbackStringListener {
  private long requestId;

  UnlockCallback(long requestId) {
    this.requestId = requestId;
  }

  @Override
  public final void onError(String response, int httpCode) {
    AchievementError error = new AchievementError();
    error.setHandleType(MessageType.pvrMessage_Achievements_Unlock);
    error.setId(this.requestId);
    error.setMessage_IsError(true);
    // The code is always 0; callers tell failures apart by the HTTP status and the optional msg
    // text.
    error.setCode(0);
    error.setHttpCode(httpCode);
    if (response != null) {
      try {
        JSONObject root = new JSONObject(response);
        if (root.has("msg")) {
          error.setMessage(root.getString("msg"));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    AchievementAPI.add(error);
  }

  @Override
  public final void onSuccess(String response) {
    try {
      // An empty or whitespace-only success body is treated like malformed JSON rather than as a
      // silent success.
      if (response != null && !response.trim().equals("")) {
        JSONObject root = new JSONObject(response);
        AchievementUpdate update = new AchievementUpdate();
        update.setHandleType(MessageType.pvrMessage_Achievements_Unlock);
        update.setId(this.requestId);
        update.setMessage_IsError(false);
        // Both just_unlocked and api_name are required; either one missing throws and ends in the
        // catch below.
        update.setJustUnlocked(root.getBoolean("just_unlocked"));
        update.setName(root.getString("api_name"));
        AchievementAPI.add(update);
      } else {
        AchievementAPI.jsonerror(this.requestId, MessageType.pvrMessage_Achievements_Unlock);
      }
    } catch (JSONException e) {
      // Any JSONException, from parsing or a missing field, queues a jsonerror for requestId.
      AchievementAPI.jsonerror(this.requestId, MessageType.pvrMessage_Achievements_Unlock);
      e.printStackTrace();
    }

  }
}
