/*
 * Checks each home-screen widget against a snapshot the web layer pushes through updateSnapshot.
 * The snapshot is stored and every placed widget is refreshed. Each provider draws its header from
 * the stored fields, while its RemoteViewsService factory fills the list rows. Tests place a
 * widget, read its views, fill its list through Bridge.list, and tap views or rows to check which
 * df_action the opened MainActivity intent carries. Resizing checks which parts each widget hides
 * when short, and an empty snapshot checks every default and empty state.
 */
package com.sellato.deepfriends;

import static com.sellato.deepfriends.Bridge.list;
import static com.sellato.deepfriends.Bridge.place;
import static com.sellato.deepfriends.Bridge.tap;
import static com.sellato.deepfriends.Bridge.tapRow;
import static com.sellato.deepfriends.Bridge.text;
import static com.sellato.deepfriends.Bridge.textView;
import static com.sellato.deepfriends.Bridge.view;
import static com.sellato.deepfriends.Bridge.visibility;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

  /**
   * Colour expected for negative amounts, late counts and over-budget categories.
   */
  private static final int PINK = 0xFFE8748F;
  private MainActivity app;

  @Before
  public void startApp() {
    app = Bridge.launch(null).get();
  }

  /** The web layer pushes a snapshot (before the widgets are placed, see README). */
  private void snapshot(String json) throws Exception {
    // Sent before placing in most tests, so the widget draws from the stored snapshot as soon as
    // it is created.
    Bridge.call(app, "updateSnapshot", json);
  }

  /**
   * A started intent must target MainActivity and carry the expected df_action.
   */
  private static void assertOpens(String action, Intent started) {
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(action, started.getStringExtra("df_action"));
  }

  @Test
  public void updateSnapshotStoresTheCallAndRefreshesEachPlacedWidget() throws Exception {
    // Two quest widgets, so the quest update must carry both ids.
    int dashboard = place(DashboardWidgetProvider.class, R.layout.widget_dashboard);
    int[] quests = {place(QuestWidgetProvider.class, R.layout.widget_quest),
        place(QuestWidgetProvider.class, R.layout.widget_quest)};
    // Cleared so that only the broadcasts caused by the snapshot are counted.
    shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

    snapshot("{level: 9, allQuests: []}");

    // Level 9 read back from storage shows the call was kept as sent.
    assertEquals(9, WidgetSnapshot.read(Bridge.prefs()).getInt("level"));
    List<String> providers = new ArrayList<>();
    // Each broadcast must be an update that names its provider and exactly the ids placed for it:
    // one dashboard id, and both quest ids.
    for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.getAction());
      String provider = sent.getComponent().getClassName();
      providers.add(provider);
      int[] ids = sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
      if (provider.equals(DashboardWidgetProvider.class.getName())) assertArrayEquals(new int[] {dashboard}, ids);
      else assertArrayEquals(quests, ids);
    }
    // Only providers with placed widgets get a broadcast, dashboard first, then quests.
    assertEquals(List.of(DashboardWidgetProvider.class.getName(), QuestWidgetProvider.class.getName()), providers);
  }

  @Test
  public void dashboardShowsLevelXpAndQuestsAndOpensTheApp() throws Exception {
    snapshot("{level: 4, xp: 250, xpMax: 500, questsDoneToday: 3, questsTotalActive: 5,"
        + " myName: 'léa martin', resteEstimeLabel: '-20 €', resteEstimePositive: false}");
    View w = view(place(DashboardWidgetProvider.class, R.layout.widget_dashboard));

    // Only the first word of myName is kept, upper-cased: 'léa martin' gives LÉA.
    assertEquals("LÉA", text(w, R.id.widget_dashboard_eyebrow));
    assertEquals("Niveau 4", text(w, R.id.widget_dashboard_title));
    assertEquals("250 / 500 XP", text(w, R.id.widget_dashboard_quests));
    assertEquals("3", text(w, R.id.widget_dashboard_done));
    assertEquals("5", text(w, R.id.widget_dashboard_open));
    assertEquals("-20 €", text(w, R.id.widget_dashboard_reste));
    // resteEstimePositive false turns the remainder pink.
    assertEquals(PINK, textView(w, R.id.widget_dashboard_reste).getCurrentTextColor());
    // A tap on the widget root opens the app; no action is checked here.
    assertEquals(MainActivity.class.getName(),
        tap(w, R.id.widget_root).getComponent().getClassName());
  }

  @Test
  public void questsShowLateMetaSummaryAndRowsThatOpenTheirQuest() throws Exception {
    snapshot("{questsDoneToday: 3, questsLate: 2, level: 4, xp: 120, xpMax: 500, allQuests: ["
        + "{id: 7, title: 'Courir', late: true, statusLabel: 'hier', subTotal: 5, subDone: 2},"
        + "{id: 8, title: 'Lire', statusLabel: 'demain'}]}");
    int id = place(QuestWidgetProvider.class, R.layout.widget_quest);
    View w = view(id);

    // With questsLate at 2, the meta line counts late quests in pink; with no late ones it counts
    // those in progress, as the empty test shows.
    assertEquals("2 EN RETARD", text(w, R.id.widget_quest_meta));
    assertEquals(PINK, textView(w, R.id.widget_quest_meta).getCurrentTextColor());
    assertEquals("Niveau 4", text(w, R.id.widget_quest_level));
    assertEquals("3 faites aujourd'hui · 120/500 XP", text(w, R.id.widget_quest_sub));
    assertEquals(View.VISIBLE, visibility(w, R.id.widget_quest_summary));
    assertEquals(View.GONE, visibility(w, R.id.widget_quest_empty));

    ListView rows = list(w, R.id.widget_quest_list, QuestListRemoteViewsService.class);
    assertEquals(2, rows.getChildCount());
    View late = rows.getChildAt(0);
    assertEquals("Courir", text(late, R.id.widget_quest_item_title));
    Spanned status = (Spanned) textView(late, R.id.widget_quest_item_status).getText();
    // The status of a late quest starts bold: 'hier' covers characters 0 to 4.
    assertEquals(Typeface.BOLD, status.getSpans(0, 4, StyleSpan.class)[0].getStyle());
    // subDone 2 of subTotal 5 gives this line; the second quest has no sub-task counts and hides
    // it.
    assertEquals("2/5 sous-tâches", text(late, R.id.widget_quest_item_sub));
    assertEquals(View.GONE, visibility(rows.getChildAt(1), R.id.widget_quest_item_sub));
    // A row opens its own quest by id, while the header opens the quest list.
    assertOpens("quest:7", tapRow(rows, 0));
    assertOpens("quests", tap(w, R.id.widget_quest_header));

    // Below 170 dp of height the summary gives its room to the list.
    assertEquals(View.GONE, visibility(Bridge.resize(id, 250, 150), R.id.widget_quest_summary));
    // 170 is the first height at which the summary shows again.
    assertEquals(View.VISIBLE, visibility(Bridge.resize(id, 250, 170), R.id.widget_quest_summary));
  }

  @Test
  public void budgetShowsMonthRemainderAndSectionsAndHidesPartsWhenShort() throws Exception {
    snapshot("{realLabel: '812 €', realPositive: false, resteEstimeLabel: '640 €', budgetPct: 120,"
        + " spentLabel: '1 200 €', prevLabel: '1 000 €', recentSpending: [{amount: 10}, {amount: 30}],"
        + " budgetCats: [{name: 'Courses', ratio: 0.5, spentLabel: '150 €'},"
        + " {name: 'Sorties', ratio: 1.2, spentLabel: '120 €'}, {name: 'Cadeaux', ratio: 12}],"
        + " accounts: [{name: 'Courant', resteLabel: '-30 €', positive: false}]}");
    int id = place(BudgetWidgetProvider.class, R.layout.widget_budget);
    View w = view(id);

    // The header is the current month in French, upper-cased.
    assertEquals(new SimpleDateFormat("MMMM", Locale.FRENCH).format(new Date()).toUpperCase(Locale.FRENCH),
        text(w, R.id.widget_budget_header));
    assertEquals("812 €", text(w, R.id.widget_budget_reste));
    // realPositive false makes the real remainder pink.
    assertEquals(PINK, textView(w, R.id.widget_budget_reste).getCurrentTextColor());
    // The sub line joins resteEstimeLabel with spentLabel over prevLabel.
    assertEquals("Prévisionnel 640 € · 1 200 € / 1 000 €", text(w, R.id.widget_budget_sub));
    assertOpens("budget", tap(w, R.id.widget_root));

    ListView rows = list(w, R.id.widget_budget_list, BudgetListRemoteViewsService.class);
    // Six rows: the CATÉGORIES header, three categories, the COMPTES header and one account.
    assertEquals(6, rows.getChildCount());
    assertEquals("CATÉGORIES", text(rows.getChildAt(0), R.id.widget_section_label));
    assertEquals("Courses", text(rows.getChildAt(1), R.id.widget_bc_name));
    // A ratio of 0.5 reads 50 %, and 1.2 reads 120 % in pink.
    assertEquals("150 € · 50 %", text(rows.getChildAt(1), R.id.widget_bc_pct));
    assertEquals("120 € · 120 %", text(rows.getChildAt(2), R.id.widget_bc_pct));
    assertEquals(PINK, textView(rows.getChildAt(2), R.id.widget_bc_pct).getCurrentTextColor());
    // The third category, with ratio 12 and no spentLabel, is expected to read hors prévision.
    assertEquals("hors prévision", text(rows.getChildAt(3), R.id.widget_bc_pct));
    assertEquals("COMPTES", text(rows.getChildAt(4), R.id.widget_section_label));
    assertEquals("-30 €", text(rows.getChildAt(5), R.id.widget_ba_reste));
    assertEquals(PINK, textView(rows.getChildAt(5), R.id.widget_ba_reste).getCurrentTextColor());
    // Account rows open the budget screen, as the widget itself does.
    assertOpens("budget", tapRow(rows, 5));

    // At 120 dp high the sparkline and bar go and the list stays; at 100 dp the list goes too.
    View mid = Bridge.resize(id, 250, 120);
    assertEquals(View.GONE, visibility(mid, R.id.widget_budget_sparkline));
    assertEquals(View.GONE, visibility(mid, R.id.widget_budget_bar));
    assertEquals(View.VISIBLE, visibility(mid, R.id.widget_budget_list));
    assertEquals(View.GONE, visibility(Bridge.resize(id, 250, 100), R.id.widget_budget_list));
  }

  @Test
  public void notificationsShowUnreadPillAndReadStyling() throws Exception {
    snapshot("{unreadNotifCount: 12, notifications: [{title: 'Léa', body: 'Un feel', read: false},"
        + " {title: 'Tom', body: 'Un coup bas', read: true}]}");
    View w = view(place(NotificationWidgetProvider.class, R.layout.widget_notifications));

    assertEquals(View.VISIBLE, visibility(w, R.id.widget_notifications_unread_wrap));
    // An unread count of 12 is capped at 9+.
    assertEquals("9+", text(w, R.id.widget_notifications_unread));
    // The empty message hides when there are notifications.
    assertEquals(View.GONE, visibility(w, R.id.widget_notifications_empty));

    ListView rows = list(w, R.id.widget_notification_list, NotificationListRemoteViewsService.class);
    assertEquals(2, rows.getChildCount());
    assertEquals("Un feel", text(rows.getChildAt(0), R.id.widget_notification_item_body));
    // Unread and read titles are expected in two distinct colours.
    assertEquals(0xFFECE8DF, textView(rows.getChildAt(0), R.id.widget_notification_item_title).getCurrentTextColor());
    assertEquals(0xFFC9C4BA, textView(rows.getChildAt(1), R.id.widget_notification_item_title).getCurrentTextColor());
    assertOpens("notifications", tapRow(rows, 1));
  }

  @Test
  public void feelsListFeelsThenAtMostSixReactions() throws Exception {
    StringBuilder reactions = new StringBuilder();
    // Seven reactions, numbered 0 to 6 in their time text.
    for (int i = 0; i < 7; i++) reactions.append("{name: 'Tom Dupont', about: 'ta quête', time: '").append(i).append(" h'},");
    snapshot("{friendsCount: 2, feels: [{name: 'Léa Martin', caption: 'Drôle', etatLabel: 'Rire'}],"
        + " reactions: [" + reactions + "]}");
    View w = view(place(FeelsWidgetProvider.class, R.layout.widget_feels));

    // The count is the number of feels, one here, not friendsCount.
    assertEquals("1 AVIS · RESET DIM.", text(w, R.id.widget_feels_count));
    assertEquals(View.GONE, visibility(w, R.id.widget_feels_empty));

    ListView rows = list(w, R.id.widget_feels_list, FeelsListRemoteViewsService.class);
    // One feel, one section header and six reactions: the seventh reaction is dropped.
    assertEquals(1 + 1 + 6, rows.getChildCount());
    // Captions are wrapped in French quotation marks.
    assertEquals("« Drôle »", text(rows.getChildAt(0), R.id.widget_feel_caption));
    assertEquals("Léa Martin", text(rows.getChildAt(0), R.id.widget_feel_name));
    assertEquals("SUR CE QUE TU FAIS", text(rows.getChildAt(1), R.id.widget_section_label));
    // Reaction rows keep the first name and add the time: 'Tom Dupont' at '0 h' gives Tom · 0 h.
    assertEquals("Tom · 0 h", text(rows.getChildAt(2), R.id.widget_feel_name));
    assertEquals("ta quête", text(rows.getChildAt(2), R.id.widget_feel_caption));
    assertOpens("feels", tapRow(rows, 2));
  }

  @Test
  public void socialShowsRequestsCoupBasAndColouredActivity() throws Exception {
    snapshot("{requestsCount: 2, friendsCount: 5, coupsBasUnseen: 3, coupBas: {time: '1 h', text: 'Il a triché',"
        + " votes: 2, headline: 'Tom', onMe: true}, activity: [{name: 'Léa Martin', text: 'a fini une quête',"
        + " time: '5 min', color: '#8ee6a5'}]}");
    View w = view(place(SocialWidgetProvider.class, R.layout.widget_social));

    // requestsCount 2 fills the meta line with friend requests.
    assertEquals("2 DEMANDES D'AMI", text(w, R.id.widget_social_meta));
    assertEquals("COUP BAS · 3 NOUVEAUX", text(w, R.id.widget_cb_head));
    // The headline comes first, then the votes: 2 votes read 2 confirmations.
    assertEquals("Tom · 2 confirmations", text(w, R.id.widget_cb_meta));
    assertEquals(View.VISIBLE, visibility(w, R.id.widget_cb_box));
    assertEquals(View.GONE, visibility(w, R.id.widget_cb_none));
    // onMe true gives the box the widget_cb_me background.
    assertEquals(R.drawable.widget_cb_me,
        shadowOf(w.findViewById(R.id.widget_cb_box).getBackground()).getCreatedFromResId());
    assertOpens("social", tap(w, R.id.widget_cb_box));

    ListView rows = list(w, R.id.widget_social_list, SocialListRemoteViewsService.class);
    Spanned line = (Spanned) textView(rows.getChildAt(0), R.id.widget_act_text).getText();
    // The activity line keeps only the first name and follows it with the text.
    assertEquals("Léa a fini une quête", line.toString());
    ForegroundColorSpan name = line.getSpans(0, 1, ForegroundColorSpan.class)[0];
    // The '#8ee6a5' colour is applied fully opaque and covers only the three letters of Léa.
    assertEquals(0xFF8EE6A5, name.getForegroundColor());
    assertEquals(3, line.getSpanEnd(name));
    assertOpens("social", tapRow(rows, 0));
  }

  @Test
  public void calendarShowsTodayWeekAndSectionedEvents() throws Exception {
    // Rows with t 'h' become section headers, and the others are events with a time, title and
    // kind. The escaped quote reaches the snapshot as a plain apostrophe.
    snapshot("{calendarSummary: '2 événements', calendarCount: 2, calendarWeek: [{l: 'L', n: 15, today: true, c: 2}],"
        + " calendarRows: [{t: 'h', label: 'AUJOURD\\'HUI'}, {time: '10:00', title: 'Dentiste', kind: 'Santé'}]}");
    int id = place(CalendarWidgetProvider.class, R.layout.widget_calendar);
    View w = view(id);

    assertEquals("2 événements", text(w, R.id.widget_cal_today));
    assertEquals(View.VISIBLE, visibility(w, R.id.widget_cal_week));
    assertEquals(View.GONE, visibility(w, R.id.widget_cal_empty));

    ListView rows = list(w, R.id.widget_cal_list, CalendarListRemoteViewsService.class);
    assertEquals("AUJOURD'HUI", text(rows.getChildAt(0), R.id.widget_section_label));
    assertEquals("10:00", text(rows.getChildAt(1), R.id.widget_ce_time));
    assertEquals("Dentiste", text(rows.getChildAt(1), R.id.widget_ce_title));
    assertEquals("Santé", text(rows.getChildAt(1), R.id.widget_ce_kind));
    // Event rows open the agenda.
    assertOpens("agenda", tapRow(rows, 1));

    // At 120 dp high the week strip is hidden.
    assertEquals(View.GONE, visibility(Bridge.resize(id, 250, 120), R.id.widget_cal_week));
  }

  @Test
  public void emptySnapshotShowsEachWidgetsEmptyStateAndDefaults() throws Exception {
    snapshot("{}");
    View dashboard = view(place(DashboardWidgetProvider.class, R.layout.widget_dashboard));
    // Defaults: level 1, xp 0 over 500, and — for a missing money label.
    assertEquals("Niveau 1", text(dashboard, R.id.widget_dashboard_title));
    assertEquals("0 / 500 XP", text(dashboard, R.id.widget_dashboard_quests));
    assertEquals("—", text(dashboard, R.id.widget_dashboard_reste));

    View quest = view(place(QuestWidgetProvider.class, R.layout.widget_quest));
    // Without late quests the meta line counts those in progress, here 0.
    assertEquals("0 EN COURS", text(quest, R.id.widget_quest_meta));
    assertEquals(View.VISIBLE, visibility(quest, R.id.widget_quest_empty));

    View budget = view(place(BudgetWidgetProvider.class, R.layout.widget_budget));
    assertEquals("—", text(budget, R.id.widget_budget_reste));
    assertEquals("Prévisionnel —", text(budget, R.id.widget_budget_sub));
    // No categories and no accounts give no rows at all, headers included.
    assertEquals(0, list(budget, R.id.widget_budget_list, BudgetListRemoteViewsService.class).getChildCount());

    View notifications = view(place(NotificationWidgetProvider.class, R.layout.widget_notifications));
    // The unread pill is hidden at zero.
    assertEquals(View.GONE, visibility(notifications, R.id.widget_notifications_unread_wrap));
    assertEquals(View.VISIBLE, visibility(notifications, R.id.widget_notifications_empty));

    View feels = view(place(FeelsWidgetProvider.class, R.layout.widget_feels));
    // Without feels the count reads CETTE SEMAINE instead of a number.
    assertEquals("CETTE SEMAINE", text(feels, R.id.widget_feels_count));
    assertTrue(text(feels, R.id.widget_feels_empty).startsWith("Ajoute des amis"));
    assertEquals(View.VISIBLE, visibility(feels, R.id.widget_feels_empty));

    View social = view(place(SocialWidgetProvider.class, R.layout.widget_social));
    // A missing friendsCount reads as 0 AMI; without a coup bas its box is hidden and the
    // placeholder is shown.
    assertEquals("0 AMI", text(social, R.id.widget_social_meta));
    assertEquals(View.GONE, visibility(social, R.id.widget_cb_box));
    assertEquals(View.VISIBLE, visibility(social, R.id.widget_cb_none));
    assertEquals(View.VISIBLE, visibility(social, R.id.widget_social_empty));

    View calendar = view(place(CalendarWidgetProvider.class, R.layout.widget_calendar));
    // A missing calendarSummary shows an empty string.
    assertEquals("", text(calendar, R.id.widget_cal_today));
    assertEquals(View.VISIBLE, visibility(calendar, R.id.widget_cal_empty));
  }
}
