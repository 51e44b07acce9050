/*
 * Shows a swipeable onboarding tutorial and, on a first launch, holds the user on it until a
 * background database restore broadcasts that it has finished. onCreate builds every page view up
 * front into mPageViewList, derives the indicator dots and the pager adapter from that list, then
 * uses the stored opened flag and the book count to decide whether a restore must be awaited. The
 * exits (the skip/done text, back, a position past the last page and the restore broadcast) all go
 * through finishActivity. It either closes the screen or shows a blocking wait dialog, and the
 * receiver later closes the screen if that dialog is up.
 */
package com.galdador.android.acernote.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.android.acernote.NoteUtil;
import com.galdador.android.acernote.R;
import com.galdador.android.acernote.database.NoteDataSQLite;

import java.util.ArrayList;

/**
 * Onboarding pager with one welcome page, three video pages and one indicator dot per page. On
 * first launch with books the screen can only be left once a database restore has reported
 * completion by broadcast.
 */
public class TutorialActivity extends Activity {
    
    /**
     * Layout around the pager; touches on it are forwarded to the pager, and it is redrawn on
     * every scroll step.
     */
    private RelativeLayout mViewPagerContainer;
    private ViewPager mViewPager;
    private ViewGroup mViewGroup;
    private TextView mTextView;
    
    private LayoutInflater mLayoutInflater;
    
    /**
     * Prebuilt page views indexed by pager position. Its size fixes the page count, the number of
     * dots and the offscreen limit, so setPageView must fill it before any of those are set up.
     */
    private ArrayList<View> mPageViewList = new ArrayList<View>(); 
    /**
     * One dot per page, with the index matching the page position; the selected page shows
     * tutorial_point_p and all others show tutorial_point_n.
     */
    private ImageView[] mDockImageViews;
    
    /**
     * Non-null only while the screen waits for the restore; a showing dialog tells the receiver
     * that the user already asked to leave.
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * True when the tutorial had not been marked opened at start; it blocks the back key and keeps
     * the skip text hidden until the last page.
     */
    private boolean isFirstLaunch = false;
    
    /**
     * Set by the restore broadcast, or set at once when the tutorial was already opened or there
     * is no book to restore.
     * finishActivity closes the screen only while this is true.
     */
    private boolean isRestoreFinish = false;
    
    /**
     * Receives INTENT_ACTION_FINISH_RESTORE. It always records completion, but it closes the
     * screen only if the wait dialog is showing, meaning the user already tried to leave;
     * otherwise the user leaves later through the normal exits.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
    
            isRestoreFinish = true;
          
            if(mProgressDialog != null && mProgressDialog.isShowing()){
                finishActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tutorial_page);
        
        mLayoutInflater = getLayoutInflater();
        
        mViewPagerContainer = (RelativeLayout)findViewById(R.id.tutorial_viewpager_container);
        mViewPager = (ViewPager)findViewById(R.id.tutorial_viewpager);
        mViewGroup = (ViewGroup)findViewById(R.id.tutorial_viewgroup);
        mTextView = (TextView)findViewById(R.id.tutorial_textview);
        mTextView.setText(R.string.tutorial_skip);
        
        // Pages must exist before the dot array and the adapter are set up, because both read the
        // list size.
        setPageView();

        // With the four pages built above this makes four dots, and page 0 starts marked as
        // current.
        mDockImageViews = new ImageView[mPageViewList.size()];
        for(int i = 0; i < mPageViewList.size(); i++){
            ImageView img = new ImageView(this);
            img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            img.setPadding(10, 0, 10, 0);      
            mDockImageViews[i] = img;              
            if(i == 0){
                mDockImageViews[i].setImageResource(R.drawable.tutorial_point_p);
            }else{
                mDockImageViews[i].setImageResource(R.drawable.tutorial_point_n);
            }
            mViewGroup.addView(mDockImageViews[i]);
        }

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        // The limit equals the page count, so the pager keeps every page attached while swiping,
        // which suits an adapter that hands out the same prebuilt view objects each time.
        mViewPager.setOffscreenPageLimit(mPageViewList.size());
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.tutorial_page_viewpager_margin));

        // Touches anywhere in the container, including outside the pager's own bounds, are handed
        // to the pager so that a swipe there still turns pages.
        mViewPagerContainer.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                return mViewPager.dispatchTouchEvent(event);
            }
        });

        mTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                
                // Marks the tutorial as seen before trying to leave, so a later launch starts in
                // non-first-launch mode even if the wait dialog holds this one open.
                NoteUtil.setToturialOpenedStatus(TutorialActivity.this);

                finishActivity();
            }
        });

        // An already-seen tutorial needs no restore, so exit is allowed at once and the skip text
        // is shown. On a first launch the text stays hidden, and a restore runs only when NoteUtil
        // reports at least one book; with zero books there is nothing to wait for.
        if(NoteUtil.isToturialOpened(this)){
            isFirstLaunch = false;
            isRestoreFinish = true;
            mTextView.setVisibility(View.VISIBLE);
        }else{
            isFirstLaunch = true;
            isRestoreFinish = false;
            mTextView.setVisibility(View.INVISIBLE);
            
            long bookCount = NoteUtil.getBookCount();
            
            if(bookCount > 0){
                NoteDataSQLite.restoreDatabase(this);
            }else{
                isRestoreFinish = true;
            }
        }
        
        // The receiver is registered in both branches and unregistered in onDestroy, so the pair
        // stays balanced whichever branch ran above.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("INTENT_ACTION_FINISH_RESTORE");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }
    
    @Override
    protected void onDestroy(){
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
    
    /**
     * Back does nothing on a first launch, so the user can only leave through the done text on the
     * last page.
     */
    public void onBackPressed() {
        if(!isFirstLaunch){
           finishActivity();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Touches that no view consumed reach the activity and are forwarded to the pager as well.
        return mViewPager.dispatchTouchEvent(event);
    }
    
    /**
     * Single exit point. When the restore is done, it dismisses any wait dialog and finishes with
     * no transition animation. Otherwise it shows a non-cancelable wait dialog once, and a repeat
     * call while the dialog is up does nothing; the screen then closes only when the broadcast
     * receiver calls back in.
     */
    private void finishActivity(){
        if(isRestoreFinish){
            if(mProgressDialog != null && mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            
            finish();
            overridePendingTransition(0, 0);
        }else{
            if(mProgressDialog == null){
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMessage(getResources().getText(R.string.wait_restore_data_dialog_mes));
                mProgressDialog.show();
            }
        }
    }
    
    private void setPageView(){
        getPackageName();

        mPageViewList.add( getImageViewPage() );
        
        // The array needs at least three ids, read by index 0 to 2, one per video page; fewer
        // entries throw ArrayIndexOutOfBoundsException here.
        String[] videoArray = getResources().getStringArray(R.array.tutorial_youtube_video_ids);
        
        mPageViewList.add( getVideoViewPage(videoArray[0], R.drawable.video1_880_navigation, 
                R.string.tutorial_explore_title, R.string.tutorial_explore_info));
        
        mPageViewList.add( getVideoViewPage(videoArray[1], R.drawable.video2_880_bookmark, 
                R.string.tutorial_collect_title, 
                R.string.tutorial_collect_info) );
        
        mPageViewList.add( getVideoViewPage(videoArray[2], R.drawable.video3_880_create_section, 
                R.string.tutorial_collaborate_title, 
                R.string.tutorial_collaborate_info) );
    }
    
    private View getImageViewPage(){
        View view = mLayoutInflater.inflate(R.layout.tutorial_image, null);
        
        TextView desView = (TextView)view.findViewById(R.id.tutorial_image_layout_description);
        TextView titleView = (TextView)view.findViewById(R.id.tutorial_image_layout_title);
        TextView infoView = (TextView)view.findViewById(R.id.tutorial_image_layout_info);
        
        desView.setText(R.string.tutorial_welcome_description);
        
        // The title reads as the welcome title, a space and then the app name.
        String welcome = getString(R.string.tutorial_welcome_title) + " " + getString(R.string.app_name);
        
        titleView.setText(welcome);
        
        infoView.setText(R.string.tutorial_welcome_info);
        
        return view;
    }
    
    private View getVideoViewPage(String videoPath, int thumbnailId, int titleResId, int infoResId){
        View view = mLayoutInflater.inflate(R.layout.tutorial_video, null);
        
        ImageView imageView = (ImageView)view.findViewById(R.id.tutorial_video_layout_thumbnail);
        ImageButton imageButton = (ImageButton)view.findViewById(R.id.tutorial_video_layout_videobtn);
        TextView titleView = (TextView)view.findViewById(R.id.tutorial_video_layout_title);
        TextView infoView = (TextView)view.findViewById(R.id.tutorial_video_layout_info);
        
        imageView.setImageResource(thumbnailId);
        
        // The video path rides on the button tag, so one shared listener serves all three video
        // buttons.
        imageButton.setTag(videoPath);
        imageButton.setOnClickListener(mVideoOnClickListener);
        
        titleView.setText(titleResId);
        
        infoView.setText(infoResId);
        
        return view;
    }
    
    private View.OnClickListener mVideoOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v){
            String videoId = (String) v.getTag();
            
            Intent intent = new Intent(TutorialActivity.this, TutorialVideoActivity.class);
            
            // The extra key matches TutorialVideoActivity.INTENT_VIDEO_PATH, which that screen
            // reads to load the video.
            intent.putExtra("INTENT_VIDEO_PATH", videoId);
            
            startActivity(intent);
        }
    };


    /**
     * Serves the prebuilt views from mPageViewList directly; instantiateItem returns the view
     * itself as the page key, which is why isViewFromObject compares by identity.
     */
    private PagerAdapter mPagerAdapter = new PagerAdapter(){

        @Override
        public int getCount(){
            return mPageViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object){
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            if(position < mPageViewList.size()){
                View view = mPageViewList.get(position);
                ((ViewPager) container).removeView(view);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            // A blank placeholder is used only for a position beyond the list, and getCount keeps
            // the pager from asking for one.
            View view = new View(TutorialActivity.this);

            if(position < mPageViewList.size()){
                view = mPageViewList.get(position);
            }

            ((ViewPager) container).addView(view);

            return view;
        }
    };

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener(){

        @Override
        public void onPageScrollStateChanged(int position){

        }

        @Override
        public void onPageScrolled(int position, float percent, int positionOffsetPixels){
            if(mViewPagerContainer != null){
                mViewPagerContainer.invalidate();
            }
        }

        @Override
        public void onPageSelected(int position){
            if(position < mPageViewList.size()){

                // position + 1 equal to the dot count marks the last page; with four pages,
                // position 3 shows the done text. On a first launch neither branch runs for
                // earlier pages, so the text keeps its state: hidden until the last page was
                // reached, and showing done after that.
                if(position + 1 == mDockImageViews.length){
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setText(R.string.tutorial_done);
                }else if(!isFirstLaunch && position + 1 != mDockImageViews.length){
                    mTextView.setVisibility(View.VISIBLE);
                    mTextView.setText(R.string.tutorial_skip);      
                }
                
                // Marks only the selected page's dot as current.
                for(int i = 0; i < mDockImageViews.length; i++){
                    if(i == position){
                        mDockImageViews[i].setImageResource(R.drawable.tutorial_point_p);
                    }else{
                        mDockImageViews[i].setImageResource(R.drawable.tutorial_point_n);
                    }
                }
            }else{
                // A position outside the page list closes the screen through the usual exit.
                finishActivity();
            }
        }
    };

}
