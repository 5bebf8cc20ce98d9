/*
 * Sends one command to a server as a background HTTP POST and applies the JSON reply to the UI.
 * Callers set the two flags, then execute with a URL and a command name. onPreExecute shows the
 * loading dialog, doInBackground picks a body builder by command and hands the body to
 * httpRequest, and onPostExecute parses the reply into GSonData. It then checks the reply's
 * version before dispatching on its cmd, and hides the dialog in finally.
 */
package com.jalmelin.notificaciones.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.jalmelin.notificaciones.MainApplication;
import com.jalmelin.notificaciones.MainMenuActivity;
import com.jalmelin.notificaciones.R;
import com.jalmelin.notificaciones.dao.User;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestTask extends AsyncTask<String, String, String> {
	
	/**
	 * Taken once when the task is built; used for string resources on the UI thread and for the
	 * error broadcast from the worker thread.
	 */
	private final Context context = MainApplication.getActivityContext();
	/**
	 * Read in both onPreExecute and the finally of onPostExecute, so it must be set before
	 * execute() and left unchanged to keep the show and hide calls paired.
	 */
	private boolean showLoadingDialog;
	/**
	 * Only the updateNotificationState reply reads this; the other replies always repopulate the
	 * list.
	 */
	private boolean updateUI;
			
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showLoadingDialog) {
        	CommonUtils.showLoadingDialog();
        }
        // Cleared before the request; onPostExecute sets it true again only once a reply parses.
        MainApplication.setShowEmptyText(false);
    }
		
	/**
	 * uri must hold at least two elements; an unknown command makes no request and returns null,
	 * which onPostExecute reports as no response.
	 */
	@Override
	protected String doInBackground(String... uri) {
		// uri[0] -> URL, uri[1] -> CMD
		return  uri[1].equals("getNotifications")         ? getNotifications(uri[0], uri[1]) : 
				uri[1].equals("getTasks")                 ? getTasks(uri[0], uri[1]) : 
				uri[1].equals("setRegId")                 ? setRegId(uri[0], uri[1]) : 
				uri[1].equals("updateNotificationState")  ? updateNotificationState(uri[0], uri[1]) : 
		null; 
	}   
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			// Convert String to GSonData
			Gson gson = new Gson();
			// Gson returns null for a null string, so an unknown command, a 503 or a failed
			// request all end in the no-response dialog below.
			GSonData gsondata = gson.fromJson(result, GSonData.class);
			if (gsondata != null) {
				MainApplication.setShowEmptyText(true);
				// Check if version match
				if(gsondata.getVersion().equals("MinorVersionMismatch")) {
					CommonUtils.showAlertDialogLinkable(context.getResources().getString(R.string.minorVersionMismatchError),
							context.getResources().getString(R.string.buttonOk), 
							"https://files.example/owncloud/s/SHARE_TOKEN/download");
				}
				// A minor mismatch shows its dialog above and still reaches the cmd handling in
				// this else; only a major mismatch stops here.
				if(gsondata.getVersion().equals("MajorVersionMismatch")) {
					CommonUtils.showAlertDialogLinkable(context.getResources().getString(R.string.majorVersionMismatchError),
							context.getResources().getString(R.string.buttonOk), 
							"https://files.example/owncloud/s/SHARE_TOKEN/download");
				} else {
					// Check response for Unauthorized
					if(gsondata.getCmd().equals("Unauthorized")) {
						CommonUtils.showAlertDialog(context.getResources().getString(R.string.error_unauthorized),
								context.getResources().getString(R.string.buttonOk));
					} else {
						// Check response for getNotifications
						if(gsondata.getCmd().equals("getNotifications")) {
							onPostGetNotifications(gsondata);
						} else {
							// Check response for getTasks
							if(gsondata.getCmd().equals("getTasks")) {
								onPostGetTasks(gsondata);
							} else {
								// Check response for setRegId
								if(!gsondata.getCmd().equals("setRegId")) {
									// Check response for updateNotificationState
									if(gsondata.getCmd().equals("updateNotificationState")) {
										// A setRegId reply, or any cmd not matched in this chain,
										// takes no action.
										onPostUpdateNotificationState(gsondata);
									} else {
										// Check response for error
										if(gsondata.getCmd().equals("Error")) {
											onError(gsondata);
										}
									}
								}
							}
						}
					}
				}
			} else {
				CommonUtils.showAlertDialog(context.getResources().getString(R.string.error_no_response),
						context.getResources().getString(R.string.buttonOk));
			}
        } catch (Exception e) {
        	// Catches parse failures as well as exceptions thrown by the handlers and dialog
        	// helpers.
        	CommonUtils.Log(e.getMessage(), Log.ERROR);
			// Unexpected error
        	CommonUtils.showAlertDialog(context.getResources().getString(R.string.error_unexpected),
					context.getResources().getString(R.string.buttonOk));
        } finally {
			// Runs after exceptions too, so the dialog opened in onPreExecute is hidden on every
			// path.
			if (showLoadingDialog) {
				CommonUtils.hideLoadingDialog();
			}
		}
	}
	
	//	Set cmd, version and user params
	private String getNotifications(String url, String cmd) { 				
		Gson gson = new Gson();
		// The body is key=value pairs, with the user sent as URL-encoded JSON.
		String params = "cmd="+cmd+"&version=1.2&user="+Uri.encode(gson.toJson(User.getUser()));
		return httpRequest(url, params);
	}
	//	Set cmd, version and user params
	private String getTasks(String url, String cmd) { 				
		Gson gson = new Gson();
		String params = "cmd="+cmd+"&version=1.2&user="+Uri.encode(gson.toJson(User.getUser()));
		return httpRequest(url, params);
	}	
	//	Set cmd, version, user and regid params
	private String setRegId(String url, String cmd) { 				
		Gson gson = new Gson();
		String params = "cmd="+cmd+"&version=1.2&user="+Uri.encode(gson.toJson(User.getUser()))+"&regId="+SavedPreferences.getRegId();
		return httpRequest(url, params);
	}
	//	Set cmd, version, user, state and notifications params
	private String updateNotificationState(String url, String cmd) { 				
		Gson gson = new Gson();
		// The state value and the whole notification list, encoded as JSON, both come from
		// MainApplication's shared state.
		String params = "cmd="+cmd+"&version=1.2&user="+Uri.encode(gson.toJson(User.getUser()))
				+"&state="+MainApplication.getNotificationState()+"&Notifications="+Uri.encode(gson.toJson(MainApplication.getNotifications()));
		return httpRequest(url, params);
	}	
	private void onPostUpdateNotificationState(GSonData gsondata) {
		// With updateUI false, only the icons are refreshed.
		if (updateUI) {
			// Update Notifications list
			MainMenuActivity.populateList(gsondata.getNotifications());
		}
		// The reply carries only the task count here, so -1 goes in the notification-count slot;
		// onPostGetTasks does the reverse.
		CommonUtils.toggleIconsLight(-1, gsondata.getCountTasks());
		CommonUtils.switchIcons();
	}	
	private void onPostGetNotifications(GSonData gsondata) {
		// Populate Notifications list
		MainMenuActivity.populateList(gsondata.getNotifications());
		CommonUtils.toggleIconsLight(-1, gsondata.getCountTasks());
		CommonUtils.switchIcons();
	}
	private void onPostGetTasks(GSonData gsondata) {
		// Populate Tasks list
		MainMenuActivity.populateList(gsondata.getTasks());
		CommonUtils.toggleIconsLight(gsondata.getCountNotifications(), -1);
		CommonUtils.switchIcons();
	}
	private void onError(GSonData gsondata) {
		// Show error message
		CommonUtils.showAlertDialog(gsondata.getError(),
				context.getResources().getString(android.R.string.yes));
	}
	/**
	 * Sends a broadcast with the Constants.MainReceiver action and the HTTP-error extra; it is
	 * called from httpRequest on the worker thread.
	 */
	private void onUnexpectedError() {
		Intent intent = new Intent();
		intent.putExtra(Constants.MainReceiver, Constants.httpErrorMainReceiver);
		intent.setAction(Constants.MainReceiver);
		context.sendBroadcast(intent);
	}
	private String httpRequest(String url, String params) {		
		String responseString = null;
		HttpURLConnection urlConnection = null;
		try {
			// The body is written and closed before the input stream is requested, which is when
			// the response is read.
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			OutputStream os = urlConnection.getOutputStream();
			os.write(params.getBytes());
			os.flush();
			os.close();														
			try {				
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				responseString = CommonUtils.getStringFromInputStream(in);			
			} catch (IOException e) {
				// Service unavailable returns no response; other failures are unexpected
				if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_UNAVAILABLE) {
					throw e;
	            } 
			}
		} catch (Exception e) {
			// Any failure is logged and broadcast, and the method returns null, so onPostExecute
			// also shows the no-response dialog.
			CommonUtils.Log(e.getMessage(), Log.ERROR);
			onUnexpectedError();	
		} finally {
			// Disconnects on every path, a failed write included.
			if (urlConnection != null) urlConnection.disconnect();
		}
		return responseString;
	}
	
	/*
	 * Setters
	 * ------------------------------------------------------------------------------------------------------------ */
	public void setShowLoadingDialog(boolean showLoadingDialog) {
		// Call before execute(); see the field rule above.
		this.showLoadingDialog = showLoadingDialog;
	}
	
	public void setUpdateUI(boolean updateUI) {
		// Call before execute(), since the reply handler reads this on the UI thread.
		this.updateUI = updateUI;
	}
}
