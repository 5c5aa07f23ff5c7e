/*
 * Backs the account menu list by inflating each row once, attaching click and touch listeners to
 * it, and storing a ViewHolder as the view's tag. Every later bind rewrites the holder's account
 * type, account id and user id, so the listeners act on whatever element the row shows now. A
 * Twitter tap writes that account's tokens and ids into the "userinfo" preferences, a Facebook tap
 * sets only the facebookLogin flag, and either one returns RESULT_OK to the activity. Deleting
 * goes through a confirm dialog that removes the account from the database, from this adapter's
 * list and from the app-wide account list. User ids passed to setUpdatedUserid are batched for
 * half a second before deciding whether to redraw.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.activity.SoichaMenuActivity;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;

/**
 * Account list for SoichaMenuActivity. In SELECT_MODE a tap switches to that account; in DELETE_MODE a tap
 * offers to delete it. getView and the touch listener cast the context to SoichaMenuActivity, so
 * it must be one.
 */
public class SoichaMenuAdapter extends ArrayAdapter<SoichaMenuElement>{
	private Context context;
	private ArrayList<SoichaMenuElement> items;
	private LayoutInflater inflater;
	private Avatar avatar;
	/**
	 * User ids reported since the last scheduled check; the pending runnable swaps in a new set
	 * rather than clearing this one.
	 */
	private HashSet<Long> updatedUserid = new HashSet<Long>();
	/**
	 * Created on the constructing thread, so the delayed redraw check in setUpdatedUserid runs on
	 * that thread's looper.
	 */
	Handler mHandler = new Handler();

	public SoichaMenuAdapter(Context context, int textViewResourceId, ArrayList<SoichaMenuElement> dataList) {
		super(context, textViewResourceId, dataList);
		this.context = context;
		this.items = dataList;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.avatar = Avatar.getInstance();
    }
	
	public ArrayList<SoichaMenuElement> getItemElements(){
		return this.items;
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}
	
	@Override
	public SoichaMenuElement getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift for every row below a removed account.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = convertView;
		final ViewHolder holder;
		if (v == null) {
			// Listeners are attached only here, once per inflated view; recycled views keep them
			// and only get rebound below.
			v = inflater.inflate(R.layout.soicha_menu_element, null);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(context instanceof SoichaMenuActivity){
						if(((SoichaMenuActivity)context).mode == SoichaMenuActivity.SELECT_MODE){
							// The tag is read at click time, so the type and id are those of the
							// element bound most recently, not the one first inflated.
							if(((SoichaMenuAdapter.ViewHolder) v.getTag()).smenu_account_type == SoichaMenuElement.TYPE_TWITTER_ACCOUNT){
								AccountDao dao = new AccountDao(context);
								AccountEntity entity = dao.findById(((SoichaMenuAdapter.ViewHolder) v.getTag()).smenu_account_id);
			
								SharedPreferences settings = Soicha.self.getSharedPreferences("userinfo", 0);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("AccessTokenPublic", entity.access_token);
								editor.putString("AccessTokenSecret", entity.access_secret);
								editor.putLong("userid", entity.user_id);
								editor.putString("loginname", entity.screen_name);
								editor.putInt("accountid", entity.accountid);
								editor.putBoolean("facebookLogin", false);
								// commit writes synchronously, so the new values are stored before
								// finish hands control back to the caller.
								editor.commit();
			
								//アカウントの情報を更新
								Soicha.self.currentTimeline = null;
								Intent intent = new Intent();
								((Activity) context).setResult(Activity.RESULT_OK, intent);
								((Activity) context).finish();
							}else if(((SoichaMenuAdapter.ViewHolder) v.getTag()).smenu_account_type == SoichaMenuElement.TYPE_FACEBOOK_ACCOUNT){
								//Facebookがクリックされたとき
								Soicha.self.currentTimeline = null;
								// Only the flag changes; the stored Twitter tokens and ids stay as
								// they were.
								SharedPreferences settings = Soicha.self.getSharedPreferences("userinfo", 0);
								SharedPreferences.Editor editor = settings.edit();
								editor.putBoolean("facebookLogin", true);
								editor.commit();
								Intent intent = new Intent();
								intent.putExtra("facebookTimelineFlgKey", true);
								((Activity) context).setResult(Activity.RESULT_OK, intent);
								((Activity) context).finish();
							}
						} else if(((SoichaMenuActivity)context).mode == SoichaMenuActivity.DELETE_MODE){
							// Facebook rows offer no deletion, matching the hidden delete icon for
							// that type in getView.
							if(((SoichaMenuAdapter.ViewHolder) v.getTag()).smenu_account_type != SoichaMenuElement.TYPE_FACEBOOK_ACCOUNT){
								
								// Captured as a final local so the dialog callback deletes the
								// account clicked on, even if this view is rebound before the user
								// confirms.
								final int deleteAccountId = ((SoichaMenuAdapter.ViewHolder) v.getTag()).smenu_account_id;
								
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setTitle(R.string.smenu_account_remove_comfirm_title);
								builder.setMessage(R.string.smenu_account_remove_comfirm_message);
								
								builder.setPositiveButton(R.string.smenu_account_remove_comfirm_message_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										AccountDao dao = new AccountDao(context);
										// The database row goes first, then the on-screen entry,
										// then the current-account check against preferences.
										dao.delete(deleteAccountId, context);
										removeDisp(deleteAccountId);
										
										SharedPreferences settings = Soicha.self.getSharedPreferences("userinfo", 0);
										// Falls back to 0 when no account id has been stored.
										int prefAccountId = settings.getInt("accountid", 0);
										
										// When the deleted account is the logged-in one, its data
										// is cleared and the activity's back button is disabled.
										if (prefAccountId == deleteAccountId) {
											Account.clearData();
											((SoichaMenuActivity)context).backButtonEnabled = false;
										}
										
										//メインのアカウントに残っていたなら更新
										if(Soicha.self.accounts != null){
											// Stops at the first matching account, so only one
											// entry per id is removed.
											for (Account account : Soicha.self.accounts) {
												if(account.account_id == deleteAccountId){
													Soicha.self.accounts.remove(account);
													break;
												}
											}
										}
									}
								});
								
								builder.setNegativeButton(R.string.smenu_account_remove_comfirm_message_cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								});
								
								final AlertDialog dialog = builder.create();
								dialog.show();
							}
						}
					}
				}
			});
			v.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// On ACTION_DOWN in delete mode the icon shows its pressed image; any other
					// action (move, up, cancel) restores the normal image.
					if(((SoichaMenuAdapter.ViewHolder) v.getTag()).smenu_account_type != SoichaMenuElement.TYPE_FACEBOOK_ACCOUNT){
						
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							if(((SoichaMenuActivity)context).mode == SoichaMenuActivity.DELETE_MODE){
								((ViewHolder) v.getTag()).element_delete_img.setImageResource(R.drawable.deletebtn_tap);
							}
						}else{
							if(((SoichaMenuActivity)context).mode == SoichaMenuActivity.DELETE_MODE){
								((ViewHolder) v.getTag()).element_delete_img.setImageResource(R.drawable.deletebtn);
							}
						}
					}
					// Returning false leaves the event unconsumed, so the click listener above
					// still fires.
					return false;
				}
			});
			holder = new ViewHolder();
			holder.smenu_TxtAccount = (TextView)v.findViewById(R.id.smenu_TxtAccount); // ユーザ表示名
			holder.avater = (ImageView)v.findViewById(R.id.smenu_ImgAccount);
			holder.element_delete_img = (ImageView)v.findViewById(R.id.smenu_delete_img); // 削除ボタン
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}

		// Holder fields are overwritten on every bind; the listeners depend on these values.
		SoichaMenuElement el = items.get(position);
		holder.smenu_account_type = el.type;
		holder.smenu_account_id = el.smenu_account_id;
		holder.smenu_user_id = el.smenu_user_id; 
		holder.smenu_TxtAccount.setText(el.smenu_TxtAccount);
		Bitmap tmpBitmap;
		if(el.type == SoichaMenuElement.TYPE_TWITTER_ACCOUNT){
			tmpBitmap = this.avatar.getBitmapUser(el.smenu_user_id,this);
			holder.avater.setImageBitmap(tmpBitmap);
		}
		else if(el.type == SoichaMenuElement.TYPE_FACEBOOK_ACCOUNT){
			tmpBitmap = this.avatar.getFacebookBitmapAdapter(el.smenu_user_id,this);
			holder.avater.setImageBitmap(tmpBitmap);
		}
		// If mode is neither SELECT_MODE nor DELETE_MODE, the icon keeps its previous visibility.
		if(el.type == SoichaMenuElement.TYPE_FACEBOOK_ACCOUNT || ((SoichaMenuActivity)context).mode == SoichaMenuActivity.SELECT_MODE){
			holder.element_delete_img.setVisibility(View.GONE);
		}else if(((SoichaMenuActivity)context).mode == SoichaMenuActivity.DELETE_MODE){
			holder.element_delete_img.setVisibility(View.VISIBLE);
		}
		
		return v;
	}
	
	/**
	 * Scans the whole list, so if several elements share the id only the last one is removed; the
	 * list is redrawn even when nothing matched.
	 */
	private void removeDisp(int deleteAccountId){
		SoichaMenuElement deleteElement = null;
		for (SoichaMenuElement element : items) {
			if(element.smenu_account_id == deleteAccountId){
				deleteElement = element;
			}
		}
		if (deleteElement != null)
			items.remove(deleteElement);
		notifyDataSetChanged();
	}
	
	static class ViewHolder {
		TextView smenu_TxtAccount;
		ImageView avater;
		ImageView element_delete_img;
		int smenu_account_type;
		int smenu_account_id;
		long smenu_user_id;
	}
	
	/**
	 * Only the first id added to an empty set schedules a check 500 ms later; ids arriving in that
	 * window just join the set. Example: ids 5 and 7 added at 0 ms and 100 ms give one run at 500
	 * ms checking {5, 7}.
	 */
	public void setUpdatedUserid(long userid){
		int n = updatedUserid.size();
		updatedUserid.add(userid);
		if(n == 0){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					HashSet<Long> uuid = updatedUserid;
					// Swapping in a new set before the check means an id added afterwards finds
					// the set empty and starts its own 500 ms window.
					updatedUserid = new HashSet<Long>();
					if(needRedrawTimeline(uuid))
						notifyDataSetChanged();
				}
			}, 500);
		}
	}
	
	/**
	 * A check already scheduled still runs, but it then sees an empty set and does not redraw.
	 */
	public void clearUpdatedUserid(){
		updatedUserid.clear();
	}
	
	/**
	 * Checks positions tweetVisibleTop through tweetVisibleTop+tweetVisibleCount-1 and returns
	 * true if any element there belongs to a user in uuid. Example: top 3, count 4 and 5 items
	 * check positions 3 and 4, and skip 5 and 6.
	 */
	public boolean needRedrawTimeline(HashSet<Long> uuid){
		boolean needRedraw = false;
		int first = Soicha.self.tweetVisibleTop;
		int counts = Soicha.self.tweetVisibleCount;
		for(int i=0; i<counts; i++){
			int i1 = first+i;
			SoichaMenuElement el;
			try{
				el = this.getItem(i1);
			}catch(IndexOutOfBoundsException e){
				continue;
			}
			if(uuid.contains(new Long(el.smenu_user_id))){
				needRedraw = true;
			}
		}
		return needRedraw;
	}
	
}
