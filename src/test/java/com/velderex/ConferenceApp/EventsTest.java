package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velderex.ConferenceApp.Activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The events, the user-group filter and the event page.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppDriver.resetServer();
        activity = AppDriver.launch(null).get();
        AppDriver.openTab(activity, "Evenementen");
        list = activity.findViewById(R.id.eventListView);
        AppDriver.waitUntil("the events", () -> list.getAdapter().getCount() > 0);
    }

    @Test
    public void theChosenGroupFiltersTheEventsAndATapOpensTheEventPage() {
        Spinner spinner = activity.findViewById(R.id.user_group_spinner);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            groups.append(i == 0 ? "" : "|").append(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText());
        }
        assertEquals("Alle doelgroepen|Artsen|Verpleegkundigen|Studenten", groups.toString());
        assertEquals("Symposium Acute Zorg|Workshop Wondzorg|Jaarcongres 2027|Studiedag Geriatrie|Netwerkborrel Noord", rows(0));

        spinner.setSelection(3);
        AppDriver.waitUntil("the students' events", () -> rows(0).equals("Jaarcongres 2027|Studiedag Geriatrie|Netwerkborrel Noord"));
        assertEquals(4, spinner.getAdapter().getCount());

        shadowOf(list).performItemClick(1);
        AppDriver.idle();
        assertEquals(AppDriver.SERVER + "//events/4.html", AppDriver.pageURL(AppDriver.detail(activity)));
    }

    /**
     * A single-day event shows its date and start time or time range, a longer one its date range,
     * an unscheduled one neither; "Vol" shows when the event can't be ordered and the user is not
     * enrolled, the checkmark when the logged-in user is.
     */
    @Test
    public void rowsShowDatesTimesFullAndTheUsersEnrolment() {
        String before = "18/03/2027 09:00 - 17:00|08/04/2027 13:30 Vol|10/06/2027 - 12/06/2027||23/09/2027 17:00 - 19:30";
        assertEquals(before, rows(1));

        Configuration.getInstance().getContentProvider(activity).showLoginDialog(activity);
        AppDriver.submitLogin("bram@example.nl", "welkom02");
        AppDriver.waitUntil("Bram's enrolment", () -> rows(1).equals(before.replace("13:30 Vol", "13:30 ✓")));
    }

    /**
     * Per row: the title (what 0), or the date, time, "Vol" and checkmark as shown (what 1).
     */
    private String rows(int what) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(i == 0 ? "" : "|").append(what == 0 ? ((TextView) row.findViewById(R.id.titleTextView)).getText()
                    : (shown(row, R.id.dateTextView) + " " + shown(row, R.id.timeTextView) + " " + shown(row, R.id.full_textview) + shown(row, R.id.checkmark_enrolled)).trim());
        }
        return rows.toString();
    }

    private static String shown(View row, int id) {
        TextView textView = row.findViewById(id);
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : "";
    }
}
