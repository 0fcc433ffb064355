/*
 * Binds the events of a Provider result set to list rows. setResultSet stores the set and calls
 * notifyDataSetChanged, which copies its events into a local list. getCount, getItem and getView
 * read only that copy, so new data appears only after setResultSet or notifyDataSetChanged runs.
 * getView inflates or reuses a row and fills in the thumbnail, title, formatted date and time,
 * enrollment and availability markers, and target groups.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.Event;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class EventListAdapter extends BaseAdapter {
	private Context context;
	private Provider.ResultSet resultSet = null;
	/**
	 * Snapshot of the result set's events, replaced only in notifyDataSetChanged; getItem indexes
	 * it directly.
	 */
	private ArrayList<Event> items = new ArrayList<Event>();
	/**
	 * Shared by every instance, and formats in the device's default time zone.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	
	public EventListAdapter(Activity context) {
		super();
		this.context = context;
	}
	
	// rebuilds the item list from the current result set
	@Override
	public void notifyDataSetChanged() {
		// Clearing first means a null result set leaves an empty list, so getCount returns 0.
		this.items.clear();
		if(resultSet != null) {
			for(Event event : resultSet.getEvents()) {
				this.items.add(event);
			}
		}
		super.notifyDataSetChanged(); }

	@Override
	public int getCount() { return items.size(); }
	@Override
	public Event getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		View v = view;
		TextView titleTextView;
		ImageView thumbnailImageView;
		ImageView overlayImageView;
		TextView dateIconTextView;
		TextView dateTextView;
		TextView timeIconTextView;
		TextView timeTextView;
		TextView enrolledCheckmarkTextView;
		TextView fullTextView;
		TextView targetGroupsTextView;

		// A recycled row is reused as is. Every row has the single layout declared by
		// getViewTypeCount, so the same findViewById lookups work on it.
		if(v == null) {
			LayoutInflater vi = LayoutInflater.from(context);
			v = vi.inflate(R.layout.event_list_item, parent, false);
		}

		Event event = getItem(position);

		// thumbnail
		thumbnailImageView = (ImageView) v.findViewById(R.id.thumbnailImageView);
		overlayImageView = (ImageView) v.findViewById(R.id.overlayImageView);
		// Screen density is rounded up and clamped to 1..3 to choose a thumbnail variant: 0.75
		// gives 1, 1.5 gives 2, 4.0 gives 3.
		int thumbnailSize = (int)Math.ceil(Resources.getSystem().getDisplayMetrics().density);
		thumbnailSize = Math.max(1, Math.min(thumbnailSize, 3));
		Picasso.with(this.context)
				.load(event.getThumbnail(thumbnailSize))
				.into(thumbnailImageView);

		// title
		titleTextView = (TextView) v.findViewById(R.id.titleTextView);
		titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
		titleTextView.setText(event.getTitle());

		// date / time
		dateIconTextView = (TextView) v.findViewById(R.id.dateIconTextView);
		dateTextView = (TextView) v.findViewById(R.id.dateTextView);
		timeIconTextView = (TextView) v.findViewById(R.id.timeIconTextView);
		timeTextView = (TextView) v.findViewById(R.id.timeTextView);
		enrolledCheckmarkTextView = (TextView) v.findViewById(R.id.checkmark_enrolled);
		enrolledCheckmarkTextView.setTypeface(Configuration.getInstance().getIconTypeface(context));
		fullTextView = (TextView) v.findViewById(R.id.full_textview);
		fullTextView.setTypeface(Configuration.getInstance().getBoldTypeface(context));

		dateTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
		// Texts are blanked first because a recycled row still shows the previous event's values.
		// An empty text later hides that view.
		dateTextView.setText("");
		dateIconTextView.setTypeface(Configuration.getInstance().getIconTypeface(context));
		timeTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
		timeTextView.setText("");
		timeIconTextView.setTypeface(Configuration.getInstance().getIconTypeface(context));

		// A single-day event with a start shows its date and either "09:00 - 10:30" or just
		// "09:00". A multi-day event needs both dates, shows "start - end" dates and leaves the
		// time empty. An unscheduled event keeps both texts blank.
		if(event.getIsScheduled()) {
			if(event.getIsSingleDay()) {
				if(event.getStartDate() != null) {
					dateTextView.setText(dateFormat.format(event.getStartDate()));
					if(event.getEndDate() != null) {
						timeTextView.setText(
								timeFormat.format(event.getStartDate()) + " - " +
										timeFormat.format(event.getEndDate()));
					}
					else {
						timeTextView.setText(
								timeFormat.format(event.getStartDate())
						);
					}
				}
			} else {
				if((event.getStartDate() != null) && (event.getEndDate() != null)) {
					dateTextView.setText(
							dateFormat.format(event.getStartDate()) + " - " +
									dateFormat.format(event.getEndDate()));
				}
			}
		}
		// Each icon's visibility follows its text, so an icon is never shown beside an empty
		// field.
		dateTextView.setVisibility( dateTextView.getText().length() > 0 ? View.VISIBLE : View.GONE );
		dateIconTextView.setVisibility( dateTextView.getText().length() > 0 ? View.VISIBLE : View.GONE );
		timeIconTextView.setVisibility( timeTextView.getText().length() > 0 ? View.VISIBLE : View.GONE );
		timeTextView.setVisibility( timeTextView.getText().length() > 0 ? View.VISIBLE : View.GONE );
		enrolledCheckmarkTextView.setVisibility(event.isEnrolledByCurrentUser() ? View.VISIBLE: View.GONE );
		// The full label appears only when the event is neither orderable nor enrolled by the
		// current user.
		fullTextView.setVisibility((event.isOrderable() || event.isEnrolledByCurrentUser()) ? View.GONE: View.VISIBLE );
		// The overlay must be set in both branches, since a recycled row may still carry the
		// gradient from another event.
		if(event.isOrderable() && !event.isEnrolledByCurrentUser()) {
			overlayImageView.setImageDrawable(null);
		}
		else {
			overlayImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_gradient));
		}


		// target groups
		targetGroupsTextView = (TextView) v.findViewById(R.id.targetGroupsTextView);
		targetGroupsTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
		// Target groups are joined with ", ", so an empty collection gives an empty text.
		targetGroupsTextView.setText(TextUtils.join(", ", event.getTargetGroups()));

		return v;
	}

	/**
	 * This is the entry point for new data: assigning the set alone would not refresh items.
	 */
	public void setResultSet(Provider.ResultSet resultSet) {
		this.resultSet = resultSet;
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) { return true; }
	@Override
	public int getViewTypeCount() { return 1; }
	@Override
	public int getItemViewType(int position) { return 0; }
}
