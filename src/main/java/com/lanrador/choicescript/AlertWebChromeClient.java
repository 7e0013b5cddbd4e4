/*
 * Gives the game's WebView native replacements for JavaScript alert and confirm dialogs and copies
 * page console messages to the Android log. Each dialog is built on the supplied Context and
 * settles the waiting JsResult from a button or cancel listener. Log lines use the owning
 * activity's LOG_TAG.
 */
package com.lanrador.choicescript;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lanrador.dragon.R;

class AlertWebChromeClient extends WebChromeClient {
	private final ChoiceScriptActivity choiceScriptActivity;
	Context ctx;

	AlertWebChromeClient(ChoiceScriptActivity choiceScriptActivity, Context ctx){
		this.choiceScriptActivity = choiceScriptActivity;
		this.ctx = ctx;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// Puts message, line number and source on one JSON-style line, logged at error level
		// whatever the console level was.
		String msg = "{" +
				"\"message\":\"" + consoleMessage.message() + "\"," +
				"\"line\":" + consoleMessage.lineNumber() + "," +
				"\"sourceId\":" + consoleMessage.sourceId() +
				"}";
		Log.e(choiceScriptActivity.LOG_TAG, "JsConsole: "+msg);
		// Returning false leaves the WebView's own console handling in place as well.
		return false;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		Log.v(choiceScriptActivity.LOG_TAG, "JsAlert: "+message);
		// AlertDialog needs a window to attach to, so ctx must be able to show one, such as an
		// activity.
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
		bld.setMessage(message);
		bld.setTitle(ctx.getString(R.string.alert_title));
		bld.setPositiveButton(
				ctx.getString(R.string.ok_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
		// Back or a tap outside cancels the dialog; without this listener that path would leave
		// result unsettled.
		bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
		bld.show();
		// Returning true means this dialog owns the result; the page stays blocked until OK, back or a
		// tap outside resolves it.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		// Same dialog as onJsAlert plus a Cancel button, so each of the three ways out settles
		// result exactly once.
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
		bld.setMessage(message);
		bld.setTitle(ctx.getString(R.string.confirm_title));
		bld.setPositiveButton(
				ctx.getString(R.string.ok_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
		bld.setNegativeButton(
				ctx.getString(R.string.cancel_action),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				});
		bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
		bld.show();
		// OK resolves confirm() as true; Cancel, back or a tap outside as false.
		return true;
	}
}
