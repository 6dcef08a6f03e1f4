/*
 * Turns the server's answer to a request for all achievement definitions into a message for
 * AchievementAPI. onSuccess parses the JSON body and builds one Achievement per element of its
 * data array. It wraps them, with paging info and the request id given at construction, in an
 * AchievementDefinitionArray passed to AchievementAPI.add. A JSONException anywhere in that path
 * goes to AchievementAPI.jsonerror instead. onError builds an AchievementError tagged with the
 * same message type and id.
 */
package com.cyvarel.achievement;

import com.quasavex.achievement.bean.Achievement;
import com.quasavex.achievement.bean.AchievementDefinitionArray;
import com.quasavex.achievement.bean.AchievementError;
import com.quasavex.achievement.bean.MessageType;
import com.quasavex.achievement.bean.Pvr_AchievementEnum;
import com.quasavex.achievement.utils.CommonUtil;
import com.quasavex.achievement.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AllDefinitionsCallback implements HttpUtils.HttpCallbackStringListener {
  /**
   * Id of the originating request, copied onto every message this callback hands on so the
   * receiver can match replies to requests.
   */
  private long requestId;

  AllDefinitionsCallback(long requestId) {
    this.requestId = requestId;
  }

  @Override
  public final void onError(String response, int httpCode) {
    AchievementError error = new AchievementError();
    error.setHandleType(MessageType.pvrMessage_Achievements_GetAllDefinitions);
    error.setId(this.requestId);
    error.setMessage_IsError(true);
    // The code is fixed at 0 and the HTTP status has its own field. The text comes only from a msg
    // key in a body that parses as a JSON object.
    error.setCode(0);
    error.setHttpCode(httpCode);
    if (response != null) {
      try {
        JSONObject root = new JSONObject(response);
        if (root.has("msg")) {
          error.setMessage(root.getString("msg"));
        }
      } catch (JSONException e) {
        // A body that is not JSON only loses the message text; the error is still passed to
        // AchievementAPI below.
        e.printStackTrace();
      }
    }

    AchievementAPI.add(error);
  }

  @Override
  public final void onSuccess(String response) {
    AchievementDefinitionArray definitions = new AchievementDefinitionArray();
    List achievements = new ArrayList();

    try {
      JSONObject root = new JSONObject(response);
      JSONArray data = root.getJSONArray("data");
      // The header fields are set only after data has been read, so a body without a data array
      // never fills this object and goes straight to jsonerror.
      definitions.setHandleType(MessageType.pvrMessage_Achievements_GetAllDefinitions);
      definitions.setId(this.requestId);
      definitions.setMessage_IsError(false);

      for (int i = 0; i < data.length(); ++i) {
        JSONObject item = data.getJSONObject(i);
        Achievement achievement = new Achievement();
        // A missing or unreadable bitfield_length, achievement_type, api_name or target throws and
        // sends the whole page to jsonerror. Every other field is read only when present.
        achievement.setBitfieldLength(item.getInt("bitfield_length"));
        String typeName = item.getString("achievement_type");
        Pvr_AchievementEnum type;
        // Matching is exact and case-sensitive: "count" gives COUNT_TYPE, while "Count" or any
        // unlisted value gives UNKNOWN.
        if (typeName != null && typeName.equals("simple")) {
          type = Pvr_AchievementEnum.SIMPLE_TYPE;
        } else if (typeName != null && typeName.equals("count")) {
          type = Pvr_AchievementEnum.COUNT_TYPE;
        } else if (typeName != null && typeName.equals("bitfield")) {
          type = Pvr_AchievementEnum.BITFILED_TYPE;
        } else {
          type = Pvr_AchievementEnum.UNKNOWN;
        }

        achievement.setType(type);
        achievement.setName(item.getString("api_name"));
        achievement.setTarget(item.getInt("target"));
        if (item.has("title")) {
          achievement.setTitle(item.getString("title"));
        }

        if (item.has("description")) {
          achievement.setDescription(item.getString("description"));
        }

        if (item.has("unlocked_description_override")) {
          achievement.setUnlocked_description_override(item.getString("unlocked_description_override"));
        }

        if (item.has("is_secret")) {
          achievement.setSecret(item.getBoolean("is_secret"));
        }

        if (item.has("unlocked_image_file")) {
          achievement.setUnlocked_image_file(item.getString("unlocked_image_file"));
        }

        if (item.has("locked_image_file")) {
          achievement.setLocked_image_file(item.getString("locked_image_file"));
        }

        achievements.add(achievement);
      }

      // hasNextPage is true only when _next_url exists and CommonUtil.isNull does not judge it
      // null. The URL itself is stored below whenever the key exists, so the flag, not the URL,
      // says whether another page follows.
      if (root.has("_next_url") && !CommonUtil.isNull(root.getString("_next_url"))) {
        definitions.setHaseNextPage(true);
      } else {
        definitions.setHaseNextPage(false);
      }

      if (root.has("_next_url")) {
        definitions.setNextUrl(root.getString("_next_url"));
      }

      definitions.setAchilist(achievements);
      AchievementAPI.add(definitions);
    } catch (JSONException e) {
      AchievementAPI.jsonerror(this.requestId, MessageType.pvrMessage_Achievements_GetAllDefinitions);
      e.printStackTrace();
    }

  }
}
