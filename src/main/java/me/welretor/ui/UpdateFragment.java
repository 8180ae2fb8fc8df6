/*
 * Runs the status-update screen, where the user writes notes, may attach one photo, may tag an
 * item and may choose social networks, then posts it all as one check-in. Each toolbar button is
 * an AbstractAction subclass that swaps between a normal and a tinted active drawable; a tap on an
 * inactive button runs doAction and a tap on an active one runs toggleActive. Photo picking, item
 * picking and social authorization all start other activities, and their results come back through
 * onActivityResult, which sets the matching action active. checkin reads the shared fields (notes,
 * mTagItem, mPhotoUri, the active flags), sends one CheckinPost, then uploads the photo against
 * the returned feed item. The back and home keys both go through onBackButtonPressed, which closes
 * the picker or asks before discarding input.
 */
package me.welretor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.action.ApiCaller;
import me.welretor.analytics.DDTracker;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.Response;
import me.welretor.api.model.Admin;
import me.welretor.api.model.UpdateObjects;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.User;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.api.services.ImageUploadService;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.ImageResizer;
import me.welretor.image.Utils;
import me.welretor.ui.confirmationcard.ConfirmationCardFragmentActivity;
import me.welretor.ui.phone.HyveItemsWithTimingsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.LogUtils;
import me.welretor.util.PhotoPicker;
import me.welretor.views.showcase.ShowcaseView;

public class UpdateFragment extends BaseFragment {

    private static final String TAG = LogUtils.getTag(UpdateFragment.class);

    /**
     * Request codes for the three social authorization flows; they differ from the photo picker
     * codes 9991 to 9993 and from SELECT_PLACE and SELECT_ITEM, so onActivityResult can tell the
     * flows apart.
     */
    private static final int FACEBOOK_AUTHORIZATION = 200;

    private static final int TWITTER_AUTHORIZATION = 201;

    private static final int LINKEDIN_AUTHORIZATION = 202;

    private User mUser;

    private List<UpdateObjects> mUpdateObjects;

    /**
     * Active-state icons tinted with the primary color in onCreate; the plain selector drawables
     * are loaded in onCreateView.
     */
    private Drawable mActivePhoto;

    private Drawable mActiveTag;

    private Drawable mActiveFacebook;

    private Drawable mActiveTwitter;

    private Drawable mActiveLinkedin;

    /**
     * Request codes for the picker activities; onActivityResult reads an Item from the result for
     * either one, but only when the result is RESULT_OK.
     */
    public static final int SELECT_PLACE = 0;

    public static final int SELECT_ITEM = 1;

    public static final String TOPIC_ARGS = "TOPIC_ARGS";

    public static final String ITEM_KEY = "item";

    private EditText mUpdateTextView;

    private View mPictureContainer;

    private PhotoPicker mPhotoPicker;

    /**
     * Photo to upload after a successful check-in; null means no photo, and it is cleared when the
     * user confirms removal.
     */
    private Uri mPhotoUri;

    private ImageView mPictureView;

    private MenuItem mPostButton;

    private ViewGroup mUpdateObjectsContainer;

    /**
     * Only set when running as a bundled app.
     */
    private Admin eventConfig;

    private boolean isBundledApp = false;

    private TagAction mTagButton;

    private AbstractAction mFacebook;

    private AbstractAction mTwitter;

    private AbstractAction mLinkedin;

    private AbstractAction mAddPhoto;

    private ViewGroup mContentContainer;

    private static final String IS_INTENT_UPDATE = "isUpdate";

    public static final String INTENT_ARGS = "ARGS";
    public static final String INTENT_ARG_SUBJECT_ID = "SUBJECT_ID";

    /**
     * Stays 0 outside the bundled app, which leaves the item picker with no buttons and lets
     * onCreateView hide the tag button.
     */
    private int mUpdateObjectsCount;

    /**
     * True while the item picker covers the content; onBackButtonPressed checks it so back closes
     * the picker first.
     */
    private boolean isUpdateObjectPickerShowing = false;

    /**
     * True when the screen was opened with an Item extra; the tag then stays fixed and tapping the
     * tag button only shows a toast.
     */
    private boolean mCameFromItem;

    /**
     * Target sent with the check-in; null means nothing is tagged.
     */
    private Item mTagItem = null;

    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Read once here; the launchOAuth methods use it to choose between starting authorization
        // and simply toggling the action.
        mUser = StateManager.getUser(getActivity());

        mPhotoPicker = new PhotoPicker(this, new PhotoPicker.CroppedPhotoHandler() {
            @Override
            public void handleCroppedPhoto(Uri imageUri) {
                // a gallery picture that was not cropped comes as a content uri: use its file
                if (imageUri.getScheme() != null && imageUri.getScheme().equalsIgnoreCase("content")) {
                    imageUri = Utils.getRealPathFromURI(getActivity(), imageUri);
                }
                mPhotoUri = imageUri;
                updatePhoto(imageUri.getPath());
            }
        });

        // The event config supplies the update objects shown as picker buttons in onCreateView.
        if (StateManager.isBundledApp(getActivity())) {
            eventConfig = CloudConfigFileManager.getEventConfig(getActivity());
            mUpdateObjects = eventConfig.getConfiguration().getUpdateObjects();
            mUpdateObjectsCount = mUpdateObjects.size();
            isBundledApp = true;
        }

        int primaryColor = UIUtils.getPrimaryColor(getActivity());

        mActivePhoto = UIUtils.colorImageDrawablesAndMutate(R.drawable.add_photo_selected,
                getActivity(), primaryColor);

        mActiveTag = UIUtils.colorImageDrawablesAndMutate(R.drawable.locate_selected, getActivity(),
                primaryColor);

        mActiveFacebook = UIUtils.colorImageDrawablesAndMutate(R.drawable.facebook_selected,
                getActivity(), primaryColor);

        mActiveTwitter = UIUtils.colorImageDrawablesAndMutate(R.drawable.twitter_selected, getActivity(),
                primaryColor);

        mActiveLinkedin = UIUtils.colorImageDrawablesAndMutate(R.drawable.linkedin_selected, getActivity(),
                primaryColor);

        // Paired with deactivateLocator in onStop; checkin reads the last known location from the
        // same application instance.
        WelreTorApplication.getInstance().activateLocator(getActivity(), null);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        WelreTorApplication.getInstance().deactivateLocator();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getFlockActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The post item is ignored with a toast when there is no text, no photo and no tag, so an
        // empty check-in is never sent.
        if (item.getItemId() == R.id.menu_update_post) {
            if (!isAnythingEntered()) {
                Toast.makeText(getActivity(), R.string.nothing_to_post, Toast.LENGTH_SHORT)
                        .show();
            } else {
                UIUtils.hideKeyboard(getActivity());
                checkin();
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The home button gets the same handling as back, including the discard prompt.
            onBackButtonPressed(0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
         inflater.inflate(R.menu.update_menu, menu);
         // Kept so the item picker can hide the post button while it is showing.
         mPostButton = menu.findItem(R.id.menu_update_post);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.update, container, false);
        Resources res = getActivity().getResources();

        mContentContainer = (ViewGroup) root.findViewById(R.id.update_content_container);
        mUpdateObjectsContainer = (ViewGroup) root.findViewById(R.id.update_objects_container);

        mAddPhoto = new AddPhotoAction((ImageButton) root.findViewById(R.id.update_add_photo),
                res.getDrawable(R.drawable.add_photo_selector), mActivePhoto);

        mTagButton = new TagAction((ImageButton) root.findViewById(R.id.update_locate),
                res.getDrawable(R.drawable.locate_selector), mActiveTag);

        mFacebook = new FacebookAction((ImageButton) root.findViewById(R.id.update_facebook),
                res.getDrawable(R.drawable.facebook_selector), mActiveFacebook);

        mTwitter = new TwitterAction((ImageButton) root.findViewById(R.id.update_twitter),
                res.getDrawable(R.drawable.twitter_selector), mActiveTwitter);

        mLinkedin = new LinkedinAction((ImageButton) root.findViewById(R.id.update_linkedin),
                res.getDrawable(R.drawable.linkedin_selector), mActiveLinkedin);

        mPictureContainer = root.findViewById(R.id.update_picture_container);

        mPictureView = (ImageView) root.findViewById(R.id.update_picture);
        mUpdateTextView = (EditText) root.findViewById(R.id.update_text);

        root.findViewById(R.id.update_picture_remove).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removePhoto();
            }
        });

        // The tag is applied before the social and picker setup so that mCameFromItem is known
        // when the tag button is enabled or disabled.
        Item item = (Item) getActivity().getIntent().getSerializableExtra(ITEM_KEY);

        if (item != null) {
            mCameFromItem = true;
            addItem(item);
        } else {
            mCameFromItem = false;
        }

        initiliazeSocialConnections();

        // The tag button is hidden (setEnabled(false) sets it GONE) only when there are no update
        // objects to pick from and no preset item.
        if (mUpdateObjectsCount > 0) {
            initializeUpdateObjects();
        } else if (!mCameFromItem) {
            mTagButton.setEnabled(false);
        }

        // For text shared from another app, EXTRA_TEXT is rendered as HTML into the notes field; a
        // missing extras bundle or text throws here and is reported instead of crashing the
        // screen.
        try {
            if (getActivity().getIntent().getAction() != null) {
                if (getActivity().getIntent().getAction().equals(Intent.ACTION_SEND)) {
                    String text = getActivity().getIntent().getExtras()
                            .get(Intent.EXTRA_TEXT).toString();

                    mUpdateTextView.setText(Html.fromHtml(text));
                }
            }
        } catch (Exception e) {
            CrashReportUtils.reportException(e);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        DDTracker.getInstance().trackViewWithValue("statusupdate");
    }

    /**
     * Asks before removing the photo; only "yes" hides the preview, deactivates the photo button
     * and clears mPhotoUri, so isAnythingEntered and checkin both stop seeing the photo.
     */
    private void removePhoto() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
        alertbox.setTitle(R.string.remove_picture);
        alertbox.setMessage(R.string.remove_picture_message);
        alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mPictureContainer.setVisibility(View.GONE);
                mAddPhoto.setActive(false);
                mPhotoUri = null;
            }
        });

        alertbox.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertbox.show();
    }

    /**
     * Needs mTagItem to be non-null because the message ends with its name; it is only reached
     * from TagAction.toggleActive while the tag is active, which addItem sets together with
     * mTagItem.
     */
    private void removeItem() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
        alertbox.setTitle(R.string.remove_tag);
        alertbox.setMessage(getResources().getString(R.string.remove_tag_message) + "\n"
                + mTagItem.getName());
        alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mTagButton.setActive(false);
                mTagItem = null;
            }
        });

        alertbox.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertbox.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity leaves the picker closed without animation, so after choosing an
        // item the content and the post button are visible again.
        mTagButton.hideUpdateObjectViewNoAnimation();
        // request codes used by the photo picker
        if (requestCode == 9991
                || requestCode == 9992
                || requestCode == 9993) {
            mPhotoPicker.handleOnActivityResult(requestCode, resultCode, data);
        } else if (requestCode == FACEBOOK_AUTHORIZATION) {
            if (resultCode != Activity.RESULT_OK) {
                mFacebook.setActive(false);
                Log.w(TAG, "facebook not ok");
            } else {
                mFacebook.setActive(true);
            }
        } else if (requestCode == TWITTER_AUTHORIZATION) {
            if (resultCode != Activity.RESULT_OK) {
                mTwitter.setActive(false);
                Log.w(TAG, "Twitter not ok");
            } else {
                mTwitter.setActive(true);
            }
        } else if (requestCode == LINKEDIN_AUTHORIZATION) {
            if (resultCode != Activity.RESULT_OK) {
                mLinkedin.setActive(false);
                Log.w(TAG, "LinkedIn not ok");
            } else {
                mLinkedin.setActive(true);
            }
        } else if (resultCode == Activity.RESULT_OK && (requestCode == UpdateFragment.SELECT_PLACE || requestCode == UpdateFragment.SELECT_ITEM)) {
            Item item = (Item) data.getSerializableExtra(ITEM_KEY);
            addItem(item);
        }

        // The keyboard is shown again after every result, whichever branch ran.
        UIUtils.showKeyboard(getActivity(), mUpdateTextView);
    }

    /**
     * Sets the tag target, marks the tag button active and confirms it with a toast; a second call
     * replaces the earlier item.
     */
    private void addItem(Item item) {
        mTagItem = item;
        mTagButton.setActive(true);
        showTaggedItemToast();
    }

    private void showTaggedItemToast() {
        Toast.makeText(
                getActivity(),
                getResources().getString(R.string.you_checked_in_to) + " "
                        + mTagItem.getName(), Toast.LENGTH_LONG).show();
    }

    /**
     * A null path shows an error toast and leaves the photo state unchanged; getView() must
     * already exist, because the image is decoded at most as wide and as tall as the view width.
     */
    private void updatePhoto(String selectedImageFilePath) {
        if (selectedImageFilePath != null) {

            // Shrinks the notes field to its content so the photo preview below it has room;
            // AddPhotoAction.toggleActive sets it back to MATCH_PARENT.
            mUpdateTextView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));

            mPictureContainer.setVisibility(View.VISIBLE);

            Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(
                    selectedImageFilePath,
                    getView().getWidth(), getView().getWidth()
            );

            Bitmap correctlyOrientedBitmap =
                    UIUtils.correctImageOrientation(
                            selectedImageFilePath, bitmap
                    );

            mPictureView.setImageBitmap(correctlyOrientedBitmap);

            // The photo button turns active, so the next tap on it asks to remove the photo.
            mAddPhoto.setActive(true);

        } else {
            displayErrorToast();
        }
    }

    private void displayErrorToast() {
        Toast.makeText(getActivity(),
                R.string.could_not_retrieve_photo_, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * The config must be parsed first, so only networks that stay visible take their initial on or
     * off state from the application's push settings.
     */
    private void initiliazeSocialConnections() {
        parseSocialConfig();
        if (mFacebook.isEnabled()) {
            mFacebook.setActive(WelreTorApplication.getInstance().isToPushToFacebook());
        }

        if (mTwitter.isEnabled()) {
            mTwitter.setActive(WelreTorApplication.getInstance().isToPushToTwitter());
        }

        if (mLinkedin.isEnabled()) {
            mLinkedin.setActive(WelreTorApplication.getInstance().isPushToLinkedIn());
        }
    }

    /**
     * Plain substring checks on the social network setting: for example
     * "FacebookPlugin,TwitterPlugin" shows the Facebook and Twitter buttons and hides LinkedIn.
     */
    private void parseSocialConfig() {
        String enabledSocialNetworks = CloudConfigFileManager.getSetting(getActivity(),
                                                                         CloudConfigSetting.SOCIAL_NETWORKS);
        mFacebook.setEnabled(enabledSocialNetworks.contains("FacebookPlugin"));
        mTwitter.setEnabled(enabledSocialNetworks.contains("TwitterPlugin"));
        mLinkedin.setEnabled(enabledSocialNetworks.contains("LinkedInPlugin"));
    }

    /**
     * Wraps one toolbar button and its two icons; active selects the icon and marks the choice as
     * in effect, while enabled controls visibility only.
     */
    private abstract class AbstractAction {
        private ImageButton actionButton;

        private Drawable normalDrawable;

        private Drawable activeDrawable;

        private boolean active = false;

        private boolean enabled = true;

        public AbstractAction(ImageButton button, Drawable normalDrawable, Drawable activeDrawable) {
            this.actionButton = button;
            this.normalDrawable = normalDrawable;
            this.activeDrawable = activeDrawable;

            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An active button goes to toggleActive (subclasses may override it to confirm
                    // or refuse), an inactive one to doAction; the social actions keep the base
                    // toggle, so tapping an active network just turns it off.
                    if (isActive()) {
                        toggleActive();
                    } else {
                        doAction();
                    }
                }
            });
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;

            if (active) {
                actionButton.setImageDrawable(activeDrawable);
            } else {
                actionButton.setImageDrawable(normalDrawable);
            }
        }

        public void toggleActive() {
            setActive(!isActive());
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Disabling sets the button GONE, so it takes no space in the layout and the user cannot
         * tap it.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;

            if (enabled) {
                actionButton.setVisibility(View.VISIBLE);
            } else {
                actionButton.setVisibility(View.GONE);
            }
        }

        public abstract void doAction();
    }

    /**
     * When the user is not yet connected, WebOAuthActivity is started and onActivityResult sets
     * the action on or off from its result code; otherwise the toggle, reached only from an
     * inactive button, turns it on. The MODE extra is passed through unchanged.
     */
    protected void launchOAuthFacebook() {
        if (!mUser.isOAuthConnectedToFacebook()) {
            Intent intent = new Intent(getActivity(), WebOAuthActivity.class);
            intent.putExtra("MODE", 2);
            startActivityForResult(intent, FACEBOOK_AUTHORIZATION);
        } else {
            mFacebook.toggleActive();
        }
    }

    protected void launchOAuthTwitter() {
        if (!mUser.isOAuthConnectedToTwitter()) {
            Intent intent = new Intent(getActivity(), WebOAuthActivity.class);
            intent.putExtra("MODE", 1);
            startActivityForResult(intent, TWITTER_AUTHORIZATION);
        } else {
            mTwitter.toggleActive();
        }
    }

    protected void launchOAuthLinkedIn() {
        if (!mUser.isOAuthConnectedToLinkedIn()) {
            Intent intent = new Intent(getActivity(), WebOAuthActivity.class);
            intent.putExtra("MODE", 3);
            startActivityForResult(intent, LINKEDIN_AUTHORIZATION);
        } else {
            mLinkedin.toggleActive();
        }
    }

    /**
     * Adds one picker button per update object, in list order, with its index as the position.
     */
    private void initializeUpdateObjects() {
        for (int i = 0; i < mUpdateObjectsCount; i++) {
            createUpdateObjectButton(mUpdateObjects.get(i), i);
        }
    }

    protected Button createUpdateObjectButton(
            final UpdateObjects updateObject,
            int position
    ) {
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.update_button, mUpdateObjectsContainer, true);

        Button button = (Button) view.findViewById(R.id.update_button);

        // For a description such as "Where are you?", every "?" is stripped, the remainder goes
        // through Utils.getLocalizeString, and a single "?" is appended to the result.
        if (isBundledApp) {
            String desc = updateObject.getDescription().replace("?", "");
            desc = Utils.getLocalizeString(getActivity(), desc);
            desc += "?";

            button.setText(desc);

            String[] descSplit = desc.split(" ");

            String word = descSplit.length > 1 ? descSplit[1] : null;

            final String header = (word == null ? desc : word).replace("?", "");

            if (isBundledApp) {
                // Button ids start at 2 for position 0, 3 for position 1, and so on.
                button.setId(position + 2);
            }
        }

        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every picker button uses SELECT_ITEM, so its result reaches the item branch of
                // onActivityResult.
                launchActivity(updateObject, SELECT_ITEM);

            }
        });

        return button;
    }

    /**
     * Picks the target activity from the object's controller text: "Topics" and "Subjects" each
     * map to a class name, and anything else leaves the name null.
     */
    private void launchActivity
            (UpdateObjects updateObject, int requestCode) {

        String activityName = null;
        String textTitle = null;
        String id = null;
        int iconId = 0;

        if (isBundledApp) {
            id = updateObject.getTopicId();
            textTitle = updateObject.getDescription();

            if (updateObject.getController().contains("Topics")) {
                activityName = "me.welretor.ui.phone.HyveItemsWithTimingsFragmentActivity";
            } else if (updateObject.getController().contains("Subjects")) {
                activityName = "me.welretor.ui.phone.SubjectListFragmentActivity";
            }

            iconId = R.drawable.icon;
        }

        Intent intent;
        // A null name or a class that cannot be loaded throws here; the exception is reported and
        // HyveItemsWithTimingsFragmentActivity is used instead, so a picker button always opens
        // something.
        try {
            Class<?> activityClass = Class.forName(activityName);
            intent = new Intent(getActivity(), activityClass);
        } catch (Exception e) {
            CrashReportUtils.reportException(e);
            e.printStackTrace();
            intent = new Intent(getActivity(), HyveItemsWithTimingsFragmentActivity.class);
        }

        // Outside the bundled app, the id stays null and the ICON extra stays 0; the icon extra
        // comes straight from the update object.
        intent.putExtra(INTENT_ARGS, id);
        intent.putExtra("ICON", iconId);
        intent.putExtra("icon", updateObject.getIcon());

        if (textTitle != null) {
            intent.putExtra("TITLE", textTitle);
        }

        // Marks the launch as coming from the update screen, so the target activity can tell it
        // was opened for picking.
        intent.putExtra(IS_INTENT_UPDATE, true);
        startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * Back is always consumed: it closes an open picker first, asks before discarding any entered
     * content, and otherwise just finishes the activity.
     */
    @Override
    public boolean onBackButtonPressed(int keyCode) {
        if (isUpdateObjectPickerShowing) {
            mTagButton.hideUpdateObjectView();
        } else if (isAnythingEntered()) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
            alertbox.setTitle(R.string.update);
            alertbox.setMessage(R.string.discard_update_confirmation);
            alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

            alertbox.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alertbox.show();
        } else {
            getActivity().finish();
        }
        return true;
    }

    /**
     * Notes are trimmed first, so text of only spaces counts as empty; a visible photo preview or
     * a tagged item also counts as input.
     */
    private boolean isAnythingEntered() {
        return getCheckinNotes().length() > 0 || mPictureContainer.isShown() || mTagItem != null;
    }

    private void checkin() {
        // Captured before the call so that the photo upload in onCallback still has a context even
        // if the fragment has left its activity by then.
        final Activity hostActivity = getActivity();
        ApiCaller<Response<ActivityFeedItem>> caller = new ApiCaller<Response<ActivityFeedItem>>(getActivity(),
                getString(R.string.check_in), getString(R.string.posting_checkin_), null) {

            @Override
            protected Response<ActivityFeedItem> callApi(Object... args) throws ResponseException {

                // The post is built from the current screen state: trimmed notes, the tagged item
                // (which may be null), each network's active flag and the user's follower
                // notification setting.
                CheckinPost post = new CheckinPost();
                post.setNotes(getCheckinNotes());
                post.setTarget(mTagItem);
                post.setPostToFacebook(mFacebook.isActive());
                post.setPostToTwitter(mTwitter.isActive());
                post.setPostToLinkedIn(mLinkedin.isActive());
                post.setNotify(StateManager.getUserSettings(getActivity()).isSendToFollowers());

                // Announces the photo that is uploaded separately once the check-in exists.
                if (mPhotoUri != null) {
                    post.setExpectedImageCount(1);
                }

                // Coordinates are sent only when a location is known; otherwise the post carries
                // none.
                Location location = WelreTorApplication.getInstance().getLastKnownLocation();
                if (location != null) {
                    post.setLatitude(location.getLatitude());
                    post.setLongitude(location.getLongitude());
                }
                
                return ServerApi.checkin(post);
            }

            @Override
            protected void onCallback(Response<ActivityFeedItem> result, Object... args) {
                super.onCallback(result, args);

                // The returned feed item's id links the uploaded photo to the new check-in.
                if (mPhotoUri != null) {
                    ImageUploadService.uploadCheckinPhoto(hostActivity, result.getValue().getId(), mPhotoUri);
                }

                Activity activity = getActivity();

                // Navigation is skipped when the fragment is detached or the activity is already
                // finishing, but the photo upload above still happens.
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = ActivityFeedFragmentActivity.createIntent(activity);
                    Utils.sendSuicideBroadcast(activity);
                    startActivity(intent);

                    // The confirmation card opens only when the response has a confirmation with
                    // badges or point awards; it is started after the feed, so it appears on top.
                    if (result.getConfirmation() != null && (result.getConfirmation().getBadges() != null || result.getConfirmation().getPointAwards() != null)) {

                        Intent confIntent = ConfirmationCardFragmentActivity.createConfirmationCardIntent(activity, result.getConfirmation());
                        startActivity(confIntent);

                    }
                    activity.finish();
                }
            }

            // A failed post keeps the screen and all entered content, so the user can try again.
            @Override
            protected void onError(ResponseException exception) {
                Toast.makeText(getActivity(), R.string.couldnt_post_update_please_try_again,
                        Toast.LENGTH_SHORT).show();
            }
        };

        caller.doCall();
    }

    private String getCheckinNotes() {
        return mUpdateTextView.getText().toString().trim();
    }

    private class AddPhotoAction extends AbstractAction {

        public AddPhotoAction(ImageButton button, Drawable drawable, Drawable activeDrawable) {
            super(button, drawable, activeDrawable);
        }

        /**
         * Tapping the active photo button asks to remove the photo and then lets the notes field
         * fill the space again.
         */
        @Override
        public void toggleActive() {
            removePhoto();
            mUpdateTextView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }

        @Override
        public void doAction() {
            mPhotoPicker.showSelectPhotoDialog();
        }
    }

    /**
     * Handles tagging and the item picker overlay; the animations are loaded when the action is
     * built in onCreateView, while the activity is attached.
     */
    private class TagAction extends AbstractAction {
        Animation slideUpAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_from_bottom);
        Animation slideDownAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_out_to_bottom);
        Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_out);
        Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_in);

        public TagAction(ImageButton button, Drawable drawable, Drawable activeDrawable) {
            super(button, drawable, activeDrawable);
        }

        @Override
        public void toggleActive() {
            // A preset item cannot be removed, so tapping it only repeats the toast.
            if (mCameFromItem) {
                showTaggedItemToast();
            } else {
                removeItem();
            }
        }

        @Override
        public void doAction() {
            if (mCameFromItem) {
                showTaggedItemToast();
            } else {
                showUpdateObjectView();
            }
        }

        /**
         * Fades the content out and slides the picker in, then hides the keyboard and the post
         * button so nothing can be posted from behind the picker; mPostButton must already be set
         * by onCreateOptionsMenu.
         */
        public void showUpdateObjectView() {
            isUpdateObjectPickerShowing = true;
            mContentContainer.setAnimation(fadeOutAnim);
            fadeOutAnim.start();
            mUpdateObjectsContainer.setVisibility(View.VISIBLE);
            mUpdateObjectsContainer.setAnimation(slideUpAnim);
            slideUpAnim.start();
            UIUtils.hideKeyboard(getActivity());
            mContentContainer.setVisibility(View.INVISIBLE);
            mPostButton.setVisible(false);
        }

        /**
         * Reverses showUpdateObjectView with animations; it is used when back closes the picker.
         */
        public void hideUpdateObjectView() {
            isUpdateObjectPickerShowing = false;
            mContentContainer.setVisibility(View.VISIBLE);
            mContentContainer.setAnimation(fadeInAnim);
            fadeInAnim.start();
            mUpdateObjectsContainer.setAnimation(slideDownAnim);
            slideDownAnim.start();
            mUpdateObjectsContainer.setVisibility(View.INVISIBLE);
            mPostButton.setVisible(true);
        }

        /**
         * Same end state as hideUpdateObjectView without animations; onActivityResult uses it so
         * the screen is already restored when it becomes visible again.
         */
        public void hideUpdateObjectViewNoAnimation() {
            isUpdateObjectPickerShowing = false;
            mContentContainer.setVisibility(View.VISIBLE);
            mUpdateObjectsContainer.setVisibility(View.INVISIBLE);
            mPostButton.setVisible(true);
        }
    }

    private class TwitterAction extends AbstractAction {

        public TwitterAction(ImageButton button, Drawable drawable, Drawable activeDrawable) {
            super(button, drawable, activeDrawable);
        }

        @Override
        public void doAction() {
            // Authorization starts only when Utils.checkAndHandleGuestMode returns false and the
            // network is enabled; the Facebook and LinkedIn actions below follow the same checks.
            if (!Utils.checkAndHandleGuestMode(getActivity())) {
                if (isEnabled()) {
                    launchOAuthTwitter();
                }
            }
        }

    }

    private class LinkedinAction extends AbstractAction {

        public LinkedinAction(ImageButton button, Drawable drawable, Drawable activeDrawable) {
            super(button, drawable, activeDrawable);
        }

        @Override
        public void doAction() {
            if (!Utils.checkAndHandleGuestMode(getActivity())) {
                if (isEnabled()) {
                    launchOAuthLinkedIn();
                }
            }
        }
    }

    private class FacebookAction extends AbstractAction {

        public FacebookAction(ImageButton button, Drawable drawable, Drawable activeDrawable) {
            super(button, drawable, activeDrawable);
        }

        @Override
        public void doAction() {
            if (!Utils.checkAndHandleGuestMode(getActivity())) {
                if (isEnabled()) {
                    launchOAuthFacebook();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Restores the action bar title that onViewCreated hid.
        getFlockActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first visit shows the add-photo showcase with the keyboard hidden; later visits open
        // the keyboard on the notes field straight away.
        if(ShowcaseView.hasShowcaseShot(R.id.showcase_add_photo, getActivity())) {
            UIUtils.showKeyboard(getActivity(), mUpdateTextView);
        } else {
            UIUtils.hideKeyboard(getActivity());
            createAddPhotoShowcase();
        }
    }

    private void createAddPhotoShowcase() {
        final ShowcaseView addPhotoShowcase = ShowcaseView.insertShowcaseView(R.id.update_add_photo, getActivity(),
                R.string.showcase_update_add_photo_title, R.string.showcase_update_add_photo_description, ShowcaseView.getDefaultConfigOptions(R.id.showcase_add_photo));

        // When the tag button is visible, closing the photo showcase opens the tag showcase, and
        // the keyboard comes up only after that one closes; otherwise the keyboard is shown right
        // away.
        if(mTagButton.isEnabled()) {
            addPhotoShowcase.setButtonText(R.string.next);
            addPhotoShowcase.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {}

                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                    createTagShowcase();
                }
            });
        } else {
            UIUtils.showKeyboard(getActivity(), mUpdateTextView);
        }
    }

    private void createTagShowcase() {
        final ShowcaseView tagShowcase = ShowcaseView.insertShowcaseView(R.id.update_locate, getActivity(),
                R.string.showcase_update_tag_title, R.string.showcase_update_tag_description, ShowcaseView.getDefaultConfigOptions(R.id.showcase_tag));
        tagShowcase.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewShow(ShowcaseView showcaseView) {}

            @Override
            public void onShowcaseViewHide(ShowcaseView showcaseView) {
                UIUtils.showKeyboard(getActivity(), mUpdateTextView);
            }
        });
    }
}
