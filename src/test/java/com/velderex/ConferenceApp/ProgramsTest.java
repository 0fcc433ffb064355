/*
 * Robolectric tests of the program tab: the program list, a program's schedule with foldable
 * section headers, an item's page and the toolbar action that adds it to the calendar. They also
 * cover Back through the master fragments, a wide screen showing both panes, and a server error
 * for an unknown program. setUp resets the server, launches the activity and opens the "Programma"
 * tab, so each test starts on the program list. The controller is kept so one test can restart the
 * activity and check the statistic it submits.
 */
package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Fragments.ProgramListFragment;
import com.velderex.ConferenceApp.Fragments.ScheduleFragment;
import com.velderex.ConferenceApp.Models.Program;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Programs, their schedules, an item's page and the calendar; on a narrow screen and a wide one.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

    /**
     * Schedule rows in order: each section header ("Ochtend", "Middag") is followed by its two
     * items.
     */
    private static final String SCHEDULE = "Ochtend|Sepsis herkennen op de SEH|Reanimatie: wat is nieuw?|Middag|Workshop triage|Casuïstiek en discussie";

    /**
     * Kept so a test can run the activity through a restart, which submits the stored statistics.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppDriver.resetServer();
        controller = AppDriver.launch(null);
        activity = controller.get();
        AppDriver.openTab(activity, "Programma");
    }

    @Test
    public void aProgramsScheduleFoldsAndItsItemGoesToTheCalendarThenBackReturns() throws Exception {
        ListView programs = activity.findViewById(R.id.programListView);
        AppDriver.waitUntil("the programs", () -> programs.getAdapter().getCount() > 0);
        assertEquals("Jaarcongres 2027|Symposium Acute Zorg|Onderwijsdag Verpleegkunde", AppDriver.rows(programs));

        AppDriver.tapRow(programs, "Symposium Acute Zorg");
        ListView schedule = activity.findViewById(R.id.scheduleListView);
        AppDriver.waitUntil("the schedule", () -> AppDriver.rows(schedule).equals(SCHEDULE));
        // On the default narrow screen the master pane stays visible while the schedule shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.masterFrameLayout).getVisibility());
        AppDriver.tapRow(schedule, "Ochtend");
        // Tapping a header hides the items under it. Tapping it again brings them back in the same
        // order.
        assertEquals("Ochtend|Middag|Workshop triage|Casuïstiek en discussie", AppDriver.rows(schedule));
        AppDriver.tapRow(schedule, "Ochtend");
        assertEquals(SCHEDULE, AppDriver.rows(schedule));

        AppDriver.tapRow(schedule, "Workshop triage");
        // Opening an item on a narrow screen hides the master pane, so the page has the screen to
        // itself.
        assertEquals(View.GONE, activity.findViewById(R.id.masterFrameLayout).getVisibility());
        assertEquals(AppDriver.SERVER + "//api/programs/2/schedule/203.html", AppDriver.pageURL(AppDriver.detail(activity)));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_evaluate, 0);
        // The toolbar action is expected to open a dialog asking whether to add the item to the
        // calendar.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wilt u dit onderdeel aan uw agenda toevoegen?", shadowOf(question).getMessage().toString());
        // Confirming the dialog starts an insert intent for the calendar with the item's title and
        // start time.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals("Workshop triage", intent.getStringExtra(CalendarContract.Events.TITLE));
        // The expected start time is parsed with the JVM's default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse("2027-03-18T13:30").getTime(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // The first Back returns to the schedule and shows the master pane again. The second
        // returns to the program list.
        activity.onBackPressed();
        assertTrue(AppDriver.master(activity) instanceof ScheduleFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.masterFrameLayout).getVisibility());
        activity.onBackPressed();
        assertTrue(AppDriver.master(activity) instanceof ProgramListFragment);

        // The restart submits the stored statistics. The first one records program 2 with its
        // referrer data "Symposium".
        controller.pause().stop().restart().resume();
        AppDriver.idle();
        JSONObject statistic = AppDriver.serverState().getJSONArray("statistics").getJSONObject(0);
        assertEquals("program:2:Symposium", statistic.getString("resource_type") + ":" + statistic.getInt("resource_id") + ":" + statistic.getString("referrer_data"));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void onAWideScreenTheScheduleAndTheItemsPageShowSideBySide() {
        ListView programs = activity.findViewById(R.id.programListView);
        AppDriver.waitUntil("the programs", () -> programs.getAdapter().getCount() > 0);
        AppDriver.tapRow(programs, "Symposium Acute Zorg");
        ListView schedule = activity.findViewById(R.id.scheduleListView);
        AppDriver.waitUntil("the schedule", () -> AppDriver.rows(schedule).equals(SCHEDULE));
        AppDriver.tapRow(schedule, "Reanimatie: wat is nieuw?");
        // With the wide qualifier both panes stay visible when an item is opened, unlike the
        // narrow case where the master pane is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.masterFrameLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detailFrameLayout).getVisibility());
        assertEquals(AppDriver.SERVER + "//api/programs/2/schedule/202.html", AppDriver.pageURL(AppDriver.detail(activity)));
    }

    /**
     * The server does not know the program: its answer is shown as an error.
     */
    @Test
    public void anUnknownProgramsScheduleShowsAnError() throws Exception {
        // The schedule fragment is put in the master pane directly, with a back-stack entry, and
        // given program 99, which the server does not know.
        ScheduleFragment scheduleFragment = new ScheduleFragment();
        activity.getFragmentManager().beginTransaction().replace(R.id.masterFrameLayout, scheduleFragment).addToBackStack(null).commit();
        scheduleFragment.setContent(Configuration.getInstance().getContentProvider(activity), new Program(new JSONObject("{\"id\":99,\"title\":\"Vervallen\"}")));
        // The latest alert dialog is polled until it is showing with the error message.
        AppDriver.waitUntil("the error", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog.isShowing() && "De server heeft een ongeldig antwoord gegeven".equals(shadowOf(dialog).getMessage().toString());
        });
    }
}
