/*
 * Runs a ServerApi static method chosen by name on a background task, writes what it returns into
 * the app's content provider, and notifies observers. Each start intent carries a ResultReceiver,
 * a method name and an ordered parameter list. ApiSyncer unpacks these, reports STATUS_RUNNING,
 * and calls performGetData. performGetData finds the method by reflection, unwraps a
 * SupplementalResponse, and picks an ObjType from the result's class or its first element's class.
 * It then runs the matching inserts or batch. Whatever the outcome, the task sends
 * STATUS_FINISHED, posts a DataSyncCompletedEvent on EventBus and stops the service.
 */
package me.welretor.cache.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.SupplementalResponse;
import me.welretor.api.model.Survey;
import me.welretor.api.model.UserFavorite;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.DataDump;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.ItemRating;
import me.welretor.api.model.v2.Lead;
import me.welretor.api.model.v2.ListConfig;
import me.welretor.api.model.v2.Showup;
import me.welretor.api.model.v2.User;
import me.welretor.api.model.v2.UserDump;
import me.welretor.api.model.v2.UserGroup;
import me.welretor.api.model.v2.responses.ShowupSupplementResponse;
import me.welretor.api.model.v2.services.ApiTimer;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.DataDumpCacheManager;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.db.tables.UserTable;
import me.welretor.events.DataSyncCompletedEvent;
import me.welretor.image.Utils;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.SimpleTimer;

/**
 * The service cannot be bound, because onBind returns null, so its work is driven only by start
 * intents.
 */
@SuppressLint("Registered")
public class DDService extends Service {

    private static final String TAG = "DDService";
    /**
     * Intent extra key under which the caller puts its ResultReceiver; without it the call still
     * runs, but nobody is told the status.
     */
    public static final String STATUS_RECEIVER = "me.dd.cache.service";
    /**
     * Result codes for receiver.send: RUNNING is sent before the call, ERROR from a catch block,
     * and FINISHED at the end of every run, so a failed run reports ERROR and then FINISHED.
     */
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_FINISHED = 3;
    /**
     * METHOD_NAME holds the ServerApi method name; METHOD_PARAM holds a serializable ArrayList
     * whose elements must be in the order of that method's parameters.
     */
    public static final String METHOD_NAME = "method_name";
    public static final String METHOD_PARAM = "method_param";
    /**
     * Bundle keys sent to the receiver: the server error code, a flag for an empty result list,
     * and a flag for the last page of activity groups.
     */
    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String EMPTY_LIST = "EMPTY_LIST";
    public static final String PAGE_END = "PAGE_END";

    // Collects and logs timer marks
    public static final SimpleTimer sDataPerfTimer = new SimpleTimer().withSessionName("DDPerf");

    /**
     * Some values are never assigned by performGetData, and of those that are, LIST_OF_LISTS,
     * USER_FAV and ACTIVITY_LIST reach the switch's default and are returned without a database
     * write.
     */
    public enum ObjType {
        ITEM, ITEM_LIST, USER_LIST, USER,
        USER_POINT, BADGE, CHECKIN, ACTIVITY_FEED_ITEM,
        ACTIVITY_LIST, ACTIVITY_GROUP_LIST, LEADERBOARD, BUSINESS_LIST,
        USER_GROUP, LIST_OF_LISTS, ITEM_RATING, USER_FAV, SURVEY, LEADS, DATA_DUMP, USER_DUMP
    }

    /**
     * Holds only the most recently started task; a new start replaces the reference while earlier
     * tasks keep running.
     */
    private ApiSyncer mApiSyncer;
    /**
     * Starts one ApiSyncer per intent. Above API 11 the task goes on the thread pool so several
     * syncs run in parallel rather than one after another on the serial default executor. A null
     * intent arrives when the system restarts this sticky service, and it just stops the service.
     */
    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if(Build.VERSION.SDK_INT >11){
                mApiSyncer = new ApiSyncer();
                mApiSyncer.executeOnExecutor(ApiSyncer.THREAD_POOL_EXECUTOR, intent);
            }else{
                mApiSyncer = new ApiSyncer();
                mApiSyncer.execute(intent);
            }
        } else {
            // Stop the service
            stopSelf();
        }

        // START_STICKY lets the system recreate the service after it is killed; that restart
        // delivers a null intent, which the branch above handles.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The Boolean result type is never used; doInBackground always returns null.
     */
    class ApiSyncer extends AsyncTask<Intent, Void, Boolean> {

        /**
         * Only the first intent is read. Every outcome below ends with a STATUS_FINISHED and an
         * EventBus post; a failure also sends STATUS_ERROR first, with the exception text under
         * Intent.EXTRA_TEXT.
         */
        @Override
        protected Boolean doInBackground(Intent... mIntent) {
            ResultReceiver receiver = mIntent[0].getParcelableExtra(STATUS_RECEIVER);
            // Unchecked cast. If the extra is missing this is null, and performGetData throws a
            // NullPointerException on objArray.size(), which the RuntimeException catch handles.
            ArrayList<Object> objArrayList = (ArrayList<Object>) mIntent[0].getSerializableExtra(METHOD_PARAM);
            String methodName = mIntent[0].getStringExtra(METHOD_NAME);
            // Here we just collect the data and store it in an object we can return.
            if (receiver != null) {
                // Sent before any network or database work, so the caller can show progress.
                receiver.send(STATUS_RUNNING, Bundle.EMPTY);
            }

            Object result = null;

            // The catch order is required. SecurityException, IllegalArgumentException and
            // Resources.NotFoundException are RuntimeExceptions, so they must come before the
            // RuntimeException catch or they would never be reached.
            try {
                result = performGetData(methodName, objArrayList, receiver);

            } catch (SecurityException e) {
                CrashReportUtils.reportException(e);
                e.printStackTrace();
                Log.d(TAG, "SecurityException");
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, e.toString());
                if (receiver != null) {
                    receiver.send(STATUS_ERROR, bundle);
                }
            } catch (IllegalArgumentException e) {
                CrashReportUtils.reportException(e);
                Log.d(TAG, "IllegalArgumentException");
                // should not come here normally..
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, e.toString());

                if (receiver != null) {
                    receiver.send(STATUS_ERROR, bundle);
                }
            } catch (NoSuchMethodException e) {
                CrashReportUtils.reportException(e);
                e.printStackTrace();
                Log.d(TAG, "NoSuchMethodException" + e.toString());
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, e.toString());

                if (receiver != null) {
                    receiver.send(STATUS_ERROR, bundle);
                }
            } catch (IllegalAccessException e) {
                CrashReportUtils.reportException(e);
                Log.d(TAG, "IllegalAccessException");
                // should not come here normally..
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, e.toString());

                if (receiver != null) {
                    receiver.send(STATUS_ERROR, bundle);
                }
            } catch (InvocationTargetException e) {
                CrashReportUtils.reportException(e);
                // we have ResponseException wrapped in InvocationTargetException
                Log.d(TAG, "Error: ", e);
                Log.d(TAG, e.toString());
                Log.d(TAG, e.getCause().toString());
                if (e.getCause() instanceof ResponseException) {
                    try {
                        // The error bundle gets the cause's message and its error code, stored
                        // under ERROR_CODE.
                        throw new ResponseException(e.getCause().getMessage(), ((ResponseException) e.getCause()).getErrorCode());
                    } catch (ResponseException e1) {
                        e1.printStackTrace();
                        Log.d(TAG, "ResponseException");
                        Bundle bundle = new Bundle();
                        bundle.putString(Intent.EXTRA_TEXT, e1.getMessage());
                        bundle.putInt(ERROR_CODE, e1.getErrorCode());
                        Log.d(TAG, "Error code " + e1.getErrorCode());
                        if (receiver != null) {
                            receiver.send(STATUS_ERROR, bundle);
                        }
                    }
                } else {
                    // TODO: check the reason so that is is not a forced offline mode
                    String error = e.toString();
                    // When the application reports no network, the receiver gets a readable
                    // offline message instead of the exception text.
                    if(((WelreTorApplication)getApplication()).checkNetworkService() == false){
                        error = "The app is presently running in offline mode! Unable to refresh data";
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString(Intent.EXTRA_TEXT, error);
                    if (receiver != null) {
                        receiver.send(STATUS_ERROR, bundle);
                    }
                }
            } catch (ResponseException e) {
                CrashReportUtils.reportException(e);
                Log.d(TAG, "ResponseException here");
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, e.toString());
                bundle.putInt(ERROR_CODE, e.getErrorCode());
                if (receiver != null) {
                    receiver.send(STATUS_ERROR, bundle);
                }
            } catch (RemoteException e) {
                CrashReportUtils.reportException(e);
                Log.d(TAG, "RemoteException");
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, e.toString());

                if (receiver != null) {
                    receiver.send(STATUS_ERROR, bundle);
                }
            } catch (Resources.NotFoundException e) {
                CrashReportUtils.reportException(e);
                Log.d(TAG, "NotFoundException");
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, e.toString());

                if (receiver != null) {
                    receiver.send(STATUS_ERROR, bundle);
                }

            } catch (OperationApplicationException e) {
                CrashReportUtils.reportException(e);
                Log.d(TAG, "OperationApplicationException");
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, e.toString());

                if (receiver != null) {
                    receiver.send(STATUS_ERROR, bundle);
                }
            } catch (IOException e) {
                CrashReportUtils.reportException(e);
                Log.d(TAG, "IOException");
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, e.toString());

                if (receiver != null) {
                    receiver.send(STATUS_ERROR, bundle);
                }
            } catch (RuntimeException e) {
                // e.g. no method name, or a result of an unexpected shape
                CrashReportUtils.reportException(e);
                // Also catches ClassCastException and NumberFormatException from the parameter
                // casts in performGetData, for example a non-numeric first parameter for
                // getUsersInUserGroup.
                Log.d(TAG, "RuntimeException");
                Bundle bundle = new Bundle();
                bundle.putString(Intent.EXTRA_TEXT, e.toString());

                if (receiver != null) {
                    receiver.send(STATUS_ERROR, bundle);
                }
            } finally {
                // Runs in every outcome, including an exception that no catch handles;
                // onPostExecute calls stopSelf again on the main thread.
                stopSelf();
            }

            if (receiver != null) {
                Bundle bundle = new Bundle();
                // result is the unwrapped value, so a SupplementalResponse whose value is an empty
                // list also sets EMPTY_LIST.
                if (result != null && result instanceof List) {
                    if (((List) result).isEmpty()) {
                        bundle.putBoolean(EMPTY_LIST, true);
                    }
                }
                // For ACTIVITY_GROUP_LIST this is the second STATUS_FINISHED if performGetData
                // already sent one with PAGE_END.
                receiver.send(STATUS_FINISHED, bundle);
            }
            // Posted for every run, including failed ones, tagged with the method name (null if
            // the extra was missing).
            EventBus.getDefault().post(new DataSyncCompletedEvent(methodName));
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onPostExecute runs only when the task was not cancelled, so this second stop is on
            // the main thread.
            stopSelf();
        }
    }


    /**
     * This method simply calls the ServerApi method to execute the submitted request, parse the result and store it
     * in the DB (Cache).
     * parameter can be all object types say int, string, hashmap, Images and class objects. This method intelligently
     * solves the request.
     * 1. For primitives it preserves the data type
     * 2. It is upto the caller to send the name of the method and the parameter index/order/number--sent to ServerApi complier
     *
     * @param methodName
     * @param objArray
     * @return this method will return an object for the method called.
     * @throws ResponseException
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws RemoteException
     * @throws Resources.NotFoundException
     * @throws OperationApplicationException
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public <T> T performGetData(String methodName, ArrayList<Object> objArray, ResultReceiver receiver)
            throws ResponseException, SecurityException, NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException, RemoteException, Resources.NotFoundException, OperationApplicationException,
            IOException {

        // The provider authority from resources is the target of every applyBatch below.
        ContentResolver mContentResolver = getContentResolver();
        String mAuthority = getResources().getString(R.string.provider_authority);

        // Make an array of type classes to invoke the method
        Class<?>[] argTypes = new Class<?>[objArray.size()];
        // Builds the parameter type list used for the method lookup. Integer, Long and Double are
        // mapped to int, long and double, so a method declared with those primitives can be found.
        // Any other class is used as it stands. For example, ["42", 5] gives {String.class,
        // int.class}. Because of this mapping, a method declared with a boxed Integer parameter
        // cannot be found, and a Boolean element only matches a Boolean parameter. A null element
        // throws a NullPointerException here.
        int i = 0;
        for (Object classObj : objArray) {
            // According to the documentation Class objects for primitive types and void are returned by
            // Integer.TYPE Long.TYPE Void.TYPE etc
            if (classObj.getClass() == Integer.class) {
                argTypes[i] = Integer.TYPE;
            } else if (classObj.getClass() == Long.class) {
                argTypes[i] = Long.TYPE;
            } else if (classObj.getClass() == Double.class) {
                argTypes[i] = Double.TYPE;
            } else {
                argTypes[i] = classObj.getClass();
            }
            i++;
        }

        // The target must be a public method of ServerApi, including inherited ones, because
        // getMethod finds only public methods.
        Method method = ServerApi.class.getMethod(methodName, argTypes);
        // The null receiver means the method must be static; invoke unboxes Integer, Long and
        // Double into the primitive parameters. The cast to T is unchecked.
        T result = (T) method.invoke(null, objArray.toArray());

        Object supplementalResult = null;

        T returnObj = result;
        // Only the value decides the ObjType; the supplement is used only by the
        // ACTIVITY_GROUP_LIST case.
        if (result instanceof SupplementalResponse) {
            //Unwrap the response object to relieve the consumer of the event from knowing about variance.
            returnObj = (T) ((SupplementalResponse) result).getValue();
            supplementalResult = ((SupplementalResponse) result).getSupplement();
        }
        ObjType objType = null;
        // A list's type is decided by its first element only, so every element must be of that
        // element's type for the later casts to hold. In each chain the first matching instanceof
        // wins.
        if (returnObj instanceof List) {
            if (!((List) returnObj).isEmpty()) {
                if (((List) returnObj).get(0) instanceof User) {
                    objType = ObjType.USER_LIST;
                } else if (((List) returnObj).get(0) instanceof UserGroup) {
                    objType = ObjType.USER_GROUP;
                } else if (((List) returnObj).get(0) instanceof ListConfig) {
                    objType = ObjType.LIST_OF_LISTS;
                } else if (((List) returnObj).get(0) instanceof ItemRating) {
                    objType = ObjType.ITEM_RATING;
                } else if (((List) returnObj).get(0) instanceof UserFavorite) {
                    objType = ObjType.USER_FAV;
                } else if (((List) returnObj).get(0) instanceof Survey) {
                    objType = ObjType.SURVEY;
                } else if(((List) returnObj).get(0) instanceof ActivityFeedItem){
                    objType = ObjType.ACTIVITY_LIST;
                } else if(((List) returnObj).get(0) instanceof ActivityFeedGroup){
                    objType = ObjType.ACTIVITY_GROUP_LIST;
                }else if (((List) returnObj).get(0) instanceof Lead) {
                    objType = ObjType.LEADS;
                } else if(((List) returnObj).get(0) instanceof Item){
                    objType = ObjType.ITEM_LIST;
                }
            } else {
                // the result list was empty. can be a sign to send to the listener
                if (supplementalResult != null) {
                    if (supplementalResult instanceof ShowupSupplementResponse) {
                        objType = ObjType.ACTIVITY_GROUP_LIST;
                    }
                }
            }

        } else if (returnObj instanceof User) {
            objType = ObjType.USER;
        } else if (returnObj instanceof ActivityFeedItem) {
            objType = ObjType.ACTIVITY_FEED_ITEM;
        } else if (returnObj instanceof ItemRating) {
            objType = ObjType.ITEM_RATING;
        } else if (returnObj instanceof DataDump) {
            objType = ObjType.DATA_DUMP;
        } else if (returnObj instanceof UserDump) {
            objType = ObjType.USER_DUMP;
        } else if (returnObj instanceof Item) {
            objType = ObjType.ITEM;
        }

        // A null objType means the value is returned with no database write, for example a String
        // result or a plain empty list.
        if (objType != null) {

            // Builds the ContentProviderOperation lists; a new handler is made for each call.
            RemoteContentHandler mRemoteContentHandler = new RemoteContentHandler();
            switch (objType) {
                // The whole dump goes into one applyBatch. The timer marks split the time into
                // building the operations and inserting them, and ApiTimer is marked only when the
                // batch did not throw.
                case DATA_DUMP:
                    DataDump dump = (DataDump) returnObj;

                    DataDumpCacheManager dm = new DataDumpCacheManager();
                    ArrayList<ContentProviderOperation> dumpDump = dm.addTasks(dump);

                    sDataPerfTimer.mark("DataDump - got batch objects");

                    mContentResolver.applyBatch(mAuthority, dumpDump);

                    sDataPerfTimer.mark("DataDump - data inserted");

                    ApiTimer.mark(ApiTimer.TimedApi.DATA_DUMP);
                    break;
                // The dump builds its own insert operations; ApiTimer is marked only after they
                // are applied.
                case USER_DUMP:
                    UserDump userDump = (UserDump) returnObj;
                    ArrayList<ContentProviderOperation> insertBatch = userDump.getInsertBatch();
                    mContentResolver.applyBatch(mAuthority, insertBatch);
                    ApiTimer.mark(ApiTimer.TimedApi.USER_DUMP);
                    break;
                case ITEM:
                    Item item = (Item) returnObj;

                    String itemId = String.valueOf(item.getId());

                    // A single item is a direct insert. Both the item URI and its "complete" URI
                    // are notified so observers of either view reload.
                    mContentResolver.insert(ItemTable.buildItemUri(itemId), item.getContentValues(true));
                    mContentResolver.notifyChange(ItemTable.buildItemUri(itemId), null);
                    mContentResolver.notifyChange(ItemTable.buildItemCompleteUri(itemId), null);
                    break;
                case ITEM_LIST:
                    // The flag passed to parseItems is true only for a getFavorites call, compared
                    // without regard to case.
                    boolean items = methodName.equalsIgnoreCase("getFavorites");
                    List<Item> listItems = (List<Item>) returnObj;
                    ArrayList<ContentProviderOperation> batch = mRemoteContentHandler.parseItems(listItems, items, true);
                    mContentResolver.applyBatch(mAuthority, batch);
                    break;
                case USER_LIST:
                    String userInGroups = methodName;

                    boolean addInGroup = false;
                    // Default flags for a plain user list. appId 1 and the 0 used for
                    // getUserMatches are the same values as the ids given to the "All" and "Your
                    // Matches" groups in the USER_GROUP case.
                    int appId = 1;
                    boolean isFollowedBy = false;
                    boolean isFollowing = false;
                    String userId = null;
                    if (userInGroups.equalsIgnoreCase("getUsersInUserGroup")) {
                        addInGroup = true;
                        // For getUsersInUserGroup the first parameter must be a numeric String;
                        // anything else throws here, after the server call has already succeeded.
                        appId = Integer.parseInt((String) objArray.get(0));
                    } else if (userInGroups.equalsIgnoreCase("getUserMatches")) {
                        addInGroup = true;
                        appId = 0;
                    } else if (userInGroups.equalsIgnoreCase("getUserFollowedBy")) {
                        isFollowedBy = true;
                        // For the follower and following calls the first parameter must be the
                        // user id as a String, and parseUser ties the listed users to it.
                        userId = (String) objArray.get(0);
                    } else if (userInGroups.equalsIgnoreCase("getUserFollowing")) {
                        isFollowing = true;
                        userId = (String) objArray.get(0);
                    }
                    batch = mRemoteContentHandler.parseUser((List<User>) returnObj, addInGroup, appId, isFollowedBy, isFollowing, userId);
                    mContentResolver.applyBatch(mAuthority, batch);

                    mContentResolver.notifyChange(UserTable.CONTENT_URI, null);
                    mContentResolver.notifyChange(UserTable.LEADERBOARD_URI, null);
                    // ApiTimer records only the full application user list, not group, match or
                    // follow lists.
                    if (methodName.equalsIgnoreCase("getUsersInApplication")) {
                        ApiTimer.mark(ApiTimer.TimedApi.USER_LIST);
                    }
                    break;
                case USER:
                    User user = (User) returnObj;

                    // A single user is inserted directly. Its by-id URI and the leads URI are both
                    // notified, so lead lists showing this user refresh as well.
                    ContentValues values = User.getContentValuesForUser(user);
                    mContentResolver.insert(UserTable.CONTENT_URI, values);
                    mContentResolver.notifyChange(UserTable.buildGetByUserId(user.getId()), null);
                    mContentResolver.notifyChange(LeadsTable.CONTENT_URI, null);
                    break;
                case USER_GROUP:
                    List<UserGroup> groups = (List<UserGroup>) returnObj;

                    // Add defaults
                    // Adding: ALL
                    UserGroup mGroupAll = new UserGroup();
                    // The default groups are appended to the list returned by the server, so they
                    // are stored together with the server's groups.
                    mGroupAll.setName(Utils.getLocalizeString(this.getApplicationContext(), "All"));
                    mGroupAll.setId("1");
                    groups.add(mGroupAll);

                    // Adding: Your Matches

                    if (StateManager.hasUserSelectedGroup(this.getApplication())) {
                        UserGroup mGroupYourMatches = new UserGroup();
                        mGroupYourMatches.setName(Utils.getLocalizeString(this.getApplicationContext(), "Your Matches"));
                        mGroupYourMatches.setId("0");
                        groups.add(mGroupYourMatches);
                    }

                    // Each group is inserted on its own, with a notify after each insert. The same
                    // list, defaults included, then goes through parseUserGroups as a batch.
                    for (UserGroup userGroup : groups) {
                        mContentResolver.insert(GroupTable.CONTENT_URI, userGroup.getContentValues());
                        mContentResolver.notifyChange(GroupTable.CONTENT_URI, null);
                    }
                    batch = mRemoteContentHandler.parseUserGroups(groups);
                    mContentResolver.applyBatch(mAuthority, batch);
                    mContentResolver.notifyChange(GroupTable.CONTENT_URI, null);
                    mContentResolver.notifyChange(GroupTable.NO_YOUR_MATCHES_CONTENT_URI, null);
                    break;
                case ACTIVITY_GROUP_LIST:

                    Date modifiedBefore = null;
                    String activityType = null;
                    // The parameter list is read by count and type: two means (Date, String); one
                    // Date is the cut-off date; one non-Date must be the activity type String;
                    // zero leaves both null.
                    if (objArray.size() == 2) {
                        modifiedBefore = (Date) objArray.get(0);
                        activityType = (String) objArray.get(1);
                    } else if (objArray.size() == 1 && objArray.get(0) instanceof Date) {
                        modifiedBefore = (Date) objArray.get(0);
                    } else if (objArray.size() == 1) {
                        activityType = (String) objArray.get(0);
                    }

                    List<ActivityFeedGroup> activityFeedGroups = (List<ActivityFeedGroup>) returnObj;
                    batch = mRemoteContentHandler.parseActivityFeedGroup(activityFeedGroups, modifiedBefore, activityType);
                    mContentResolver.applyBatch(mAuthority, batch);
                    mContentResolver.notifyChange(ActivityGroupTable.CONTENT_URI, null);
                    
                    /* For showups, we're doing them immediately. */
                    if (supplementalResult != null) {
                        // Any supplement here must be a ShowupSupplementResponse; another type
                        // would throw ClassCastException, which the RuntimeException catch
                        // handles.
                        ShowupSupplementResponse showupResponse = (ShowupSupplementResponse) supplementalResult;
                        if (showupResponse.getShowUps() != null) {
                            List<Showup> showups = showupResponse.getShowUps();
                            batch = mRemoteContentHandler.parseShowups(showups);
                            mContentResolver.applyBatch(mAuthority, batch);
                        }
                    }

                    // Fewer than 20 groups marks the last page. For example, 7 groups sends
                    // STATUS_FINISHED with PAGE_END; exactly 20 does not, so the caller may ask
                    // for another page.
                    if (receiver != null && (activityFeedGroups.size() < 20)) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(PAGE_END, true);
                        receiver.send(STATUS_FINISHED, bundle);
                    }
                    break;
                case ACTIVITY_FEED_ITEM:
                    ActivityFeedItem activityFeedItem = (ActivityFeedItem) returnObj;

                    batch = mRemoteContentHandler.parseActivityFeedItem(activityFeedItem);
                    mContentResolver.applyBatch(mAuthority, batch);
                    // Only the URI for this activity id is notified, not the whole activity table.
                    mContentResolver.notifyChange(ActivityTable.buildbyActivityId(activityFeedItem.getActivityId()), null);
                    break;
                case ITEM_RATING:
                    // ITEM_RATING can come from a single rating or from a list of them; a single
                    // rating is wrapped so one parse path serves both.
                    List<ItemRating> itemRating = returnObj instanceof ItemRating
                            ? Collections.singletonList((ItemRating) returnObj)
                            : (List<ItemRating>) returnObj;
                    // The first parameter of the call must be the item id as a String; it keys the
                    // stored ratings.
                    itemId = (String) objArray.get(0);
                    batch = mRemoteContentHandler.parseItemRatings(itemRating, itemId);
                    mContentResolver.applyBatch(mAuthority, batch);
                    mContentResolver.notifyChange(ItemRatingsTable.CONTENT_URI, null);
                    break;
                case LEADS:
                    List<Lead> leads = (List<Lead>) returnObj;
                    batch = mRemoteContentHandler.parseLeads(leads);
                    mContentResolver.applyBatch(mAuthority, batch);
                    mContentResolver.notifyChange(LeadsTable.CONTENT_URI, null);
                    break;
                case SURVEY:
                    List<Survey> surveys = (List<Survey>) returnObj;
                    batch = mRemoteContentHandler.parseSurveys(surveys);
                    mContentResolver.applyBatch(mAuthority, batch);
                    mContentResolver.notifyChange(SurveyTable.CONTENT_URI, null);
                    break;
                // Types without a case here are returned without being stored.
                default:
                    break;
            }
        }

        // The caller gets the unwrapped value, never the SupplementalResponse itself.
        return returnObj;
    }
}
