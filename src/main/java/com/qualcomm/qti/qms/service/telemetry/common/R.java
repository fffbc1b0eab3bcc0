package com.qualcomm.qti.qms.service.telemetry.common;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int app_icon = 0x7f07005c;
    public static final int notification_icon = 0x7f070099;

    private drawable() {}
  }

  public static final class string {
    public static final int actionable_collection_request = 0x7f0e001c;

    public static final int button_allow = 0x7f0e0020;
    public static final int button_clear_data = 0x7f0e0021;
    public static final int button_close = 0x7f0e0022;
    public static final int button_deny = 0x7f0e0023;

    public static final int clear_data_description = 0x7f0e002e;

    public static final int collection_information_text = 0x7f0e0030;
    public static final int collection_preference_switch_summary = 0x7f0e0031;
    public static final int collection_preference_title = 0x7f0e0032;

    public static final int notice_of_collection = 0x7f0e0088;
    public static final int notification_collection_more_details = 0x7f0e0089;

    public static final int telemetry_app_name = 0x7f0e0096;

    private string() {}
  }
}
