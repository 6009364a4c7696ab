/*
 * Holds the download, buy and consume counters of one issue, filled by Gson from its exposed
 * fields and passed between components as an Android Parcelable.
 */
package com.pelnenex.gongchengshibaodian.net.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class IssueStats implements Parcelable {
  @Expose
  public String issueId;

  /**
   * Counters start at 0, so stats built from an issue id alone report no activity.
   */
  @Expose
  public int download    = 0;
  @Expose
  public int buy         = 0;
  @Expose
  public int consume     = 0;
  public IssueStats() {}

  /**
   * Reads in the same order writeToParcel writes: id, then download, buy, consume.
   */
  protected IssueStats(Parcel in) {
    issueId = in.readString();
    download = in.readInt();
    buy = in.readInt();
    consume = in.readInt();
  }

  public IssueStats(String issueId) {
    this.issueId = issueId;
  }

  public static final Creator<IssueStats> CREATOR = new Creator<IssueStats>() {
    @Override
    public IssueStats createFromParcel(Parcel in) {
      return new IssueStats(in);
    }

    @Override
    public IssueStats[] newArray(int size) {
      return new IssueStats[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(issueId);
    dest.writeInt(download);
    dest.writeInt(buy);
    dest.writeInt(consume);
  }
}
