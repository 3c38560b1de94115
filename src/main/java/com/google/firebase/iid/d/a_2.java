/*
 * Declares an SDK-kept interface of two methods that return String, one annotated nullable.
 */
package com.google.firebase.iid.d;

import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public interface a_2 {
  @KeepForSdk
  String getId();

  @Nullable
  @KeepForSdk
  String a();
}
