/*
 * Holds one comment on an issue together with its replies, readable from JSON through Gson's
 * exposed fields and sendable through an Android Parcel. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so adding or moving a field means changing both
 * methods the same way.
 */
package com.pelnenex.gongchengshibaodian.net.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Comment implements Parcelable {
  @Expose public String       _id;
  @Expose public String       issueId;
  @Expose public int          state;
  @Expose public long         createTime;
  @Expose public long         lastPostTime;
  @Expose public String       userId;
  @Expose public String       username;
  @Expose public String       text;
  @Expose public List<String> reply;
  @Expose public List<String> replySenderId;
  @Expose public List<String> replySender;
  @Expose public List<String> replyTargetId;
  @Expose public List<String> replyTarget;
  @Expose public List<Integer> replyState;

  @Expose public boolean hasApprovedReply;

  /**
   * State codes 0, 1 and 2; state is a plain int, so nothing in this class limits it to these
   * three values.
   */
  public static final int PENDING  = 0;
  public static final int APPROVED = 1;
  public static final int REJECTED = 2;

  protected Comment(Parcel in) {
    _id = in.readString();
    issueId = in.readString();
    state = in.readInt();
    createTime = in.readLong();
    lastPostTime = in.readLong();
    userId = in.readString();
    username = in.readString();
    text = in.readString();
    // createStringArrayList returns a new list, or null when a null list was written, so a null
    // reply list stays null across the round trip.
    reply = in.createStringArrayList();
    replySenderId = in.createStringArrayList();
    replySender = in.createStringArrayList();
    replyTargetId = in.createStringArrayList();
    replyTarget = in.createStringArrayList();
    //noinspection unchecked
    replyState = in.readArrayList(Integer.class.getClassLoader());
    // The boolean travels as one byte, 1 for true and 0 for false.
    hasApprovedReply = in.readByte() != 0;
  }

  public static final Creator<Comment> CREATOR = new Creator<Comment>() {
    @Override
    public Comment createFromParcel(Parcel in) {
      return new Comment(in);
    }

    @Override
    public Comment[] newArray(int size) {
      return new Comment[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(_id);
    dest.writeString(issueId);
    dest.writeInt(state);
    dest.writeLong(createTime);
    dest.writeLong(lastPostTime);
    dest.writeString(userId);
    dest.writeString(username);
    dest.writeString(text);
    dest.writeStringList(reply);
    dest.writeStringList(replySenderId);
    dest.writeStringList(replySender);
    dest.writeStringList(replyTargetId);
    dest.writeStringList(replyTarget);
    dest.writeList(replyState);
    dest.writeByte((byte) (hasApprovedReply ? 1 : 0));
  }

}
