/*
 * Collects sign-in account candidates and passes them to a listener. From API 14 on, a background
 * task reads the device owner's profile rows (emails, name, organization, photo) and appends
 * Google account emails not already found. Every candidate shares the same profile details. Before
 * API 14, only Google account emails from AccountManager are returned, synchronously on the
 * caller's thread.
 */
package me.welretor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class SigninAccountHelper {
	public interface SigninAccountsListListener {
		public void onAccountsRetrieved(List<SigninAccount> accounts);
	}
	
	public static void getUserAccounts(Context context, SigninAccountsListListener listener) {
		// The contacts Profile provider that GetProfileTask queries exists from API 14.
		if (Build.VERSION.SDK_INT >= 14) {
			new GetProfileTask(context, listener).execute();
		} else {
			AccountManager am = AccountManager.get(context);
			Account[] accountsFromFirstType = am.getAccountsByType("com.google");
			List<Account> accountsAL = new ArrayList<Account>(Arrays.asList(accountsFromFirstType));
			listener.onAccountsRetrieved(convertAccountToSigninAccount(accountsAL));
		}
	}
	
	private static List<SigninAccount> convertAccountToSigninAccount(List<Account> accounts) {
		// Only the email is filled in; all other fields stay unset.
		List<SigninAccount> signinAccounts = new ArrayList<SigninAccount>();
		for (Account account : accounts) {
			SigninAccount s = new SigninAccount();
			s.setEmail(account.name);
			signinAccounts.add(s);
		}
		return signinAccounts;
	}
	
	@SuppressLint("NewApi")
	private static class GetProfileTask extends AsyncTask<Void, Void, List<SigninAccount>> {
		
		private Context context;
		private SigninAccountsListListener listener;
		
		public GetProfileTask(Context context, SigninAccountsListListener listener) {
			this.context = context;
			this.listener = listener;
		}
		
		@Override
		protected List<SigninAccount> doInBackground(Void... params) {
			
			// Perform a query on the Profile table for the emails associated with me,
			// then add the Google accounts from the AccountManager that aren't listed yet.
			String firstName = null, lastName = null, title = null, company = null; 
			List<String> emails = new ArrayList<String>();
			List<String> emailsLowerCase = new ArrayList<String>();
			Uri picture = null;

			String mime_type = "";
			String[] projection = new String[] {
					"data1",
					"data3",
					"data2",
					"photo_uri",
					"data1",
					"data4",
					"mimetype"};

			// Sorting by is_primary descending puts the primary email first in the resulting list.
			Cursor cur = context.getContentResolver().query(
					Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"),
					projection,
					"mimetype=? OR mimetype=? OR mimetype=? OR mimetype=?",
					new String[]{ "vnd.android.cursor.item/email_v2", "vnd.android.cursor.item/name", "vnd.android.cursor.item/photo", "vnd.android.cursor.item/organization"},
					"is_primary DESC");
			while (cur.moveToNext()) {
				mime_type = cur.getString(cur.getColumnIndex("mimetype"));
				if (!StringUtils.isBlank(mime_type)){
					if (mime_type.equals("vnd.android.cursor.item/email_v2")){
						String email = cur.getString(cur.getColumnIndex("data1"));
						if(!StringUtils.isBlank(email)) {
							if (!emailsLowerCase.contains(email.toLowerCase(Locale.getDefault()))){
								emails.add(email);
								emailsLowerCase.add(email.toLowerCase(Locale.getDefault()));
							}
						}
					} else if(mime_type.equals("vnd.android.cursor.item/name")) {
						// For name rows, data2 and data3 hold the given and family names.
						firstName = cur.getString(cur.getColumnIndex("data2"));
						lastName = cur.getString(cur.getColumnIndex("data3"));
					} else if(mime_type.equals("vnd.android.cursor.item/organization")) {
						// For organization rows, data4 is the title and data1 the company.
						title = cur.getString(cur.getColumnIndex("data4"));
						company = cur.getString(cur.getColumnIndex("data1"));
					}
				}
				// Checked on every row, whatever its mimetype, until a picture is found.
				if (picture == null) {
					String uri = cur.getString(cur.getColumnIndex("photo_uri"));
					if (!StringUtils.isBlank(uri)){
						picture = Uri.parse(uri);
					}
				}
			}
			cur.close();

			List<SigninAccount> normalAccounts = convertAccountToSigninAccount(new ArrayList<Account>(Arrays.asList(AccountManager.get(context).getAccountsByType("com.google"))));

			for (SigninAccount account : normalAccounts){
				// Account emails go after profile emails and are skipped when a profile email
				// matches ignoring case.
				if (!emailsLowerCase.contains(account.getEmail().toLowerCase(Locale.getDefault())))
					emails.add(account.getEmail());
			}

			List<SigninAccount> accounts = new ArrayList<SigninAccount>();

			for (String email : emails) {
				SigninAccount account = new SigninAccount();
				account.setFirstName(firstName);
				account.setLastName(lastName);
				account.setEmail(email);
				account.setCompany(company);
				account.setTitle(title);
				account.setProfilePictureUri(picture);
				accounts.add(account);
			}
			return accounts;
		}
		
		@Override
		protected void onPostExecute(List<SigninAccount> result) {
			super.onPostExecute(result);
			Log.d("DD", "on post execute");
			// Called on the main thread, so the listener can update UI directly.
			listener.onAccountsRetrieved(result);
		}
		
	}
}
