/*
 * Shows a dialog with a two-line text field and hands the entered text to the onTextCollected hook
 * when the positive button is pressed. Subclasses override onTextCollected; the negative button
 * only hides the soft keyboard.
 */
package me.welretor.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class TextCollector {
	private Context context;
	
	public Context getContext() {
		return context;
	}
	public TextCollector(Context context) {
		this.context = context;
	}

	public void show(int resourceTitle, int resourcePositive, int resourceNegative) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context); 
		alert.setTitle(context.getString(resourceTitle));
		alert.setInverseBackgroundForced(true);
		final EditText editText = new EditText(context); 		
		// Multi-line entry with sentence capitalisation and autocorrect. setLines(2) sets the
		// height, and setSingleLine(false) keeps line breaks.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		editText.setLines(2);
		editText.setSingleLine(false);
		alert.setView(editText);
		
		alert.setPositiveButton(context.getString(resourcePositive), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {  
				InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				 
			  // Called from the click on the UI thread after the keyboard is hidden. Reviewer
			  // starts its network call from here.
			  onTextCollected(editText.getEditableText().toString());
			  } 
			});
		
		
		alert.setNegativeButton(context.getString(resourceNegative), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		
		// Created before the focus listener because the listener needs this dialog's window.
		final AlertDialog dialog = alert.create();
		
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Forcing the soft input mode when the field gains focus makes the keyboard appear
				// with the dialog.
				if(hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}						 
			}
		});
		
		dialog.show();		
	}

	protected void onTextCollected(String text) {
	}
}
