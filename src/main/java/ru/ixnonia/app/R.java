package ru.ixnonia.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034180;

    public static int splash_background = 2131034209;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_call_accept = 2131165292;

    public static int ic_call_decline = 2131165297;

    public static int ic_launcher_foreground = 2131165299;

    public static int ic_stat_ixnonia = 2131165300;

    public static int splash_screen = 2131165314;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
  }

  public static final class string {
    private string() {}

    public static int account_fallback = 2131623963;

    public static int action_answer = 2131623964;

    public static int action_decline = 2131623965;

    public static int action_mark_read = 2131623966;

    public static int apk_allow_install = 2131623968;

    public static int apk_already_running = 2131623969;

    public static int apk_download_error = 2131623970;

    public static int apk_download_stuck = 2131623971;

    public static int apk_installer_failed = 2131623972;

    public static int apk_no_sha = 2131623973;

    public static int apk_no_url = 2131623974;

    public static int apk_server_http = 2131623975;

    public static int apk_sha_mismatch = 2131623976;

    public static int app_name = 2131623977;

    public static int audio_call = 2131623978;

    public static int call_tap_to_answer = 2131623986;

    public static int channel_call_screen = 2131623987;

    public static int channel_call_screen_desc = 2131623988;

    public static int channel_incoming_calls = 2131623989;

    public static int channel_incoming_calls_desc = 2131623990;

    public static int channel_messages = 2131623991;

    public static int channel_messages_desc = 2131623992;

    public static int choose_file = 2131623993;

    public static int gcm_defaultSenderId = 2131624026;

    public static int google_api_key = 2131624027;

    public static int google_app_id = 2131624028;

    public static int google_crash_reporting_api_key = 2131624029;

    public static int google_storage_bucket = 2131624030;

    public static int incoming_call = 2131624031;

    public static int incoming_video_call = 2131624032;

    public static int messaging_me = 2131624033;

    public static int missed_call = 2131624034;

    public static int new_message = 2131624035;

    public static int perm_autostart_button = 2131624036;

    public static int perm_autostart_message = 2131624037;

    public static int perm_autostart_title = 2131624038;

    public static int perm_battery_button = 2131624039;

    public static int perm_battery_message = 2131624040;

    public static int perm_battery_title = 2131624041;

    public static int perm_fsi_button = 2131624042;

    public static int perm_fsi_message = 2131624043;

    public static int perm_fsi_title = 2131624044;

    public static int perm_needed_button = 2131624045;

    public static int perm_needed_message = 2131624046;

    public static int perm_needed_title = 2131624047;

    public static int perm_overlay_button = 2131624048;

    public static int perm_overlay_message = 2131624049;

    public static int perm_overlay_title = 2131624050;

    public static int perm_runtime_button = 2131624051;

    public static int perm_runtime_message = 2131624052;

    public static int perm_runtime_title = 2131624053;

    public static int phone_account_desc = 2131624054;

    public static int project_id = 2131624055;

    public static int video_call = 2131624058;

    public static int yandex_client_id = 2131624059;
  }

  public static final class style {
    private style() {}

    public static int Theme_Ixnonia = 2131689740;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131820544;
  }
}
