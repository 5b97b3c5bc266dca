/*
 * Adds, edits and removes XMPP accounts in an AccountProvider that this object creates for itself.
 * Facebook registration runs a FacebookLoginTask, which signs in through the Facebook SDK and
 * copies the access token and its expiry onto a default account. It then fetches the user's
 * profile and avatar, adds the account and sends START_GETTING_ROSTER to the handler. Gmail
 * registration and editing open an AccountDetailsDialog and add or modify the account only when
 * verifyAccount accepts it. Toasts are posted to the activity's UI thread, so showToast can be
 * called from any thread.
 */
package com.dalromex.calldirek2.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.dalromex.calldirek2.http.FastPostHttp;
import com.dalromex.calldirek2.service.social.AccountProvider;
import com.dalromex.calldirek2.service.social.IAccountProvider;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for registering accounts.<br/>
 * 
 * It does connect to certain service, gather auth token and get personal details<br/>
 * i.e. AVATAR, login<br/>...
 */
public class AccountsRegister {

	private static final int MENU_ADD_CONTACT = 0;
	private static final int MENU_EDIT = 1;
	private static final int MENU_REMOVE = 2;
	
	protected static final String TAG = AccountsRegister.class.getSimpleName();
	/**
	 * Passed unchanged to Facebook.authorize in registerFacebookAccount.
	 */
	private static String[] PERMISSIONS =
	        new String[] {"offline_access", "xmpp_login", "user_status", "user_online_presence", "friends_online_presence", "read_stream", "publish_stream", "publish_actions" };
	
	private Handler mHandler;
	private IAccountProvider mProvider;
	private Context mContext;
	private Activity mActivity;
	
	/**
	 * The activity hosts the dialogs and the Facebook login, the handler receives
	 * START_GETTING_ROSTER, and the context is used for toasts.
	 */
	public AccountsRegister(Context context, Activity activity, Handler handler) {
		mContext = context;
		mHandler = handler;
		mProvider = new AccountProvider();
		mActivity = activity;
	}
	
	public void registerFacebookAccount() {
	 
		// The account is filled in and added only once login and the profile request succeed; on
		// an error or cancel it is dropped.
		XmppAccount account = XmppAccount.createDefaultAccount(XmppAccount.XmppAccountType.FACEBOOK); 
		FacebookLoginTask loginTask = new FacebookLoginTask(account, mProvider, mHandler);
        loginTask.authorize(mActivity, PERMISSIONS);
	}
	
	public void registerGmailAccount() {
		
        final XmppAccount account = XmppAccount.createDefaultAccount(XmppAccount.XmppAccountType.GOOGLE);
        // onAccountChanged is empty on this path. A save that fails verifyAccount is dropped
        // without any message.
        AccountDetailsDialog accountDialog = new AccountDetailsDialog(mActivity, account, new IAccountSaveListener() {                    
            public void onAccountSaved(XmppAccount acc) {
                if (acc != null) {
                	// START_GETTING_ROSTER goes to the handler before verification, so it is sent even
                	// when the account is then rejected.
                	Message msg = Message.obtain(mHandler, SocialHubActivity.START_GETTING_ROSTER);
                	msg.sendToTarget();
                    if (verifyAccount(acc)) { 
                        mProvider.addAccount(acc);
                    }
                }
            }                    
            public void onAccountChanged(XmppAccount acc) {
            	
            }                    
            public void onSaveFailed(XmppAccount acc, Exception e) {
                showToast("Adding account failed! " + e.getMessage());
            }
        });

        accountDialog.show();
	}
	
	/**
	 * Logs out through the Facebook runner, which finishes in the background, and removes the
	 * account at once without waiting for the logout result.
	 */
	private void handleRemoveAccount(XmppAccount account) {
		
		FacebookLoginTask task = new FacebookLoginTask(account, mProvider, mHandler);
		task.logout(mActivity);
		
		// Remove account
		mProvider.removeAccount(account);
	}
	
	public void handleEditAccount(XmppAccount account) {
		
        // A save adds the account and a change modifies it. Both are skipped without notice when
        // verifyAccount rejects the account.
        AccountDetailsDialog accountDialog = new AccountDetailsDialog(mActivity, account, true, new IAccountSaveListener() {                    
            public void onAccountSaved(XmppAccount acc) {
                if (acc != null) {
                    if (verifyAccount(acc)) { 
                        mProvider.addAccount(acc);
                    }
                }
            }                    
            public void onAccountChanged(XmppAccount acc) {
                if (acc != null && verifyAccount(acc)) { 
                    mProvider.modifyAccount(acc);           
                }
            }                    
            public void onSaveFailed(XmppAccount acc, Exception e) {
                showToast("Adding account failed! " + e.getMessage());
            }
        });
        accountDialog.show();
	}

	/**
	 * Collects the account types whose isEnabled() is true, in XmppAccountType declaration order.
	 */
	private List<XmppAccount.XmppAccountType> getAccountsEnabled() {
	    List<XmppAccount.XmppAccountType> accounts = new ArrayList<XmppAccount.XmppAccountType>();
	    for (XmppAccount.XmppAccountType a : XmppAccount.XmppAccountType.values()) {
	    	if (a.isEnabled()) {
	    		accounts.add(a);
	    	}
	    }
	    return accounts;
	}
	
	/**
	 * Requires a non-null JID, password and host, and a positive port. For example, an account
	 * with port 0 or no password is rejected even when every other field is set.
	 */
	private static boolean verifyAccount(XmppAccount account) {
		return (account.getJid() != null && 
				account.getPassword() != null && account.getHost() != null && 
				account.getPort() > 0);
	}
	
	private void showToast(final String text) {
	    // runOnUiThread runs the toast immediately when already on the UI thread and otherwise
	    // posts it there.
	    mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
            }
        });
	}
	
	/**
	 * Communicates with Facebook Graph API and get authentication token
	 */
	private static class FacebookLoginTask {
		
	    /**
	     * Each task builds its own Facebook object and runner, so a logout task does not share the
	     * session of an earlier login task.
	     */
	    private Facebook mFacebook;
	    private final AsyncFacebookRunner mAsyncRunner;
	    
	    private IAccountProvider mProvider;
	    private XmppAccount mAccount;
	    private Handler mHandler;
	    
	    public FacebookLoginTask(XmppAccount account, IAccountProvider provider, Handler handler) {
	    	mAccount = account;
	    	mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			mProvider = provider;
			mHandler = handler;
	    }
	    
	    public void logout(final Activity activity) {
	    	doLogout(activity);
	    }
	    
	    /**
	     * Only logs the outcome; neither success nor failure reaches the provider or the handler.
	     */
	    private void doLogout(Activity activity) {
	    	mAsyncRunner.logout(activity, new AsyncFacebookRunner.RequestListener() {
				
				public void onMalformedURLException(MalformedURLException e, Object state) {
					Log.w(e.getMessage());
				}
				
				public void onIOException(IOException e, Object state) {
					Log.w(e.getMessage());
				}
				
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
					Log.w(e.getMessage());
				}
				
				public void onFacebookError(FacebookError e, Object state) {
					Log.w(e.getMessage());
				}
				
				public void onComplete(String response, Object state) {
					Log.d("Facebook: logout completed!");
				}
			});
	    }
	    
	    
	    public void authorize(final Activity activity, String[] perm) {
	    	// An activity code of -1 makes the SDK skip single sign-on and use its login dialog.
	    	// Errors are only logged and a cancel is ignored, so in those cases nothing is added
	    	// and no message is sent.
	    	mFacebook.authorize(activity, perm, -1, new Facebook.DialogListener() {
	    		
	    		public void onFacebookError(FacebookError e) {
	    			Log.w(e.getMessage());
	    		}
	    		
	    		public void onError(DialogError e) {
	    			Log.w(e.getMessage());
	    		}
	    		
	    		public void onComplete(Bundle values) {
	    		    String token = mFacebook.getAccessToken();
	    		    long expiration = mFacebook.getAccessExpires();
	    		    
	    		    // The token and expiry are set before requestMe, so the account added later
	    		    // carries them.
	    		    mAccount.setToken(token);
	    		    mAccount.setExpirationTime(expiration);
	    		    
	    		    requestMe();
	    		    
	    		    Log.d("Facebook: login completed!");
	    		}

	            private void requestMe() {
	                Bundle params = new Bundle();
	                params.putString("fields", "id, name, picture,username");
	                
	                mAsyncRunner.request("me", params, new AsyncFacebookRunner.RequestListener() {
	                    
	                    public void onComplete(String response, Object state) {
	                    	try {
	                    		JSONObject jsonObject = Util.parseJson(response);
	                            // getString throws JSONException when any of id, name, picture or
	                            // username is missing, and in that case the account is not added.
	                            String uid = jsonObject.getString("id");
	                            jsonObject.getString("name");
	                            String picURL = jsonObject.getString("picture");
	                            String username = jsonObject.getString("username");
	                            
	                            // getBitmap returns null on any failure, and the account is then
	                            // added without an avatar. The download runs on the runner's
	                            // callback thread, not the UI thread.
	                            byte[] bmp = getBitmap(picURL);
	                            
	                            mAccount.setLogin(uid);
	                            // The Graph username becomes the display name, which the accounts
	                            // list shows in place of the login.
	                            mAccount.setName(username);
	                            
	                            if (bmp != null) {
	                            	mAccount.setAvatar(bmp);
	                            }
	                            
	                            mProvider.addAccount(mAccount);
	                            // Same START_GETTING_ROSTER as the Gmail path, sent only after the
	                            // account has been added.
	                            Message msg = Message.obtain(mHandler, SocialHubActivity.START_GETTING_ROSTER);
	                        	msg.sendToTarget();
	                        	
	                        	// Cookies are cleared only after the account is stored; an
	                        	// exception above skips this step.
	                        	Util.clearCookies(activity);
	                        } catch (JSONException e) {
	                            Log.e("JSON: onComplete failed!", e);
	                        } catch (FacebookError fe) {
	                        	Log.e("FACEBOOK: onComplete failed!", fe);
	                        }
	                    }
	                                           
	                    public void onIOException(IOException e, Object state) {
	                    	Log.w(e.getMessage());
	                    }
	                    
	                    public void onFileNotFoundException(FileNotFoundException e, Object state) {
	                    	Log.w(e.getMessage());
	                    }
	                    
	                    public void onMalformedURLException(MalformedURLException e, Object state) {
	                    	Log.w(e.getMessage());
	                    }
	                    
	                    public void onFacebookError(FacebookError e, Object state) {
	                    	Log.w(e.getMessage());
	                    }
	                });
	            }
	            
				public void onCancel() {
					
				}
	    	});
	    }
	
	    /**
	     * Returns the bytes read from the URL, or null when the URL is malformed or opening or
	     * reading fails, because every exception is caught.
	     */
	    byte[] getBitmap(String url) {
	    	URL aURL = null;
	    	BufferedInputStream bis = null;
	    	byte[] buff = null;
	    	try {
				aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				conn.connect();
				bis = new BufferedInputStream(conn.getInputStream());
				buff = FastPostHttp.readAll(bis);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// The stream is closed whether or not reading succeeded, and a failing close is
				// ignored.
				if (bis != null) {
					try {
						bis.close();
					}
					catch(IOException e) {
						
					}
				}
			}
	    	return buff;
	    }
	}
}
