/*
 * Shows every photo of one car in a swipeable flipper, with a title such as "2 / 5". onCreate
 * reads "car_id" and calls queryCarPhotoList, whose reply sets mListPhotoDetails and mPhotoNumber,
 * updates the title and calls showPhotos. showPhotos builds one zoomable image view per photo and
 * starts each download. Every load callback marks its view and calls isAllImageViewFinished, which
 * fills the flipper only once every view is done. Horizontal flings move the flipper and
 * mCurrPhoto together, and updatePhotoNumber wraps the index; mPd points first at the list dialog
 * and then at the photo loading dialog.
 */
package cn.talvetor.systemsettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.talvetor.LoginActivity;
import cn.talvetor.R;
import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.bean.PhotoDetails;
import cn.talvetor.util.Util;
import cn.talvetor.webservice.GbosWebService;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.polites.android.GestureImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.UrlValidator;

public class VehiclesPhotoDetailsActivity extends SherlockActivity implements GestureDetector.OnGestureListener
{
    /**
     * Gets this activity as its listener and is fed both by onTouchEvent and by each image view's
     * touch listener.
     */
    private GestureDetector detector; // 声明检测手势动作
    private ViewFlipper flipper; // 声明ViewFlipper类变量
    
    private Button mButtonBack;
    
    private String mCarId;
    
    private MyProgressDialog mPd;
    
    private List<PhotoDetails> mListPhotoDetails = new ArrayList<PhotoDetails>();
    
    /**
     * Zero-based index of the shown photo, moved by onFling in step with the flipper and wrapped
     * by updatePhotoNumber.
     */
    private int mCurrPhoto;
    
    private TextView mTvTitle;
    
    /**
     * Size of the reply's list; isAllImageViewFinished compares the number of views against it.
     */
    private int mPhotoNumber;
    
    /**
     * Pairs a photo's view with whether its loading has ended with an image, the no-image picture
     * or the error picture; only views with the flag set count as finished.
     */
    private static class ImageViewAndStatus
    {
        public GestureImageView mIv;
        public boolean mIsProgressed;
        
        public ImageViewAndStatus(GestureImageView iv, boolean isProgressed)
        {
            mIv = iv;
            mIsProgressed = isProgressed;
        }
    }
    
    /**
     * One entry per photo, in reply order, which is also the order the views are added to the
     * flipper.
     */
    private List<ImageViewAndStatus> mListImageViewAndStatus = new ArrayList<ImageViewAndStatus>();
    
    private void queryCarPhotoList()
    {
        final MyProgressDialog pd = new MyProgressDialog(this, getResources().getString(R.string.getting_photo_list));
        pd.setCancelable(false);
        pd.show();
        // Until the list arrives, mPd is this dialog, so onDestroy closes it.
        mPd = pd;
        
        GbosWebService.queryCarPhotoDetails(mCarId, new GbosWebService.QueryCarPhotoDetailsListener()
        {
            @Override
            public void onSuccess(List<PhotoDetails> listPhotoDetails)
            {
                // Closed by onDestroy: the screen is gone, and no photos are shown on it.
                if(!pd.isShowing())
                    return;
                
                mListPhotoDetails = listPhotoDetails;
                
                mPhotoNumber = mListPhotoDetails.size();
                
                updatePhotoNumber();
                
                showPhotos();
                
                // showPhotos has already opened the loading dialog, so one dialog stays up while
                // the list dialog closes.
                pd.dismiss();
                
                Util.showToast(getString(R.string.getting_photo_list_success), VehiclesPhotoDetailsActivity.this);
            }

            @Override
            public void onError(String code, String msg)
            {
                pd.dismiss();
                
                Util.showToast(getString(R.string.getting_photo_list_fail), VehiclesPhotoDetailsActivity.this);
                
                if(code.equals("401"))
                {
                    // Redirect to login activity
                    Intent intent = new Intent(VehiclesPhotoDetailsActivity.this, LoginActivity.class);
                    
                    startActivity(intent);
                    
                    ScreenManager.getScreenManager().finishAllActivityExceptLogin();
                }
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        ScreenManager.getScreenManager().setVehiclesPhotoDetailsActivity(this);
        
        setContentView(R.layout.activity_vehicles_photo_details);
        
        Bundle bundle = this.getIntent().getExtras();
        mButtonBack = (Button)findViewById(R.id.back);
        mTvTitle = (TextView)findViewById(R.id.title);
        // Taken from the extras bundle; the intent must carry one, since getExtras() returns null
        // otherwise.
        mCarId = bundle.getString("car_id");

        detector = new GestureDetector(this); // 创建GestureDetector类的实例
        flipper = (ViewFlipper) findViewById(R.id.viewflipper_photo); // 创建ViewFilpper类的实例并应用到布局文件
        
        mButtonBack.setOnClickListener(new Button.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        // Reset before the query so the first title reads "1 / n".
        mCurrPhoto = 0;
        
        queryCarPhotoList();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // the photo list dialog, or once the list has arrived the photo loading dialog
        if(mPd != null)
            mPd.dismiss();
        
        flipper.removeAllViews();
        
        ScreenManager.getScreenManager().setVehiclesPhotoDetailsActivity(null);
    }
    
    /**
     * Wraps mCurrPhoto into 0..mPhotoNumber-1 and shows it one-based. With 3 photos, 3 becomes 0
     * ("1 / 3"), and -1 stays -1 after % because Java keeps the sign, so adding 3 gives 2 ("3 /
     * 3"). With no photos the title is left unchanged.
     */
    private void updatePhotoNumber()
    {
        if(mPhotoNumber != 0)
        {
            mCurrPhoto = mCurrPhoto%mPhotoNumber;
            if(mCurrPhoto<0)
                mCurrPhoto = mCurrPhoto + mPhotoNumber;
            // Update title
            mTvTitle.setText((mCurrPhoto+1) + " / " + mPhotoNumber);
        }
    }
    
    /**
     * Points mPd at the new loading dialog. The check at the end covers a reply whose every view
     * finished inside the loop, and a reply with no photos, where 0 equals 0 and the check passes
     * at once.
     */
    private void showPhotos()
    {
        // clear the list
        mListImageViewAndStatus.clear();
        
        // Loading progress
        mPd = new MyProgressDialog(this, getResources().getString(R.string.getting_photos));
        mPd.setCancelable(false);
        mPd.show();
        
        for(PhotoDetails p : mListPhotoDetails)
        {
            mListImageViewAndStatus.add(addImageView(p.getPhoto_url()));
        }
        
        // all imageView finished get data or no picture.
        if(isAllImageViewFinished())
            mPd.dismiss();
    }
    
    /**
     * Returns true only when a view exists for every photo and each view's flag is set; on true it
     * also clears the flipper and adds the views back in list order. The size test matters because
     * a load callback can run inside addImageView before its entry is added to the list.
     */
    private boolean isAllImageViewFinished()
    {
        if(mListImageViewAndStatus.size() == mPhotoNumber)
        {
            for(ImageViewAndStatus ivs : mListImageViewAndStatus)
            {
                if(!ivs.mIsProgressed)
                    return false;
            }

            flipper.removeAllViews();
            
            for(ImageViewAndStatus ivs : mListImageViewAndStatus)
            {
                flipper.addView(ivs.mIv);
            }
            
            return true;
        }
        else
        {
            return false;
        }
    }
    
    private ImageViewAndStatus addImageView(String url)
    {
        final GestureImageView iv = new GestureImageView(this);
        final ImageViewAndStatus ivs = new ImageViewAndStatus(iv, false);
        iv.setMaxScale(10.0f);
        iv.setMinScale(0.75f);
        
        // Flings that start on an image reach onFling through the shared detector.
        iv.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return detector.onTouchEvent(event);
            }
        });
        
        // A url that fails UrlValidator's default check gets the no-image picture and counts as
        // finished without any request.
        UrlValidator uv = new UrlValidator();
        
        if(uv.isValid(url))
        {
            ImageLoader imageLoader = GbosWebService.getImageLoader();
            
            ImageLoader.ImageListener il = new ImageLoader.ImageListener()
            {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
                {
                    // Volley's ImageLoader calls onResponse at once with isImmediate true and a
                    // null bitmap unless the image is cached. That null case shows no_image as a
                    // placeholder and leaves the view unfinished until a later call brings the
                    // bitmap.
                    if(response.getBitmap()!=null)
                    {
                        iv.setImageBitmap(response.getBitmap());
                        ivs.mIsProgressed = true;
                    }
                    else
                    {
                        iv.setImageResource(R.drawable.no_image);
                        ivs.mIsProgressed = false;
                    }
                    
                    // all imageView finished get data or no picture.
                    if(isAllImageViewFinished())
                        mPd.dismiss();
                }

                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // A failed download counts as finished, so one bad photo does not keep the
                    // loading dialog open.
                    iv.setImageResource(R.drawable.error_image);
                    
                    ivs.mIsProgressed = true;
                    
                    // all imageView finished get data or no picture.
                    if(isAllImageViewFinished())
                        mPd.dismiss();
                }
            }; 
            // Volley delivers these callbacks on the main thread, the same thread as the flipper
            // and the flags.
            imageLoader.get(url, il);
        }
        else
        {
            iv.setImageResource(R.drawable.no_image);
            
            ivs.mIsProgressed = true;
        }
        
        return ivs;
    }

    // 复写onTouchEvent方法，参数为触屏事件
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return detector.onTouchEvent(event);
    }

    // 重写几个类中必须复写的方法，其中最重要的是onFling方法，并在方法中实现跳转下一画面
    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {

        boolean flag = true;
        // Only the start and end x are compared and velocity is ignored: a fling from 400 to 250
        // gives 150 > 120, so the next photo shows and mCurrPhoto goes up by one. ViewFlipper
        // wraps past its last child, which matches the wrap in updatePhotoNumber.
        if (((e1.getX() - e2.getX()) > 120))
        { // 由右向左滑动
            this.flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            this.flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
            this.flipper.showNext();
            mCurrPhoto += 1;
            updatePhotoNumber();
        }
        else if (((e1.getX() - e2.getX()) < -120))
        { // 由左向右滑动
            this.flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            this.flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
            this.flipper.showPrevious();
            mCurrPhoto -= 1;
            updatePhotoNumber();
        }
        else
        {
            // A move of 120 pixels or less either way is not a flip, and false is returned.
            flag = false;
        }
        return flag;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }
    
}
