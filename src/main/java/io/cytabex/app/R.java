package io.cytabex.app;

public final class R {

  private R() {}

  public static final class color {
    public static int background = 0x7f020002;
    public static int brand = 0x7f020003;
    public static int navy = 0x7f020011;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f04001c;
    public static int ic_launcher_full = 0x7f04001d;
    public static int ic_notification = 0x7f04001e;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int assigned_to = 0x7f0a0002;
    public static int attach = 0x7f0a0003;
    public static int attachment = 0x7f0a0004;
    public static int back = 0x7f0a0005;
    public static int box_active = 0x7f0a0006;
    public static int box_finished = 0x7f0a0007;
    public static int cancel = 0x7f0a000f;
    public static int close_conversation = 0x7f0a0010;
    public static int connection_error = 0x7f0a0025;
    public static int contact_details = 0x7f0a0026;
    public static int conversation_closed = 0x7f0a0027;
    public static int conversations = 0x7f0a0028;
    public static int copy_message = 0x7f0a0029;
    public static int details_contact = 0x7f0a002c;
    public static int details_copied = 0x7f0a002d;
    public static int details_edit = 0x7f0a002e;
    public static int details_name = 0x7f0a002f;
    public static int details_no_contact = 0x7f0a0030;
    public static int details_no_pages = 0x7f0a0031;
    public static int details_pages = 0x7f0a0032;
    public static int details_phone = 0x7f0a0033;
    public static int details_save = 0x7f0a0034;
    public static int details_started = 0x7f0a0035;
    public static int details_technical = 0x7f0a0036;
    public static int email = 0x7f0a0038;
    public static int filter_all = 0x7f0a003a;
    public static int filter_mine = 0x7f0a003b;
    public static int filter_unassigned = 0x7f0a003c;
    public static int filter_unread = 0x7f0a003d;
    public static int gcm_defaultSenderId = 0x7f0a003e;
    public static int google_api_key = 0x7f0a003f;
    public static int google_app_id = 0x7f0a0040;
    public static int google_crash_reporting_api_key = 0x7f0a0041;
    public static int google_storage_bucket = 0x7f0a0042;
    public static int load_more = 0x7f0a0045;
    public static int login_subtitle = 0x7f0a0046;
    public static int login_title = 0x7f0a0047;
    public static int message_copied = 0x7f0a0081;
    public static int message_hint = 0x7f0a0082;
    public static int more = 0x7f0a0083;
    public static int no_app_to_open = 0x7f0a0085;
    public static int no_conversations = 0x7f0a0086;
    public static int no_messages_yet = 0x7f0a0087;
    public static int notification_channel_description = 0x7f0a0089;
    public static int notification_channel_id = 0x7f0a008a;
    public static int notification_channel_name = 0x7f0a008b;
    public static int notification_mark_read = 0x7f0a008c;
    public static int notification_reply = 0x7f0a008d;
    public static int notification_reply_failed = 0x7f0a008e;
    public static int notifications = 0x7f0a008f;
    public static int open_file_failed = 0x7f0a0090;
    public static int open_settings = 0x7f0a0091;
    public static int password = 0x7f0a0092;
    public static int preview_system = 0x7f0a0093;
    public static int preview_team = 0x7f0a0094;
    public static int project_id = 0x7f0a0095;
    public static int push_permission_denied = 0x7f0a0096;
    public static int push_send_test = 0x7f0a0097;
    public static int push_status_firebase_failed = 0x7f0a0098;
    public static int push_status_not_configured = 0x7f0a0099;
    public static int push_status_registered = 0x7f0a009a;
    public static int push_status_registering = 0x7f0a009b;
    public static int push_status_server_failed = 0x7f0a009c;
    public static int push_token_copied = 0x7f0a009d;
    public static int push_token_copy = 0x7f0a009e;
    public static int push_token_label = 0x7f0a009f;
    public static int rated = 0x7f0a00a2;
    public static int reminder_description = 0x7f0a00a3;
    public static int reminder_minutes = 0x7f0a00a4;
    public static int reminder_off = 0x7f0a00a5;
    public static int reminder_title = 0x7f0a00a6;
    public static int remove = 0x7f0a00a7;
    public static int reopen_conversation = 0x7f0a00a8;
    public static int retry = 0x7f0a00a9;
    public static int search = 0x7f0a00aa;
    public static int search_hint = 0x7f0a00ab;
    public static int send = 0x7f0a00ad;
    public static int sending_failed = 0x7f0a00ae;
    public static int session_expired = 0x7f0a00af;
    public static int sign_in = 0x7f0a00b0;
    public static int sign_out = 0x7f0a00b1;
    public static int take_conversation = 0x7f0a00b8;
    public static int tech_browser = 0x7f0a00b9;
    public static int tech_current_page = 0x7f0a00ba;
    public static int tech_device = 0x7f0a00bb;
    public static int tech_ip = 0x7f0a00bc;
    public static int tech_isp = 0x7f0a00bd;
    public static int tech_language = 0x7f0a00be;
    public static int tech_last_seen = 0x7f0a00bf;
    public static int tech_location = 0x7f0a00c0;
    public static int tech_os = 0x7f0a00c1;
    public static int tech_referrer = 0x7f0a00c2;
    public static int tech_screen = 0x7f0a00c3;
    public static int tech_timezone = 0x7f0a00c4;
    public static int today = 0x7f0a00c6;
    public static int unassigned = 0x7f0a00c9;
    public static int update_failed = 0x7f0a00ca;
    public static int update_install = 0x7f0a00cb;
    public static int update_later = 0x7f0a00cc;
    public static int update_message = 0x7f0a00cd;
    public static int update_now = 0x7f0a00ce;
    public static int update_permission_hint = 0x7f0a00cf;
    public static int update_title = 0x7f0a00d0;
    public static int waiting_for = 0x7f0a00d1;
    public static int yesterday = 0x7f0a00d2;
    public static int you = 0x7f0a00d3;

    private string() {}
  }

  public static final class style {
    public static int Theme_CytaBex = 0x7f0b000a;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0d0000;

    private xml() {}
  }
}
