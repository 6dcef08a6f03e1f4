/*
 * Parses one page of all-achievement progress into an AchievementProgressArray with paging info
 * and hands it to AchievementAPI.add. Its steps match AllProgressCallback line for line, including
 * the GetAllProgress message type, so the receiver tells the two apart only by request id. Parse
 * failures go to AchievementAPI.jsonerror. Transport failures go through onError as an
 * AchievementError that carries the HTTP status.
 */
package com.cyvarel.achievement;

import com.quasavex.achievement.bean.AchievementError;
import com.quasavex.achievement.bean.AchievementProgress;
import com.quasavex.achievement.bean.AchievementProgressArray;
import com.quasavex.achievement.bean.MessageType;
import com.quasavex.achievement.utils.CommonUtil;
import com.quasavex.achievement.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AllProgressPageCallback implements HttpUtils.HttpCallbackStringListener {
  private long requestId;

  AllProgressPageCallback(long requestId) {
    this.requestId = requestId;
  }

  @Override
  public final void onError(String response, int httpCode) {
    AchievementError error = new AchievementError();
    error.setHandleType(MessageType.pvrMessage_Achievements_GetAllProgress);
    error.setId(this.requestId);
    error.setMessage_IsError(true);
    // The code is always 0 here. Only a JSON body with a msg key adds text; a non-JSON body just
    // prints its stack trace.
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
    AchievementProgressArray progressArray = new AchievementProgressArray();
    List progressList = new ArrayList();

    try {
      JSONObject root = new JSONObject(response);
      // The data array is required; without it the header below is never set and jsonerror reports
      // the request instead.
      JSONArray data = root.getJSONArray("data");
      progressArray.setHandleType(MessageType.pvrMessage_Achievements_GetAllProgress);
      progressArray.setId(this.requestId);
      progressArray.setMessage_IsError(false);

      for (int i = 0; i < data.length(); ++i) {
        JSONObject item = data.getJSONObject(i);
        AchievementProgress progress = new AchievementProgress();
        // All five progress keys are optional. For example, an element holding only api_name still
        // yields an AchievementProgress with just its name set.
        if (item.has("count_progress")) {
          progress.setCount_progress(item.getInt("count_progress"));
        }

        if (item.has("api_name")) {
          progress.setName(item.getString("api_name"));
        }

        if (item.has("is_unlocked")) {
          progress.setIsUnlocked(item.getBoolean("is_unlocked"));
        }

        if (item.has("unlock_time")) {
          progress.setUnlockTime(item.getString("unlock_time"));
        }

        if (item.has("bitfield_progress")) {
          progress.setBitfield_progress(item.getString("bitfield_progress"));
        }

        progressList.add(progress);
      }

      // Another page is signalled only when _next_url is present and passes CommonUtil.isNull. The
      // URL is copied whenever the key exists, even when the flag ends up false.
      if (root.has("_next_url") && !CommonUtil.isNull(root.getString("_next_url"))) {
        progressArray.setHasNextPage(true);
      } else {
        progressArray.setHasNextPage(false);
      }

      if (root.has("_next_url")) {
        progressArray.setNextUrl(root.getString("_next_url"));
      }
      progressArray.setAchilist(progressList);
      AchievementAPI.add(progressArray);
    } catch (JSONException e) {
      AchievementAPI.jsonerror(this.requestId, MessageType.pvrMessage_Achievements_GetAllProgress);
      e.printStackTrace();
    }

  }
}
