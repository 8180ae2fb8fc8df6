/*
 * Shows one activity feed item with its comments and lets the user post a comment, like or unlike
 * it, and delete it when they posted it. The item arrives in the fragment arguments and is drawn
 * at once. A CursorLoader then re-reads it from the local content provider, and a service sync is
 * started to refresh that data. Each loaded row rebuilds mActivityFeedItem and posts a message to
 * a main-looper Handler that redraws the view and reveals the content. Comment and delete requests
 * go through ApiCaller subclasses whose callbacks update the shared mActivityFeedItem and views,
 * so the fields set in onCreate and onCreateView must exist before any callback runs.
 */
package me.welretor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.action.CheckinLiker;
import me.welretor.analytics.DDTracker;
import me.welretor.api.ServerApi;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.CheckinComment;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.service.DDService;
import me.welretor.db.tables.ActivityTable;
import me.welretor.image.ImageCache;
import me.welretor.image.ImageFetcher;
import me.welretor.image.ImageResizer;
import me.welretor.image.Utils;
import me.welretor.tasks.DeleteActivityFeedItemAndGroupTask;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.offline.NetworkConnectivityManager;
import me.welretor.views.activityfeed.CheckinInfoView;
import me.welretor.views.activityfeed.UpdateActivityFeedItemTask;

public class CheckinCommentsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Parser handed to the ActivityFeedItem cursor constructor in onLoadFinished to rebuild the
     * item from a database row.
     */
    private Gson mGson;

    /**
     * Serves both as the loader id and as the Handler message code, so the loader result and the
     * message it posts match the same switch cases.
     */
    private static final int ACTIVITY_DETAILS_LOADER_IDENTIFIER = 703;

    /**
     * Argument keys read in onCreate. createIntent never sets the group id key, so
     * mActivityGroupId stays null unless the caller adds it.
     */
    public static final String INTENT_ARG_ACTVIVTY_FEED_ITEM_OBJECT = "ACTIVITY_FEED_ITEM_OBJECT";
    public static final String INTENT_ARG_ACTIVITY_ID               = "ACTIVITY_ID";
    public static final String INTENT_ARG_ACTIVITY_GROUP_ID         = "ACTIVITY_GROUP_ID";
    private static final String IMAGE_CACHE_DIR = "thumbs";

    public static final String INTENT_ARG_GO_TO_COMMENT = "GO_TO_COMMENT";
    public static final String INTENT_ARG_NOTIFICATION_ID = "NOTIFICATION_ID";
    /**
     * Read with a default of true, so the keyboard opens unless a caller passes false explicitly.
     */
    public static final String INTENT_ARG_SHOW_KEYBOARD = "SHOW_KEYBOARD";

    private ImageResizer mImageWorker;
    private String mActivityId;
    private String mActivityGroupId;
    private CheckinInfoView mActivityInfoView;
    private EditText mCommentText;
    private ImageButton mSendButton;
    private ActivityFeedItem mActivityFeedItem;
    private View mLoading;
    private View mContentContainer;
    private View mSendLoading;

    /**
     * Bound to the main looper so the view updates run on the UI thread after onLoadFinished has
     * returned.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTIVITY_DETAILS_LOADER_IDENTIFIER:
                    // Redraws with the item just rebuilt from the cursor, swaps the progress view
                    // for the content, and re-enables input.
                    mActivityInfoView.setInfo(mActivityFeedItem, mActivityId, mActivityGroupId, mImageWorker, true);
                    mLoading.setVisibility(View.GONE);
                    mContentContainer.setVisibility(View.VISIBLE);
                    mCommentText.setEnabled(true);
                    mSendLoading.setEnabled(true);
                    break;

            }
        }
    };

    /**
     * Targets the hosting activity. A notificationId above zero makes onCreate cancel that
     * notification when the screen opens.
     */
    public static Intent createIntent(Context c, String activityId, ActivityFeedItem activityFeedItem, boolean goToCommentDirectly, int notificationId) {
        Intent intent = new Intent(c, CheckinCommentsFragmentActivity.class);
        intent.putExtra(CheckinCommentsFragment.INTENT_ARG_ACTIVITY_ID, activityId);
        intent.putExtra(CheckinCommentsFragment.INTENT_ARG_ACTVIVTY_FEED_ITEM_OBJECT, activityFeedItem);
        intent.putExtra(CheckinCommentsFragment.INTENT_ARG_GO_TO_COMMENT, goToCommentDirectly);
        intent.putExtra(CheckinCommentsFragment.INTENT_ARG_NOTIFICATION_ID, notificationId);
        return intent;
    }

    public static Intent createIntent(Context c, String activityId, ActivityFeedItem activityFeedItem) {
        // Passing -1 as the notification id means there is no notification to cancel.
        return createIntent(c, activityId, activityFeedItem, false, -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGson = Utils.createGsonParser();

        Bundle bundle = getArguments();
        // Arguments are required here. The serialized item may be null, and the later null checks
        // on mActivityFeedItem allow for that.
        mActivityFeedItem = (ActivityFeedItem) bundle.getSerializable(INTENT_ARG_ACTVIVTY_FEED_ITEM_OBJECT);
        mActivityId = bundle.getString(INTENT_ARG_ACTIVITY_ID);
        mActivityGroupId = bundle.getString(INTENT_ARG_ACTIVITY_GROUP_ID);


        // Only positive ids are cancelled. The default -1 and an explicit 0 are both skipped.
        if(bundle.getInt(INTENT_ARG_NOTIFICATION_ID, -1) > 0) {
            NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(bundle.getInt(INTENT_ARG_NOTIFICATION_ID));
        }

        setHasOptionsMenu(true);

        ImageCache.ImageCacheParams cacheParams;
        cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // Uses the longer screen side as the image size limit. For example, a 1080x1920 display
        // gives 1920.
        int IMAGE_MAX_SIZE = height > width ? height : width ;
        mImageWorker = new ImageFetcher(getActivity(), IMAGE_MAX_SIZE);
        mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));
        getFlockActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The delete menu is added only when the item's source id equals the stored user id. The
        // like menu is added for every viewer.
        if(mActivityFeedItem != null && mActivityFeedItem.getSource() != null) {
            String userId = StateManager.getUserId(getActivity());
            if(mActivityFeedItem.getSource().getId().equals(userId)) {
                inflater.inflate(R.menu.checkin_comments_menu, menu);
            }
        }
        inflater.inflate(R.menu.like_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_delete) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.do_you_want_to_delete_this_post)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteCheckin();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else if (item.getItemId() == R.id.menu_like) {
            // The icon follows the state performLike intends to reach, set before the server has
            // answered.
            if(performLike()) {
                item.setIcon(R.drawable.liked_actionbar);
            } else {
                item.setIcon(R.drawable.like_actionbar);
            }
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * On success, the local feed rows are removed and the hosting activity is closed. The activity
     * may be null or already finishing if the fragment was detached while the request ran.
     */
    private void deleteCheckin() {
        ApiCaller<ActivityFeedItem> caller = new ApiCaller<ActivityFeedItem>(getActivity(), "Delete", R.string.deleting_checkin_) {
            @Override
            protected ActivityFeedItem callApi(Object... params) throws ResponseException {
                return ServerApi.deleteCheckin(mActivityId);
            }

            @Override
            protected void onCallback(ActivityFeedItem result, Object... arg) {
                new DeleteActivityFeedItemAndGroupTask(mActivityId, mActivityGroupId).execute();
                Activity parent = getActivity();
                if (parent != null && !parent.isFinishing()) {
                    parent.finish();
                }
            }
        };
        caller.doCall();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.comments, container, false);
        mActivityInfoView = (CheckinInfoView) root.findViewById(R.id.checkin_comment_view);
        mActivityInfoView.setPadding(0, 0, 0, 0);
        mSendButton = (ImageButton) root.findViewById(R.id.comments_send_button);
        mLoading = root.findViewById(R.id.empty_progress_bar);
        mContentContainer = root.findViewById(R.id.comments_scroll_view);
        mSendLoading = root.findViewById(R.id.comments_send_loading);
        mCommentText = (EditText) root.findViewById(R.id.comments_editText);

        // Without an id there is nothing to load, so the activity is finished. The rest of this
        // method still runs in that case.
        if (mActivityId == null) {
            Toast.makeText(getActivity(), R.string.bad_configuration_of_view_id_expected, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performComment(mActivityId);
            }
        });
        // Stays disabled until the text watcher sees non-blank input.
        mSendButton.setEnabled(false);

        mCommentText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace counts as empty: "  " trims to length 0 and keeps the button
                // disabled.
                mSendButton.setEnabled(s.toString().trim().length() > 0);
            }

        });

        // restartLoader is used so a recreated view always gets a fresh query rather than reusing
        // an earlier loader.
        getLoaderManager().restartLoader(ACTIVITY_DETAILS_LOADER_IDENTIFIER, null, this);
        // Draws the item passed in the arguments right away, before the loader or the sync deliver
        // anything.
        if(mActivityFeedItem != null) {
            mActivityInfoView.setInfo(mActivityFeedItem, mActivityId, mActivityGroupId, mImageWorker, true);
        }
        triggerDataSync(mActivityId);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opens the keyboard unless SHOW_KEYBOARD is false. A missing key counts as true.
        if(getArguments() != null && getArguments().getBoolean(INTENT_ARG_SHOW_KEYBOARD, true)) {
            showCommentTextInput();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getArguments();
        // Refocuses the input on every resume, but only when the caller asked to go straight to
        // commenting and did not disable the keyboard.
        if (bundle != null && bundle.getBoolean(INTENT_ARG_GO_TO_COMMENT, false) && bundle.getBoolean(INTENT_ARG_SHOW_KEYBOARD, true)) {
            showCommentTextInput();
        }
        DDTracker.getInstance().trackViewWithValue("activity", mActivityId);
    }

    private void showCommentTextInput() {
        if(mCommentText != null) {
            mCommentText.requestFocus();
            UIUtils.showKeyboard(getActivity(), mCommentText);
        }
    }

    /**
     * Chooses like or unlike from the cached like state and returns true when it sent a like. The
     * callback later replaces mActivityFeedItem with the server's version and redraws the view if
     * it still exists.
     */
    protected boolean performLike() {
        Context appContext = getActivity().getApplicationContext();
        CheckinLiker liker = new CheckinLiker(appContext,new CheckinLiker.LikeCheckinCallback() {
            @Override
            public void callback(ActivityFeedItem activityFeedItem, boolean currentUserLikesThis) {
                mActivityFeedItem = activityFeedItem;
                if(mActivityInfoView != null)
                    mActivityInfoView.setInfo(mActivityFeedItem, mActivityId, mActivityGroupId, mImageWorker, true);
            }
        });

        boolean liked;
        if (!UserContextCache.getInstance().isLiked(mActivityFeedItem)) {
            liker.likeCheckin(mActivityFeedItem);
            liked = true;
        } else {
            liker.deleteCheckin(mActivityFeedItem);
            liked = false;
        }

        return liked;
    }

    /**
     * Persists the changed item through a background task so other screens reading the same data
     * see the new comment.
     */
    private void updateCheckin(ActivityFeedItem checkin, Context context) {
        new UpdateActivityFeedItemTask(context, checkin).execute();
    }

    private void performComment(String checkinId) {
        // Trimmed again here because the click handler does not itself check the text. Blank input
        // skips the request entirely.
        final String commentText = mCommentText.getText().toString().trim();
        final CheckinComment comment = new CheckinComment();
        comment.setComments(commentText);

        if(commentText.length() > 0) {
            ApiCaller<CheckinComment> caller = new ApiCaller<CheckinComment>(getActivity(), getActivity().getString(R.string.comment_activity)) {

                @Override
                protected CheckinComment callApi(Object... params) throws ResponseException {
                    return ServerApi.createComment(mActivityId, comment);
                }

                @Override
                protected void onCallback(CheckinComment result, Object... arg) {
                    super.onCallback(result, arg);
                    // Appends the server's comment to the local list, creating the list when the
                    // item has none, then persists and redraws.
                    List<CheckinComment> comments = mActivityFeedItem.getComments();
                    if (comments == null) {
                        comments = new ArrayList<CheckinComment>();
                        mActivityFeedItem.setComments(comments);
                    }
                    comments.add(result);
                    updateCheckin(mActivityFeedItem, getActivity());


                    if(mActivityInfoView != null)
                        mActivityInfoView.setInfo(mActivityFeedItem, mActivityId, mActivityGroupId, mImageWorker, true);

                    // Restores the send button that was hidden while the request ran. The null
                    // checks cover a callback that arrives when the views are no longer set.
                    if(mSendButton != null && mSendLoading != null) {
                        mSendButton.setVisibility(View.VISIBLE);
                        mSendLoading.setVisibility(View.GONE);
                    }
                }

                @Override
                protected void onError(ResponseException exception) {
                    super.onError(exception);
                    // The failure path also restores the send button, so a failed request does not
                    // leave the spinner showing.
                    if(mSendButton != null && mSendLoading != null) {
                        mSendButton.setVisibility(View.VISIBLE);
                        mSendLoading.setVisibility(View.GONE);
                    }
                }

            };

            // Swaps the button for a spinner before dispatching, which also prevents a second tap
            // while the request is pending.
            mSendButton.setVisibility(View.GONE);
            mSendLoading.setVisibility(View.VISIBLE);
            caller.doCall();
            // The text was already copied into the request object, so clearing the field here does
            // not change what is sent.
            mCommentText.setText(null);
            mCommentText.clearFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCommentText.getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open over whatever screen comes next.
        UIUtils.hideKeyboard(getActivity());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries rows for this activity id, newest first. onLoadFinished uses only the first row.
        Uri uri = ActivityTable.buildbyActivityId(mActivityId);
        CursorLoader mCursorLoader = new CursorLoader(getActivity(), uri, UtilCursor.IActivityQuery.PROJECTION, null, null, "created DESC");
        return  mCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()){
            case ACTIVITY_DETAILS_LOADER_IDENTIFIER:
                // An empty cursor leaves the current item and views unchanged.
                if (cursor.moveToFirst()) {
                    mActivityFeedItem = new ActivityFeedItem(cursor, mGson);
                    handler.sendEmptyMessage(ACTIVITY_DETAILS_LOADER_IDENTIFIER);
                }
                break;
            default:
                // This fragment starts only one loader, so any other id is rejected.
                throw new UnsupportedOperationException("Unsupported Loader");
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    /**
     * Asks the sync service to run getActivityFeedItem with this id as its single argument.
     * Results come back through the receiver of a SyncStatusUpdaterFragment registered under this
     * class's name.
     */
    private void triggerDataSync(String checkinSlug) {
        SyncStatusUpdaterFragment updaterFragment = SyncStatusUpdaterFragment.getInstance(CheckinCommentsFragment.class.getSimpleName(), getFragmentManager());
        updaterFragment.setCallback(new SyncStatusUpdaterFragment.OnFinishedCallback() {

            @Override
            public void onSuccess(Bundle resultData) {
            }

            @Override
            public void onError(Bundle resultData) {
                NetworkConnectivityManager connectivityManager = WelreTorApplication.getInstance().getConnectivityManager();
                // The not-found dialog is shown only when the network is connected, so failures
                // while offline produce no dialog.
                if(connectivityManager.getNetworkState() == NetworkConnectivityManager.State.CONNECTED) {
                    displayNoCheckinFoundDialog();
                }
            }

            @Override
            public void onRunning() {

            }
        });
        Intent i = new Intent(Intent.ACTION_SYNC, null, getActivity(), DDService.class);

        i.putExtra("method_name", "getActivityFeedItem");
        // The service reports progress and results to this receiver, which forwards them to the
        // callback set above.
        i.putExtra("me.dd.cache.service", updaterFragment.getReceiver());

        ArrayList<Object> args = new ArrayList<Object>();
        args.add(checkinSlug);
        i.putExtra("method_param",args);

        getActivity().startService(i);

    }

    private void displayNoCheckinFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.cant_find_checkin);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the screen once the user acknowledges that the item could not be found.
                getActivity().finish();
            }

        });
        builder.show();
    }

}
