/*
 * Adapter for a list of users that can end in a footer row used to load more. The footer is found
 * once in the constructor, when the last element has footerFlg set, and gets its own layout and
 * view type so recycled footer views never mix with user rows. Tapping the footer on a
 * FollowFollowerActivity sets moreExecFlg, redraws so the footer shows a progress bar, and asks
 * the activity to load more. Tapping a user row opens ProfileDetailActivity for that user. Profile
 * images come from the Avatar singleton, and setUpdatedUserid batches changed user ids for 500 ms
 * before redrawing, only when one of them is on screen.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.activity.FollowFollowerActivity;
import jp.co.welrofen.android.soicha.activity.ProfileDetailActivity;
import jp.co.welrofen.android.util.ChangeBackgroundListener;

public class UserAdapter extends ArrayAdapter<UserElement> {
    private ArrayList<UserElement> items;
    private LayoutInflater inflater;
    private Context context;
    private Avatar avatar;
    
    /**
     * User ids collected since the first id of the current batch; replaced by a new set when the
     * batch is checked.
     */
    private HashSet <Long> updatedUserid = new HashSet <Long>(); 

    /**
     * While true the footer shows progress, is not clickable, and ignores further taps.
     */
    private boolean moreExecFlg;

    private static final int TYPE_USER = 0;
    private static final int TYPE_FOOTER = 1;
    /**
     * Two view types, so ListView recycles footer views and user views separately.
     */
    private static final int TYPE_MAX_COUNT = TYPE_FOOTER + 1;
    
    /**
     * Index of the footer row, set only in the constructor; 0 means no footer.
     */
    private int footerPosition = 0;
    
	public UserAdapter(Context context, int textViewResourceId,ArrayList<UserElement> dataList) {
        super(context, textViewResourceId, dataList);
        this.context = context;
        items = dataList;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        avatar = Avatar.getInstance();
        if (dataList != null && dataList.size() > 0) {
            UserElement user = dataList.get(dataList.size()-1);
            if (user.footerFlg) {
                // With 21 elements and the last one flagged, footerPosition is 20; later changes
                // to the list do not move it.
                footerPosition = dataList.size()-1;
            }
        }
	}
	
	public ArrayList<UserElement> getItemElements() {
		return items;
	}
	
    @Override
    public int getItemViewType(int position) {
        // A footer at index 0, meaning a list that holds only the footer, is treated as a user
        // row.
        return footerPosition == position && footerPosition != 0 ? TYPE_FOOTER : TYPE_USER;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }
	
    @Override
	public int getCount() {
		return items.size();
	}

	@Override
	public UserElement getItem(int position) {
        return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        int type = getItemViewType(position);
		ViewHolder holder;
        if (v == null) {
            holder = new ViewHolder();
            if (type == TYPE_FOOTER) {
                v = inflater.inflate(R.layout.list_element_footer, null);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof FollowFollowerActivity && !moreExecFlg) {
                            // Set before the redraw so the rebound footer already shows the
                            // progress bar and stays unclickable, and a second tap is ignored.
                            moreExecFlg = true;
                            notifyDataSetChanged();
                            ((FollowFollowerActivity)context).loadProcess(true);
                        }
                    }
                });
                holder.fllst_element_Txtfooter = (TextView) v.findViewById(R.id.tmlin_footer_txt);
                holder.fllst_ProgressFooter = (ProgressBar) v.findViewById(R.id.tmlin_footer_waitbar);
            } else {
                v = inflater.inflate(R.layout.user_element, null);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the user id from the tag at click time, so a recycled row opens
                        // the user it currently shows.
                        long userId=((ViewHolder) v.getTag()).userId;
                        Intent in = new Intent(context, ProfileDetailActivity.class);
                        in.putExtra("userId", userId);
                        context.startActivity(in);
                    }
                });
                
                ChangeBackgroundListener.setTouchListenerCustom(v,R.drawable.fllst_background_textview,R.drawable.background_elementtap);

                TextView fllst_element_TxtUserId = (TextView)v.findViewById(R.id.fllst_element_TxtUserId);
                TextView fllst_element_TxtUserName = (TextView)v.findViewById(R.id.fllst_element_TxtUserName);
                TextView fllst_element_TxtUserInfo = (TextView)v.findViewById(R.id.fllst_element_TxtUserInfo);
                ImageView fllst_element_ImgPrfImage = (ImageView)v.findViewById(R.id.fllst_element_ImgPrfImage);
                ImageView fllst_element_ImgaAdditionKey = (ImageView)v.findViewById(R.id.fllst_element_ImgaAdditionKey);
    
                holder.fllst_element_TxtUserId = fllst_element_TxtUserId;
                holder.fllst_element_TxtUserName = fllst_element_TxtUserName;
                holder.fllst_element_TxtUserInfo = fllst_element_TxtUserInfo;
                holder.fllst_element_ImgPrfImage = fllst_element_ImgPrfImage;
                holder.fllst_element_ImgaAdditionKey = fllst_element_ImgaAdditionKey;
            }
            
		    v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
        if (type == TYPE_FOOTER) {
            // Footer state is applied again on every bind, so a recycled footer view follows
            // moreExecFlg.
            if (moreExecFlg) {
                v.setClickable(false);
                ((ViewHolder) v.getTag()).fllst_element_Txtfooter.setVisibility(View.GONE);
                ((ViewHolder) v.getTag()).fllst_ProgressFooter.setVisibility(View.VISIBLE);
            } else {
                v.setClickable(true);
                ((ViewHolder) v.getTag()).fllst_element_Txtfooter.setVisibility(View.VISIBLE);
                ((ViewHolder) v.getTag()).fllst_ProgressFooter.setVisibility(View.GONE);
            }
        } else {
    		UserElement el = items.get(position);
    		holder.userId = el.userId;
    		holder.fllst_element_TxtUserId.setText(el.fllst_element_TxtUserId);
    		holder.fllst_element_TxtUserName.setText(el.fllst_element_TxtUserName);
    		holder.fllst_element_TxtUserInfo.setText(el.fllst_element_TxtUserInfo);
    		// Passes this adapter along with the user id to Avatar, and the returned bitmap is set
    		// as is.
    		Bitmap tmpBitmap = avatar.getBitmapUser(el.userId,this);
            holder.fllst_element_ImgPrfImage.setImageBitmap(tmpBitmap);
    		if (el.protectedFlg) {
    		    // The key icon is shown for protected users; INVISIBLE keeps its space for the
    		    // others.
    		    holder.fllst_element_ImgaAdditionKey.setVisibility(View.VISIBLE);
    		} else {
                holder.fllst_element_ImgaAdditionKey.setVisibility(View.INVISIBLE);
    		}
        }
		
		return v;
	}
	
	static class ViewHolder {
		long userId;
        TextView fllst_element_Txtfooter;                       // 最後に表示するフッターテキスト
        ProgressBar fllst_ProgressFooter;                       // 最後に表示するプログレスバー
	    TextView fllst_element_TxtUserId;                       // user id
	    TextView fllst_element_TxtUserName;                     // user name
	    TextView fllst_element_TxtUserInfo;                     // user info
	    ImageView fllst_element_ImgPrfImage;                    // user image
	    ImageView fllst_element_ImgaAdditionKey;                // 保護アカウントの鍵アイコン
	}
    
    
    public void setUpdatedUserid(long userid) {
        int sizeBefore = updatedUserid.size();
        // Only the id that turns an empty set non-empty schedules a check, and ids added within
        // the next 500 ms join that batch; ids 5 and 7 arriving 100 ms apart lead to one check.
        updatedUserid.add(userid);
        if (sizeBefore == 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Swaps in a new set before checking, so ids added during or after the check
                    // start a new batch with their own delayed run.
                    final HashSet <Long> uuid = updatedUserid;
                    updatedUserid = new HashSet <Long> ();
                    if(needRedrawTimeline(uuid)){
                        notifyDataSetChanged();
                    }
                } 
            }, 500);
        }
    }
    
    public void clearUpdatedUserid(){
        // Dropping the pending ids means a run that is already posted finds an empty set and skips
        // the redraw.
        updatedUserid.clear();
    }
    
    public boolean needRedrawTimeline(HashSet <Long> uuid) {
        boolean needRedraw = false;
        // Checks only the rows in the visible window held in Soicha.self; with top 10 and count 5
        // that is indexes 10 to 14.
        int first = Soicha.self.tweetVisibleTop; 
        int counts = Soicha.self.tweetVisibleCount;
        for (int i=0;i<counts;i++) {
            int index = first+i;
            UserElement el;
            try{
                el = this.getItem(index);
            }catch(IndexOutOfBoundsException ex){
                // Indexes past the end of the list are skipped, so a window larger than the list
                // does not fail the check.
                continue;
            }
            if (uuid.contains(new Long(el.userId))) {
                // Keeps scanning after a match; the result is true if the user of any visible row
                // is in the batch.
                needRedraw = true;
            }
        }
        return needRedraw;
    }
    /**
     * Created along with the adapter, so the delayed checks run on the thread that constructed it.
     */
    Handler mHandler = new Handler();
}
