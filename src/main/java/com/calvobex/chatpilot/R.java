package com.calvobex.chatpilot;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int mark = 2131165292;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 2131558447;
    public static int google_app_id = 2131558449;
    public static int google_api_key = 2131558448;
    public static int project_id = 2131558450;
    public static int url = 2131558451;
  }
}
