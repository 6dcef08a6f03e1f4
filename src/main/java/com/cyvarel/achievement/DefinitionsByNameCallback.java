/*
 * Turns the server's answer to a lookup of achievement definitions by name into an
 * AchievementDefinitionArray for AchievementAPI.add. Each element of data is mapped to an
 * Achievement, and its achievement_type string is turned into a Pvr_AchievementEnum. No paging is
 * read. Parse failures go to AchievementAPI.jsonerror, and transport failures go to onError, all
 * under the GetDefinitionsByName type and the request id from construction.
 */
package com.cyvarel.achievement;

import com.quasavex.achievement.bean.Achievement;
import com.quasavex.achievement.bean.AchievementDefinitionArray;
import com.quasavex.achievement.bean.AchievementError;
import com.quasavex.achievement.bean.MessageType;
import com.quasavex.achievement.bean.Pvr_AchievementEnum;
import com.quasavex.achievement.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DefinitionsByNameCallback implements HttpUtils.HttpCallbackStringListener {
  private long requestId;

  DefinitionsByNameCallback(long requestId) {
    this.requestId = requestId;
  }

  @Override
  public final void onError(String response, int httpCode) {
    AchievementError error = new AchievementError();
    error.setHandleType(MessageType.pvrMessage_Achievements_GetDefinitionsByName);
    error.setId(this.requestId);
    error.setMessage_IsError(true);
    error.setCode(0);
    // The status is kept as given while the code stays 0. Text is added only from a msg key in a
    // body that parses.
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
    AchievementDefinitionArray definitions = new AchievementDefinitionArray();
    // The header is filled before parsing here. A parse failure still discards this object,
    // because only jsonerror is called on that path.
    definitions.setHandleType(MessageType.pvrMessage_Achievements_GetDefinitionsByName);
    definitions.setId(this.requestId);
    definitions.setMessage_IsError(false);
    List achievements = new ArrayList();

    try {
      JSONObject root = new JSONObject(response);
      JSONArray data = root.getJSONArray("data");

      for (int i = 0; i < data.length(); ++i) {
        JSONObject item = data.getJSONObject(i);
        Achievement achievement = new Achievement();
        // bitfield_length, achievement_type, api_name and target are required. If any one is
        // missing, no result is returned for any name in the response.
        achievement.setBitfieldLength(item.getInt("bitfield_length"));
        String typeName = item.getString("achievement_type");
        Pvr_AchievementEnum type;
        // The comparison is exact: "bitfield" gives BITFILED_TYPE, and an unexpected or
        // differently cased value gives UNKNOWN instead of failing.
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

      // Unlike the all-definitions path, no hasNextPage or nextUrl is set, so this result is
      // treated as a single page.
      definitions.setAchilist(achievements);
      AchievementAPI.add(definitions);
    } catch (JSONException e) {
      AchievementAPI.jsonerror(this.requestId, MessageType.pvrMessage_Achievements_GetDefinitionsByName);
      e.printStackTrace();
    }

  }
}
