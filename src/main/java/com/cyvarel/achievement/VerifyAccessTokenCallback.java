/*
 * Handles the server's verdict on an access token. When verify_result is true, it passes an
 * AchievementUpdate to AchievementAPI.add and then calls AchievementAPI.updateCatch with
 * AchievementAPI.pendingCatch while holding AchievementAPI.catchLock. When it is false, an
 * AchievementError is sent with a fixed message. A body that is not JSON is reported through
 * jsonerror, and a transport failure through onError with the fixed text "http error".
 */
package com.cyvarel.achievement;

import com.quasavex.achievement.bean.AchievementError;
import com.quasavex.achievement.bean.AchievementUpdate;
import com.quasavex.achievement.bean.MessageType;
import com.quasavex.achievement.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class VerifyAccessTokenCallback implements HttpUtils.HttpCallbackStringListener {
  private long requestId;

  VerifyAccessTokenCallback(long requestId) {
    this.requestId = requestId;
  }

  @Override
  public final void onError(String response, int httpCode) {
    AchievementError error = new AchievementError();
    error.setHandleType(MessageType.pvrMessage_Achievements_verify_access_token);
    error.setId(this.requestId);
    error.setMessage_IsError(true);
    error.setCode(0);
    error.setHttpCode(httpCode);
    // Unlike the other callbacks, the response body is not parsed, so any server text is
    // discarded.
    error.setMessage("http error");
    AchievementAPI.add(error);
  }

  @Override
  public final void onSuccess(String response) {
    try {
      // verify_result must exist and be boolean; otherwise this throws and the catch reports a
      // jsonerror.
      if ((new JSONObject(response)).getBoolean("verify_result")) {
        AchievementUpdate update = new AchievementUpdate();
        update.setHandleType(MessageType.pvrMessage_Achievements_verify_access_token);
        update.setId(this.requestId);
        update.setMessage_IsError(false);
        AchievementAPI.add(update);
        // The success update is passed on before pendingCatch is handed to updateCatch, and
        // catchLock is held around that call.
        AchievementAPI.catchLock.lock();
        AchievementAPI.updateCatch(AchievementAPI.pendingCatch);
        AchievementAPI.catchLock.unlock();
      } else {
        AchievementError error = new AchievementError();
        error.setHandleType(MessageType.pvrMessage_Achievements_verify_access_token);
        error.setId(this.requestId);
        error.setCode(0);
        // The status is set to 200 because the request itself succeeded; only the token was
        // refused.
        error.setHttpCode(200);
        error.setMessage("access_token is error");
        error.setMessage_IsError(true);
        AchievementAPI.add(error);
      }
    } catch (JSONException e) {
      // A missing or non-boolean verify_result queues a jsonerror for requestId.
      AchievementAPI.jsonerror(this.requestId, MessageType.pvrMessage_Achievements_verify_access_token);
      e.printStackTrace();
    }

  }
}
