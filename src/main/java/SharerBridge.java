/*
 * Builds an Android share chooser that lists only the apps that accept a given MIME type. The
 * attemptToShare* entry points choose a MIME type, merge the message and URL into one text, and
 * call performBasicShare. That method turns an optional file path into a file Uri and gets the
 * ACTION_SEND handlers from GenerateResolveInfos, which can cull them by name through
 * PerformAppCull. It then builds one package-targeted intent per handler with CreateSendIntent.
 * The chooser starts on UnityPlayer.currentActivity, and errors are logged rather than thrown.
 */
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SharerBridge {
	
	/**
	 * A non-empty screenshot path wins, and the URL is then appended to the message. For example,
	 * message "Score 10" and URL "u" share the image with the text "Score 10 u"; otherwise only
	 * the text is shared.
	 */
	public static void attemptToShare(String message, String screenShotPath, String URL) {
		if (screenShotPath!=null && screenShotPath.length()!=0) {
			attemptToShareImage(message + " " + URL, screenShotPath);
		}
		else {
			attemptToShareURL(message, URL);
		}
	}
	
	public static void attemptToShareMessage(String message) {
		// The empty path means no stream extra is added and no type lookup is done.
		performBasicShare("text/plain", null, "", "", message);
	}
	
	public static void attemptToShareImage(String message, String screenShotPath) {
		// The type is fixed to image/png, so the content-resolver lookup in performBasicShare
		// never runs, whatever the file's real format.
		performBasicShare("image/png", null, screenShotPath, "", message);
	}
	
	public static void attemptToShareURL(String message, String URL) {
		performBasicShare("text/plain", null, "", "", message + " " + URL);
	}
	// appNameInclusions : Only apps with any of these names in their name are listed 
	// (null or zero length will list all apps that are registered for the mime type)
	public static void performBasicShare(String mimeType, String[] appNameInclusions, String screenShotPath, String subject, String message) {
		Activity activityState = UnityPlayer.currentActivity;
		try {
			Uri fileUri = null;
			if (screenShotPath!=null && screenShotPath.length()>0) {
				fileUri = Uri.fromFile(new File(screenShotPath));
				// The type is looked up only when the caller passed none; with no file and no
				// type, mimeType stays null.
				if (mimeType==null || mimeType.length()==0) {mimeType = activityState.getContentResolver().getType(fileUri);}	
			}
			CustomLog("==========================");
			CustomLog("filePath: "+(screenShotPath==null ? "<NULL>" : screenShotPath));
			CustomLog("fileUri: "+(fileUri==null ? "<NULL>" : fileUri.toString()+" "+new File(screenShotPath).exists()));
			CustomLog("MimeType: "+(mimeType==null ? "<NULL>" : mimeType));
			CustomLog("message: "+(message==null ? "<NULL>" : message));
			
			List<ResolveInfo> resInfo = GenerateResolveInfos(activityState, mimeType, appNameInclusions); // respect app name inclusion list
			
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			if (!resInfo.isEmpty()){
		        for (int i=0; i<resInfo.size(); i++) {
		        	ResolveInfo info = resInfo.get(i);
				    Intent tmp = CreateSendIntent(info.activityInfo.packageName, subject, message, mimeType, fileUri);
				    if (tmp!=null) {
				    	targetedShareIntents.add(tmp);
				    } 
				}
		        if (!targetedShareIntents.isEmpty()) {
			        // The first built intent becomes the chooser's base and the rest are added as
			        // extra entries, so three handlers give one base and two extras. With no
			        // handlers, nothing starts and the caller gets no signal.
			        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
			        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
	
			        activityState.startActivity(chooserIntent);				
		        }
			}
		}
		catch (Exception e) {
			CustomLog("Exception while sending file  " + e.getMessage(), false);
		}
	}
	
	/**
	 * Returns null for a null or empty package name. Null subject, message or Uri are left out,
	 * and the type falls back to text/plain.
	 */
	public static Intent CreateSendIntent(String apkName, String subject, String message, String mimeType, Uri fileUri) {
		Intent targetedShare = null;
		CustomLog("CreateSendIntent: "+apkName);
		if (apkName!=null && apkName.length()!=0) {
			targetedShare = new Intent(android.content.Intent.ACTION_SEND);
			if (subject!=null) {
				targetedShare.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			}
			if (message!=null) {
				targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, message);	
			}
			if (fileUri!=null) {
				targetedShare.putExtra(Intent.EXTRA_STREAM, fileUri);
			}
			if (mimeType != null) {
				targetedShare.setType(mimeType);
			}
			else {
				targetedShare.setType("text/plain");
			}
			
			targetedShare.setPackage(apkName);
		}
		return targetedShare;
	}
	
	// app inclusion : all apps with a name in this list will only be included in the app list
	private static List<ResolveInfo> GenerateResolveInfos(Activity activityState, String mimeType, String[] appInclusion) {
		final Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType(mimeType);
		List<ResolveInfo> resInfo = activityState.getPackageManager().queryIntentActivities(share, 0);
				
		PerformAppCull(resInfo, appInclusion);
		
		return resInfo;
	}
	
	/**
	 * Edits the list in place. An app stays when any inclusion matches its package name or
	 * activity class name as a substring, ignoring case, so "Chat" keeps "com.example.chatapp".
	 * After a removal, i is stepped back so the next element is not skipped.
	 */
	private static void PerformAppCull(List<ResolveInfo> resInfo, String[] nameInclusions) {
		if (nameInclusions==null || nameInclusions.length<=0) {return;}
		
		for (int i=0; i<resInfo.size(); i++) {
			ResolveInfo resInf = resInfo.get(i);
			
			if (nameInclusions!=null && nameInclusions.length>0) {
				boolean validApp = false;
				for (String nameApp: nameInclusions) {
					nameApp = nameApp.toLowerCase(Locale.US);
					if (resInf.activityInfo.packageName.toLowerCase(Locale.US).contains(nameApp) || resInf.activityInfo.name.toLowerCase(Locale.US).contains(nameApp)) {
						validApp = true;
						break;
					}
				}
				if (!validApp) {
					resInfo.remove(i);
					i--;
				}
			}
		}			
	}
	
	
	
		
	private static void CustomLog(String message) {
		CustomLog(message, true);
	}
	private static void CustomLog(String message, boolean optionalLog) {
		boolean allowLogging = true;
		// allowLogging is fixed at true, so every message is logged at verbose level under the tag
		// SHARE.
		if (optionalLog && !allowLogging) {return;}
		Log.v("SHARE", message);
	}
}
