package com.sellato.deepfriends;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034168;
    private color() {}
  }

  public static final class drawable {
    public static int ic_df_shovel = 2131165280;
    public static int ic_launcher_background = 2131165281;
    public static int ic_launcher_foreground = 2131165282;
    public static int ic_stat_df = 2131165283;
    public static int splash = 2131165299;
    public static int widget_background = 2131165303;
    public static int widget_cb = 2131165304;
    public static int widget_cb_me = 2131165305;
    public static int widget_dot = 2131165306;
    public static int widget_logo_bg = 2131165307;
    public static int widget_prio = 2131165308;
    public static int widget_qbox = 2131165309;
    private drawable() {}
  }

  public static final class id {
    public static int widget_act_avatar = 2131230912;
    public static int widget_act_row = 2131230913;
    public static int widget_act_text = 2131230914;
    public static int widget_act_time = 2131230915;
    public static int widget_ba_name = 2131230916;
    public static int widget_ba_reste = 2131230917;
    public static int widget_ba_row = 2131230918;
    public static int widget_bc_bar = 2131230919;
    public static int widget_bc_name = 2131230920;
    public static int widget_bc_pct = 2131230921;
    public static int widget_bc_row = 2131230922;
    public static int widget_budget_bar = 2131230923;
    public static int widget_budget_header = 2131230924;
    public static int widget_budget_hero = 2131230925;
    public static int widget_budget_list = 2131230926;
    public static int widget_budget_reste = 2131230927;
    public static int widget_budget_sparkline = 2131230928;
    public static int widget_budget_sub = 2131230929;
    public static int widget_budget_top = 2131230930;
    public static int widget_cal_empty = 2131230931;
    public static int widget_cal_header = 2131230932;
    public static int widget_cal_list = 2131230933;
    public static int widget_cal_today = 2131230934;
    public static int widget_cal_week = 2131230935;
    public static int widget_cb_box = 2131230936;
    public static int widget_cb_head = 2131230937;
    public static int widget_cb_meta = 2131230938;
    public static int widget_cb_none = 2131230939;
    public static int widget_cb_text = 2131230940;
    public static int widget_cb_time = 2131230941;
    public static int widget_ce_bar = 2131230942;
    public static int widget_ce_kind = 2131230943;
    public static int widget_ce_row = 2131230944;
    public static int widget_ce_time = 2131230945;
    public static int widget_ce_title = 2131230946;
    public static int widget_dashboard_done = 2131230947;
    public static int widget_dashboard_eyebrow = 2131230948;
    public static int widget_dashboard_level = 2131230949;
    public static int widget_dashboard_open = 2131230950;
    public static int widget_dashboard_quests = 2131230951;
    public static int widget_dashboard_reste = 2131230952;
    public static int widget_dashboard_title = 2131230953;
    public static int widget_dashboard_xpbar = 2131230954;
    public static int widget_feel_avatar = 2131230955;
    public static int widget_feel_caption = 2131230956;
    public static int widget_feel_chip = 2131230957;
    public static int widget_feel_name = 2131230958;
    public static int widget_feel_row = 2131230959;
    public static int widget_feels_count = 2131230960;
    public static int widget_feels_empty = 2131230961;
    public static int widget_feels_list = 2131230962;
    public static int widget_feels_title = 2131230963;
    public static int widget_notification_item_body = 2131230964;
    public static int widget_notification_item_dot = 2131230965;
    public static int widget_notification_item_row = 2131230966;
    public static int widget_notification_item_title = 2131230967;
    public static int widget_notification_list = 2131230968;
    public static int widget_notifications_empty = 2131230969;
    public static int widget_notifications_header = 2131230970;
    public static int widget_notifications_unread = 2131230971;
    public static int widget_notifications_unread_bg = 2131230972;
    public static int widget_notifications_unread_wrap = 2131230973;
    public static int widget_quest_empty = 2131230974;
    public static int widget_quest_header = 2131230975;
    public static int widget_quest_item_dot = 2131230976;
    public static int widget_quest_item_prio = 2131230977;
    public static int widget_quest_item_row = 2131230978;
    public static int widget_quest_item_status = 2131230979;
    public static int widget_quest_item_sub = 2131230980;
    public static int widget_quest_item_title = 2131230981;
    public static int widget_quest_level = 2131230982;
    public static int widget_quest_list = 2131230983;
    public static int widget_quest_meta = 2131230984;
    public static int widget_quest_ring = 2131230985;
    public static int widget_quest_sub = 2131230986;
    public static int widget_quest_summary = 2131230987;
    public static int widget_quest_xpbar = 2131230988;
    public static int widget_root = 2131230989;
    public static int widget_section_label = 2131230990;
    public static int widget_social_empty = 2131230991;
    public static int widget_social_list = 2131230992;
    public static int widget_social_meta = 2131230993;
    public static int widget_social_title = 2131230994;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    public static int widget_budget = 2131427374;
    public static int widget_budget_acc_item = 2131427375;
    public static int widget_budget_cat_item = 2131427376;
    public static int widget_calendar = 2131427377;
    public static int widget_calendar_item = 2131427378;
    public static int widget_dashboard = 2131427379;
    public static int widget_feels = 2131427380;
    public static int widget_feels_item = 2131427381;
    public static int widget_notification_item = 2131427382;
    public static int widget_notifications = 2131427383;
    public static int widget_quest = 2131427384;
    public static int widget_quest_item = 2131427385;
    public static int widget_section_item = 2131427386;
    public static int widget_social = 2131427387;
    public static int widget_social_item = 2131427388;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558428;
    public static int custom_url_scheme = 2131558436;
    public static int package_name = 2131558438;
    public static int title_activity_main = 2131558441;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131623941;
    public static int AppTheme_NoActionBar = 2131623942;
    public static int AppTheme_NoActionBarLaunch = 2131623943;
    private style() {}
  }

  public static final class xml {
    public static int config = 2131755008;
    public static int file_paths = 2131755009;
    public static int widget_budget_info = 2131755010;
    public static int widget_calendar_info = 2131755011;
    public static int widget_dashboard_info = 2131755012;
    public static int widget_feels_info = 2131755013;
    public static int widget_notifications_info = 2131755014;
    public static int widget_quest_info = 2131755015;
    public static int widget_social_info = 2131755016;
    private xml() {}
  }
}
