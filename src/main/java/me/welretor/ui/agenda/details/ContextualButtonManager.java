/*
 * Chooses one of four behaviours for a session's contextual button by comparing the current time
 * with the session's start and end, then fills a ColoredButton with text, the primary colour and a
 * click listener. Before the session the button adds the session to or removes it from the
 * schedule; during it, it checks the user in or posts an update. After the session it opens the
 * surveys if any survey is incomplete, otherwise it offers rating. Whether the action was already
 * taken comes from UserContextCache or StateManager and selects the text and action. Network
 * actions go through ApiCaller, record success in UserContextCache and report back through
 * ContextualButtonClickCallback.
 */
package me.welretor.ui.agenda.details;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.model.activityfeed.Rating;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.Showup;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCache;
import me.welretor.ui.SurveyListFragmentActivity;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.dialog.RatingDialogFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.ColoredButton;

public class ContextualButtonManager {
	
	/**
	 * Host notified when an action starts and when it ends, so it can show loading and rebuild the
	 * button.
	 */
	private ContextualButtonClickCallback mCallback;
	private Context mContext;
	/**
	 * Resolved once in the constructor and applied to every button set up.
	 */
	private int mButtonColor;
	
	/**
	 * Each implementation maps a session and its action-taken flag to the button's label and click
	 * behaviour.
	 */
	public interface ContextualButtonInterface {
		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken);
		public View.OnClickListener getOnClickListener(AgendaDTO agendaDTO, boolean actionHasBeenTaken);
	}
	
	/**
	 * showContextualButtonLoading runs before a request starts; afterContextualButtonClicked runs
	 * once it finishes or the dialog or screen has been launched.
	 */
	public interface ContextualButtonClickCallback {
		public void showContextualButtonLoading();
		public void afterContextualButtonClicked();
	}
	
	public ContextualButtonManager(Context context, ContextualButtonClickCallback callback) {
		mContext = context;
		mCallback = callback;
		mButtonColor = UIUtils.getPrimaryColor(context);
	}

	public void setupContextualButton(ColoredButton contextualButton, AgendaDTO agendaDTO) {
		
		boolean actionHasBeenTaken = false;
		// When agendaDTO is null, the during button is shown with actionHasBeenTaken false.
		ContextualButtonInterface contextualButtonInterface = duringContextualButton; // default is the "during" button. Switch below based on the time.
		if (agendaDTO != null) {
			Date sessionStartTime = agendaDTO.getItem().getStartDate();
			Date sessionEndTime = agendaDTO.getItem().getEndDate();
			Date now = new Date();

			// Checks are strict: before start means before, after end means after, and everything
			// else, including exactly at start or end, means during; for a 10:00–11:00 session,
			// 10:00 sharp gives the during button.
			if (now.before(sessionStartTime)) {
				actionHasBeenTaken =  hasUserAddedToAgenda(agendaDTO);
				contextualButtonInterface = beforeContextualButton;
			} else if (now.after(sessionEndTime)) {
				
				// Stops at the first incomplete survey; a null id list counts as no surveys, so an
				// ended session then falls through to rating.
				boolean hasAnyIncompleteSurveys = false;
				List<String> sessionSurveyIds = agendaDTO.getItem().getSurveyIds();

				if (sessionSurveyIds != null) {
					for (String surveyId : sessionSurveyIds) {
						boolean isSurveyComplete = StateManager.isSurveyComplete(surveyId, agendaDTO.getItem().getId());
						if (!isSurveyComplete) {
							hasAnyIncompleteSurveys = true;
							break;
						}
					}
				}
				
				if (hasAnyIncompleteSurveys) {
					// The survey button is always built with false, so it shows the take-survey
					// text.
					actionHasBeenTaken = false;
					contextualButtonInterface = afterSurveyContextualButton;
				} else {
					actionHasBeenTaken = UserContextCache.getInstance().hasRated(agendaDTO.getItem().getId());
					contextualButtonInterface = afterRatingContextualButton;
				}
				
			} else {
				// During the session the action counts as taken once the user has checked in.
				actionHasBeenTaken = hasUserShownUp(agendaDTO);
			}
		}
		
		contextualButton.setData(contextualButtonInterface.getButtonText(agendaDTO, actionHasBeenTaken), mButtonColor, contextualButtonInterface.getOnClickListener(agendaDTO, actionHasBeenTaken));
	}

	private boolean hasUserShownUp(AgendaDTO agendaDTO) {
		return UserContextCache.getInstance().hasShownupForItem(agendaDTO.getItem().getId());
	}
	
	private boolean hasUserAddedToAgenda(AgendaDTO agendaDTO) {
		return UserContextCache.getInstance().isFavorite(agendaDTO.getItem().getId());
	}

	private void addToAgenda(final Item item) {
		// On success the favourite is stored locally before the callback, so a rebuilt button
		// shows the remove text; on error the callback still runs so the host can leave its
		// loading state.
		ApiCaller<Item> addToScheduleCaller = new ApiCaller<Item>(mContext, mContext.getString(R.string.my_favorites)) {

			@Override
			protected Item callApi(Object... params) throws ResponseException {
				return ServerApi.createFavorite(StateManager.getUserId(mContext), item.getId(), null);
			}

			@Override
			protected void onCallback(Item result, Object... params) {
				UserContextCache.getInstance().storeFavorite(item.getId());
				mCallback.afterContextualButtonClicked();
			}

			@Override
			protected void onError(ResponseException e) {
				super.onError(e);
				mCallback.afterContextualButtonClicked();
			}
			
		};
		
		addToScheduleCaller.doCall();
	}

	private void removeFromAgenda(final Item item) {
		// Mirrors addToAgenda, deleting the favourite on the server and then from the local cache.
		ApiCaller<Item> addToScheduleCaller = new ApiCaller<Item>(mContext, mContext.getString(R.string.my_favorites)) {

			@Override
			protected Item callApi(Object... params) throws ResponseException {
				return ServerApi.deleteFavorite(StateManager.getUserId(mContext), item.getId(), null);
			}

			@Override
			protected void onCallback(Item result, Object... params) {
				UserContextCache.getInstance().deleteFavorite(item.getId());
				mCallback.afterContextualButtonClicked();
			}

			@Override
			protected void onError(ResponseException e) {
				super.onError(e);
				mCallback.afterContextualButtonClicked();
			}
			
		};
		addToScheduleCaller.doCall();
	}
	
	/**
	 * Label toggles on whether the session is already a favourite; a click shows loading and then
	 * removes or adds it, and the ApiCaller reports completion.
	 */
	private ContextualButtonInterface beforeContextualButton = new ContextualButtonInterface() {

		@Override
		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken) {
			return actionHasBeenTaken ? mContext.getResources().getString(R.string.details_remove_from_my_schedule) : mContext.getResources().getString(R.string.details_add_to_my_schedule);
		}

		@Override
		public View.OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken) {
			return new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCallback.showContextualButtonLoading();
					if (actionHasBeenTaken) {
						removeFromAgenda(agendaDTO.getItem()); 
					} else {
						addToAgenda(agendaDTO.getItem()); 
					}
				}
			};
		}
		
	};
	
	/**
	 * Both branches post a showup, and when already checked in the update screen also opens; the
	 * callback runs right after the request starts and again when the showup succeeds.
	 */
	private ContextualButtonInterface duringContextualButton = new ContextualButtonInterface() {

		@Override
		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken) {
			return actionHasBeenTaken ? mContext.getResources().getString(R.string.post_an_update) : mContext.getResources().getString(R.string.check_in_here);
		}

		@Override
		public View.OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken) {
			return new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCallback.showContextualButtonLoading();
					if (actionHasBeenTaken) {
						postShowup(agendaDTO.getItem()); 
						final Intent intent = UpdateFragmentActivity.createIntent(mContext, agendaDTO.getItem());
						mContext.startActivity(intent);
					} else {
						postShowup(agendaDTO.getItem()); 
					}
					mCallback.afterContextualButtonClicked();
				}
			};
		}
		
	};
	
	private ContextualButtonInterface afterSurveyContextualButton = new ContextualButtonInterface() {

		@Override
		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken) {
			return actionHasBeenTaken ? mContext.getResources().getString(R.string.survey_complete) : mContext.getResources().getString(R.string.take_survey);
		}

		@Override
		public View.OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken) {
			// Survey ids are copied when the listener is built; this strategy is only chosen after
			// a non-null id list was found to hold an incomplete survey.
			final ArrayList<String> surveyIds = new ArrayList<String>(agendaDTO.getItem().getSurveyIds());
			return new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Both branches open the survey list for this session's surveys.
					if (actionHasBeenTaken) {
						final Intent intent = SurveyListFragmentActivity.createIntent(mContext, surveyIds, agendaDTO.getItem().getId());
						mContext.startActivity(intent);
					} else {
						final Intent intent = SurveyListFragmentActivity.createIntent(mContext, surveyIds, agendaDTO.getItem().getId());
						mContext.startActivity(intent);
					}
				}
			};
		}
		
	};
	
	private ContextualButtonInterface afterRatingContextualButton = new ContextualButtonInterface() {

		@Override
		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken) {
			String output = mContext.getResources().getString(R.string.rate_and_review);
			if (actionHasBeenTaken) {
				final Rating rating = UserContextCache.getInstance().getRating(agendaDTO.getItem().getId());
				// Only ratings from 1 to 5 show the star count; for example 4 gives the n-stars
				// text with 4, while a missing rating, 0 or 6 gives the thanks text.
				if (rating != null && rating.getRating() > 0 && rating.getRating() <= 5) {
					output = mContext.getResources().getString(R.string.you_rated_this_n_stars, rating.getRating());
				} else {
					output = mContext.getResources().getString(R.string.thanks_for_rating);
				}
			}
			return output;
		}

		@Override
		public View.OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken) {
			return new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// Either state opens the rating dialog, and the callback follows right away.
					if (actionHasBeenTaken) {
						launchRatingDialog(agendaDTO);
					} else {
						launchRatingDialog(agendaDTO);
					}
					mCallback.afterContextualButtonClicked();
				}
			};
		}
	};
	
	private void launchRatingDialog(AgendaDTO agendaDTO) {
		// mContext must be a FragmentActivity, or this cast throws; the dialog also receives the
		// host callback.
		final FragmentActivity fragmentActivity = (FragmentActivity) mContext;
		final RatingDialogFragment ratingDialogFragment = RatingDialogFragment.createInstance(agendaDTO.getItem(), mCallback);
		ratingDialogFragment.show(fragmentActivity.getSupportFragmentManager(), "RatingDialogFragment");
	}
	
	private void postShowup(final Item item) {
		ApiCaller<Showup> submitApi = new ApiCaller<Showup>(mContext, mContext.getString(R.string.showup)) {

			@Override
			protected Showup callApi(Object... params) throws ResponseException {
				return ServerApi.createShowup(item.getId());
			}

			@Override
			protected void onCallback(Showup result, Object... params) {
				// The showup is cached so the next button setup shows the post-update text; there
				// is no onError override, so the callback runs only on success.
				UserContextCache.getInstance().storeShowup(item.getId());
				mCallback.afterContextualButtonClicked();
			}
			
		};
		submitApi.doCall();
	}
	

}
