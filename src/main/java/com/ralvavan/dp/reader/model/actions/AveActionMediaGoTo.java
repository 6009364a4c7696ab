/*
 * Action of type SPECIAL_ACTION_TYPE_MEDIA_GOTO holding a target position, whether playback should
 * run, and whether full screen is allowed.
 */
package com.ralvavan.dp.reader.model.actions;

public class AveActionMediaGoTo extends AveActionDescription {

  private int targetPosition;
  private boolean shouldBePlaying;
  private boolean allowFullScreen;

  /**
   * Defaults are position 0, not playing, and full screen allowed; the factory has no case for
   * -20.
   */
  public AveActionMediaGoTo() {
    super(AveActionDescription.SPECIAL_ACTION_TYPE_MEDIA_GOTO);
    this.targetPosition = 0;
    this.shouldBePlaying = false;
    this.allowFullScreen = true;
  }

  public int getTargetPosition() {
    return targetPosition;
  }

  public boolean isAllowedFullScreen() {
    return allowFullScreen;
  }

  /**
   * Returns the stored shouldBePlaying flag written by setPlaying, not the state of any player.
   */
  public boolean isPlaying() {
    return shouldBePlaying;
  }

  public void setAllowedFullScreen(boolean allowFullScreen) {
    this.allowFullScreen = allowFullScreen;
  }

  public void setPlaying(boolean shouldBePlaying) {
    this.shouldBePlaying = shouldBePlaying;
  }

  public void setTargetPosition(int targetPosition) {
    this.targetPosition = targetPosition;
  }

  private static final long serialVersionUID = 1247L;

}
