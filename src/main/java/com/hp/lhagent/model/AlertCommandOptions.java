/*
 * Holds the options of an alert command: a message, a caption, an audible flag and a sound
 * duration, each read from and written to the JSON key named on its field.
 */
package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlertCommandOptions extends CommandOptions {

  @Expose
  @SerializedName("message")
  private String mMessage;

  @Expose
  @SerializedName("caption")
  private String mCaption;

  /**
   * Primitive fields fall back to false and 0 when the JSON lacks their keys, so an alert with no
   * "audible" key is silent.
   */
  @Expose
  @SerializedName("audible")
  private boolean mAudible;

  @Expose
  @SerializedName("sound_duration")
  private int mSoundDuration;

  public String getMessage() {
    return mMessage;
  }

  public void setMessage(String message) {
    this.mMessage = message;
  }

  public String getCaption() {
    return mCaption;
  }

  public void setCaption(String caption) {
    this.mCaption = caption;
  }

  public boolean isAudible() {
    return mAudible;
  }

  public void setAudible(boolean audible) {
    this.mAudible = audible;
  }

  public int getSoundDuration() {
    return mSoundDuration;
  }

  public void setSoundDuration(int duration) {
    this.mSoundDuration = duration;
  }
}
