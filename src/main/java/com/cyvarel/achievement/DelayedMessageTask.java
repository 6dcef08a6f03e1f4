/*
 * Runnable that waits 10 milliseconds and then appends a PvrMessage to AchievementAPI.handleList.
 * If the sleep is interrupted, the exception is caught and printed, and the message is never
 * added.
 */
package com.cyvarel.achievement;

import com.quasavex.achievement.bean.PvrMessage;

final class DelayedMessageTask implements Runnable {
  private PvrMessage message;

  DelayedMessageTask(PvrMessage message) {
	this.message = message;
  }

  @Override
  public final void run() {
    try {
      Thread.sleep(10L);
      AchievementAPI.handleList.add(this.message);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
