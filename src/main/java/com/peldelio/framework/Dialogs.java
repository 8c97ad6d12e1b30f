package com.peldelio.framework;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

/**
 * A dialog helper class.
 */
public class Dialogs {

	/**
	 * Shows a custom dialog.
	 * 
	 * @param context
	 *            The current context.
	 * @param title The titles text.
	 * @param message The messages text.
	 * @param positiveButtonText The positive buttons text.
	 * @param positiveButtonListener The positive buttons listener.
	 * @param negativeButtonText The negative buttons text.
	 * @param negativeButtonListener The negative buttons listener.
	 */
	public static void show(Context context, String title, String message, String positiveButtonText, final OnClickListener positiveButtonListener, String negativeButtonText, final OnClickListener negativeButtonListener) {
		// create dialog
		final Dialog dialog = new Dialog(context, R.style.Theme_Framework_Dialog);
		// Has to come before setContentView(), or the window feature request fails.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// inflate
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root the layout_ attributes of the layout's root element are not applied.
		View layout = inflater.inflate(R.layout.dialog, null);
		UiQuery ui = new UiQuery(layout);
		ui.applyTypefaces();
		dialog.setContentView(layout);

		// update title
		ui.id(R.id.Title).textOrGone(title);

		// update message
		ui.id(R.id.Message).textOrGone(message);

		// update positive button
		ui.id(R.id.PositiveButton).textOrGone(positiveButtonText);
		// Both buttons always dismiss first, even with a null listener; the listener then runs
		// with the dialog already dismissed.
		ui.id(R.id.PositiveButton).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (positiveButtonListener != null) {
					positiveButtonListener.onClick(v);
				}
			}
		});

		// update negative button
		ui.id(R.id.NegativeButton).textOrGone(negativeButtonText);
		ui.id(R.id.NegativeButton).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (negativeButtonListener != null) {
					negativeButtonListener.onClick(v);
				}
			}
		});

		// show
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Shows an information dialog with the given message. The listener is
	 * notified after the dialog is dismissed.
	 * 
	 * @param context
	 *            The current context.
	 * @param message
	 *            The message.
	 * @param listener
	 *            The listener to be notified after the dialog is dismissed.
	 * @param args
	 *            Optional message arguments.
	 */
	public static void Info(Context context, String message, OnClickListener listener, Object... args) {
		// The message is a format string even when args is empty, so a lone '%' in it throws. No
		// negative button text is passed.
		show(context, context.getString(R.string.InfoDialog_Title), String.format(message, args), context.getString(R.string.Dialog_Button_OK), listener, null, null);
	}

	/**
	 * Shows an error dialog with the given message. The listener is notified
	 * after the dialog is dismissed.
	 * 
	 * @param context
	 *            The current context.
	 * @param message
	 *            The message.
	 * @param listener
	 *            The listener to be notified after the dialog is dismissed.
	 * @param args
	 *            Optional message arguments.
	 */
	public static void Error(Context context, String message, OnClickListener listener, Object... args) {
		// Same format rule as Info(): a literal '%' must be written as "%%".
		show(context, context.getString(R.string.ErrorDialog_Title), String.format(message, args), context.getString(R.string.Dialog_Button_OK), listener, null, null);
	}
}
