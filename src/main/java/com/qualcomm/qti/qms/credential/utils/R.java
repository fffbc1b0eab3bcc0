package com.qualcomm.qti.qms.credential.utils;

public final class R {

  // Hide the public constructor
  private R() { }
}
