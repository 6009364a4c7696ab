/*
 * Carries one category both as a Gson record with exposed fields and as an Android Parcelable, so
 * it can be parsed from network JSON and passed between components. writeToParcel and the Parcel
 * constructor must keep the same field order, with parentId written before the two id lists.
 */
package com.pelnenex.gongchengshibaodian.net.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoryInfo implements Parcelable {

  /**
   * Names of all seven exposed fields, spelled exactly as the fields below.
   */
  public static List<String> FIELDS = Arrays.asList("categoryId", "name", "subCategoryCount",
      "issueCount", "directIssueIds", "subCatIds", "parentId");

  @Expose public  String categoryId;
  @Expose public  String name;
  @Expose public  int    subCategoryCount;
  @Expose public  int    issueCount;
  @Expose public  List<String> directIssueIds = new ArrayList<>();
  @Expose public  List<String> subCatIds      = new ArrayList<>();
  @Expose public String parentId;

  public CategoryInfo() {}

  protected CategoryInfo(Parcel in) {
    categoryId = in.readString();
    name = in.readString();
    subCategoryCount = in.readInt();
    issueCount = in.readInt();
    parentId = in.readString();
    // readStringList fills the lists already created by the field initializers, which run before
    // this constructor body, so they are never null here.
    in.readStringList(directIssueIds);
    in.readStringList(subCatIds);
  }

  public static final Creator<CategoryInfo> CREATOR = new Creator<CategoryInfo>() {
    @Override
    public CategoryInfo createFromParcel(Parcel in) {
      return new CategoryInfo(in);
    }

    @Override
    public CategoryInfo[] newArray(int size) {
      return new CategoryInfo[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(categoryId);
    dest.writeString(name);
    dest.writeInt(subCategoryCount);
    dest.writeInt(issueCount);
    dest.writeString(parentId);
    dest.writeStringList(directIssueIds);
    dest.writeStringList(subCatIds);
  }
}
