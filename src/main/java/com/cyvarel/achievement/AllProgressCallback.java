/*
 * Parses the server's answer to a request for all achievement progress into an
 * AchievementProgressArray for AchievementAPI.add, with paging taken from _next_url. Each element
 * of data becomes an AchievementProgress whose fields are all optional, so an element with few
 * keys still yields an entry. Failures reach AchievementAPI in two ways: as an AchievementError
 * from onError, or through jsonerror when the body can't be parsed. Every message carries the
 * request id given at construction.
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

final class AllProgressCallback implements HttpUtils.HttpCallbackStringListener {
  private long requestId;

  AllProgressCallback(long requestId) {
    this.requestId = requestId;
  }

  @Override
  public final void onError(String response, int httpCode) {
    AchievementError error = new AchievementError();
    error.setHandleType(MessageType.pvrMessage_Achievements_GetAllProgress);
    error.setId(this.requestId);
    error.setMessage_IsError(true);
    // The code is fixed at 0. The message text is set only if the error body is a JSON object with
    // a msg key; otherwise the error goes out without text.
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
      // A body without a data array throws here, before the header fields are set, and ends in
      // jsonerror.
      JSONArray data = root.getJSONArray("data");
      progressArray.setHandleType(MessageType.pvrMessage_Achievements_GetAllProgress);
      progressArray.setId(this.requestId);
      progressArray.setMessage_IsError(false);

      for (int i = 0; i < data.length(); ++i) {
        JSONObject item = data.getJSONObject(i);
        AchievementProgress progress = new AchievementProgress();
        // Each key is guarded by has(). So only an element that is not an object, or a value that
        // can't be read as the asked type, throws and discards the page.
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

      // The flag needs a _next_url that CommonUtil.isNull does not reject. The raw value is still
      // copied below whenever the key exists, so the two can disagree.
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
