/*
 * Contract for fetching the list of programs and the schedule of one program by id; each call has
 * its own listener, though both deliver a ResultSet.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;

public interface ProgramProvider extends Provider {

    interface GetProgramsListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    interface GetScheduleListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    void getPrograms(Context context, boolean inBackground, GetProgramsListener listener);

    void getProgram(Context context, boolean inBackground, int programId, GetScheduleListener listener);
}
