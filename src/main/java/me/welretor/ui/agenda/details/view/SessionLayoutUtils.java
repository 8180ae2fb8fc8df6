/*
 * Static helpers for the session details screen: two read and set the vertical offset of a
 * ListView's first row, and one shows a live countdown to a session's start in a TextView. sTimers
 * maps each TextView to its current CountDownTimer, so binding the same view again cancels the old
 * countdown. A per-view attach listener stops the timer when the view is detached and restarts it
 * when the view is reattached.
 */
package me.welretor.ui.agenda.details.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import me.welretor.R;
import me.welretor.api.impl.util.DateUtils;
import me.welretor.api.model.v2.dto.AgendaDTO;

public class SessionLayoutUtils {

    private static final int MILLISECOND_INTERVAL = 1000;
    private static final int COUNTDOWN_NORMAL_TEXT_SIZE = 24;
    private static final Map<TextView, CountDownTimer> sTimers = new WeakHashMap<>();

    /**
     * Move the listview to the given offset, essentially like setSelectionFromTop
     *
     * @param topOffset A value <= 0
     */
    public static void moveListViewToOffset(ListView listview, int topOffset) {
        if (listview != null
                && listview.getChildCount() != 0
                && listview.getFirstVisiblePosition() == 0
                && topOffset <= 0) {
            // Skips the call when the first row already sits at the requested offset, which avoids
            // needless repositioning.
            if (listview.getChildAt(0).getTop() != topOffset) {
                listview.setSelectionFromTop(0, topOffset);
            }
        }
    }

    /**
     * @return The absolute top position of first list item
     */
    public static int getFirstListItemOffset(ListView listview) {
        if (listview != null
                && listview.getChildCount() != 0
                && listview.getFirstVisiblePosition() == 0) {
            return listview.getChildAt(0).getTop();
        }
        // This is a sentinel for an empty list or a first row that has scrolled out of view;
        // otherwise a first row scrolled up by 40 pixels, for example, returns -40.
        return Integer.MIN_VALUE;
    }

    public static void setTimingCounterForActivityTab(final TextView countdownTimerText, final AgendaDTO agenda, final Context context) {
        CountDownTimer previous = sTimers.remove(countdownTimerText);
        if (previous != null) {
            previous.cancel();
        }
        Date currentTime = new Date();
        Date sessionStartTime = agenda.getItem().getStartDate();
        // Before the start a countdown runs, after the end a fixed "ended" text shows, and
        // anything from the start through the end reads as happening now; Date.before and
        // Date.after are strict, so a time exactly at the start falls into the last branch.
        if (currentTime.before(sessionStartTime)) {
            long timeDiffInMillis = sessionStartTime.getTime() - currentTime.getTime();
            final CountDownTimer timer = new CountDownTimer(timeDiffInMillis, MILLISECOND_INTERVAL) {
                @Override
                public void onFinish() {
                    // Removing the entry first means a later detach finds no matching timer, so
                    // the listener neither marks the timer stopped nor restarts it.
                    sTimers.remove(countdownTimerText);
                    if (countdownTimerText != null) {
                        countdownTimerText.setText(R.string.happening_now);
                        countdownTimerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, COUNTDOWN_NORMAL_TEXT_SIZE);
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    if (countdownTimerText == null || context == null) {
                        cancel();
                        return;
                    }
                    countdownTimerText.setText(DateUtils.getClockTimeFromMillisRemaining(millisUntilFinished, context.getResources()));
                }
            };
            if (countdownTimerText != null) {
                sTimers.put(countdownTimerText, timer);
                countdownTimerText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    private boolean stopped;

                    @Override
                    public void onViewAttachedToWindow(View v) {
                        if (stopped) {
                            v.removeOnAttachStateChangeListener(this);
                            // Restarting rather than resuming recomputes the remaining time from
                            // the current clock, so time spent detached is counted.
                            setTimingCounterForActivityTab(countdownTimerText, agenda, context);
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        // The identity check stops listeners left over from earlier bindings,
                        // whose timers were replaced, from cancelling the newer timer; those
                        // listeners never set stopped, so they do nothing.
                        if (sTimers.get(countdownTimerText) == timer) {
                            timer.cancel();
                            sTimers.remove(countdownTimerText);
                            stopped = true;
                        }
                    }
                });
            }
            timer.start();
        } else if (currentTime.after(agenda.getItem().getEndDate())) {
            countdownTimerText.setText(R.string.session_has_ended);
            countdownTimerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, COUNTDOWN_NORMAL_TEXT_SIZE);
        } else {
            countdownTimerText.setText(R.string.happening_now);
            countdownTimerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, COUNTDOWN_NORMAL_TEXT_SIZE);
        }
    }
}
