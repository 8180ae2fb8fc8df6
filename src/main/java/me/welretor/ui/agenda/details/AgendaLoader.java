/*
 * Loads one session record for a content URI on a background AsyncTask, adds its exhibitor and
 * speaker links and its attached files, and delivers the result as an AgendaDTO. onStartLoading
 * hands back any cached result at once and starts a load when nothing is cached or content has
 * changed. onForceLoad starts the task, and onPostExecute caches the result and delivers it. After
 * a load whose query status is 1, a ForceLoadContentObserver is registered on the URI so later
 * changes trigger a reload. onReset drops the cache and the observer and marks the loader
 * destroyed, so results that arrive late are ignored.
 */
package me.welretor.ui.agenda.details;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.ItemFile;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.db.tables.ItemFileTable;
import me.welretor.db.tables.ItemRelationshipTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;

public class AgendaLoader extends Loader<AgendaDTO> {

	/**
	 * Queried for the main item row, and also the URI watched for content changes.
	 */
	private final Uri mRequestedUri;
	/**
	 * Set by onReset so that onPostExecute neither stores nor delivers a result that finishes
	 * after the reset.
	 */
	private boolean mIsDestroyed;
	/**
	 * Registered only after a load whose query status is 1, and unregistered before each new
	 * registration and on reset or cancel.
	 */
	private ForceLoadContentObserver mObserver;
	/**
	 * Last delivered result; null before the first successful load and after a reset.
	 */
	private AgendaDTO mAgendaDTO;

	public AgendaLoader(Context context, Uri lookupUri) {
		super(context);
		mRequestedUri = lookupUri;
	}

	@Override
	protected void onStartLoading() {
		// Delivering the cached result first lets the UI show data while a reload may still run.
		if (mAgendaDTO != null) {
			deliverResult(mAgendaDTO);
		}
		if (takeContentChanged() || mAgendaDTO == null) {
			forceLoad();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onForceLoad() {
		super.onForceLoad();
		LoadAgendaTask loadAgendaTask = new LoadAgendaTask();
		// On newer platforms the task is queued explicitly on the serial executor, so overlapping
		// loads run one after another; older platforms use plain execute().
		if (UIUtils.isHoneycombOrGreater()) {
			loadAgendaTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
					(Void[]) null);
		} else {
			loadAgendaTask.execute();
		}
	}

	@Override
	protected void onReset() {
		// Removes the observer so no further change notifications force loads after the reset.
		unRegisterObserver();
		mAgendaDTO = null;
		mIsDestroyed = true;
	}

	private final class LoadAgendaTask extends AsyncTask<Void, Void, AgendaDTO> {

		@Override
		protected AgendaDTO doInBackground(Void... params) {
			// Any exception from loadAgendaEntity is logged and gives null, which onPostExecute
			// ignores, so the previously cached result stays in place.
			AgendaDTO agendaDTO = null;
			try {
				agendaDTO = loadAgendaEntity(getContext().getContentResolver());
			} catch (Exception e) {
				Log.e("DD", e.getMessage(), e);
			}
			return agendaDTO;
		}

		@Override
		protected void onPostExecute(AgendaDTO agendaDTO) {
			// Drops the observer from the previous load before a new one may be registered, so at
			// most one is registered at a time.
			unRegisterObserver();

			// Null results and results that arrive after a reset are discarded without delivery.
			if (!mIsDestroyed && agendaDTO != null) {
				mAgendaDTO = agendaDTO;

				// Only watch for content changes once the item was retrieved
				if (mAgendaDTO.getQueryStatus() == 1) {
					if (mObserver == null) {
						mObserver = new ForceLoadContentObserver();
					}
					// notifyForDescendants is true, so changes to URIs beneath mRequestedUri also
					// force a reload.
					getContext().getContentResolver()
							.registerContentObserver(mRequestedUri, true,
									mObserver);
				}
				deliverResult(mAgendaDTO);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			unRegisterObserver();
			cancel(true);
		}

		/*
		 * utility methods
		 */
		private AgendaDTO loadAgendaEntity(final ContentResolver resolver) {
			// Status is 3 when the query gives a null cursor or no rows, 2 when building the item
			// or its children throws, and LOADED otherwise.
			AgendaDTO agendaDto = null;
			Cursor sessionCursor = resolver.query(mRequestedUri,
					UtilCursor.IItemsQuery.PROJECTION, null, null, null);

			if (sessionCursor == null) {
				Log.e("DD", "cursor is null");
				agendaDto = new AgendaDTO(3, mRequestedUri);
			} else {
				try {
					if (!sessionCursor.moveToFirst()) {
						Log.e("DD", "cursor is empty");
						sessionCursor.close();
						return new AgendaDTO(3, mRequestedUri);
					}
					// The item is built from the first row only, and its id keys the relationship
					// and file queries below, so setItem must come before them.
					agendaDto = new AgendaDTO(AgendaDTO.LOADED, mRequestedUri);
					agendaDto.setItem(new Item(sessionCursor, false));

					// Load Agenda Relationships
					loadAgendaRelationships(agendaDto, resolver);
					// Load Agenda Files
					loadAgendaFiles(agendaDto, resolver);
				} catch (Exception e) {
					Log.e("DD", e.getMessage(), e);
					agendaDto = new AgendaDTO(2, mRequestedUri);
				} finally {
					sessionCursor.close();
				}
			}
			return agendaDto;
		}

		private void loadAgendaRelationships(AgendaDTO agendaDto,
				ContentResolver resolver) {
			Cursor itemRelationshipsCursor = resolver
					.query(ItemRelationshipTable
							.createByItemRelationshipSource(agendaDto.getItem()
									.getId()),
							UtilCursor.IItemRelationshipQuery.PROJECTION, null, null, null);

			if (itemRelationshipsCursor != null) {
				try {
					AgendaDTO.ItemLink itemLink = null;
					List<AgendaDTO.ItemLink> listItemLinksExhibitor = new ArrayList<AgendaDTO.ItemLink>();
					List<AgendaDTO.ItemLink> listItemLinksSpeaker = new ArrayList<AgendaDTO.ItemLink>();
					// Rows are sorted by type, ignoring case, and rows of any other type are
					// dropped; for example, types "sessiontospeaker", "SessionToExhibitor" and
					// "Other" give one speaker, one exhibitor and nothing else.
					while (itemRelationshipsCursor.moveToNext()) {
						itemLink = new AgendaDTO.ItemLink(itemRelationshipsCursor);
						if (itemLink.itemRelationshipType
								.equalsIgnoreCase("SessionToExhibitor")) {
							listItemLinksExhibitor.add(itemLink);
						} else if (itemLink.itemRelationshipType
								.equalsIgnoreCase("SessionToSpeaker")) {
							listItemLinksSpeaker.add(itemLink);
						}
					}
					// Both lists are set even when they are empty, so a session without links gets
					// empty lists rather than unset ones.
					agendaDto.setExhibitors(listItemLinksExhibitor);
					agendaDto.setSpeakers(listItemLinksSpeaker);

					itemRelationshipsCursor.close();
				} catch (Exception e) {
					// relationships are left unset on failure
				} finally {
					itemRelationshipsCursor.close();
				}
			}
		}

		private void loadAgendaFiles(AgendaDTO agendaDto,
				ContentResolver resolver) {
			// Fetches every file row attached to the item's id.
			Cursor itemFileCursor = resolver.query(
					ItemFileTable.buildByItemId(agendaDto.getItem().getId()),
					UtilCursor.IItemFileQuery.PROJECTION, null, null, null);

			if (itemFileCursor != null) {
				try {
					ItemFile itemFile = null;
					List<ItemFile> listItemFiles = new ArrayList<ItemFile>();
					while (itemFileCursor.moveToNext()) {
						itemFile = new ItemFile(itemFileCursor);
						listItemFiles.add(itemFile);
					}
					// Set even when empty, so a session without files gets an empty list.
					agendaDto.setItemFiles(listItemFiles);

					itemFileCursor.close();
				} catch (Exception e) {
					// files are left unset on failure
				} finally {
					itemFileCursor.close();
				}
			}
		}

	}

	/**
	 * Does nothing when no observer is held, so reset, cancel and each finished load can all call
	 * it.
	 */
	private void unRegisterObserver() {
		if (mObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(
					mObserver);
			mObserver = null;
		}
	}
}
