/*
 * Shows one car's state as two rotated pointer images, one for speed and one for engine
 * revolutions, plus the report time and location text. onCreate reads the car id from the starting
 * intent, parks both pointers and calls queryCarStatus, which the refresh button also calls. On
 * success that query stores the reply's four strings and hands the two numeric ones to
 * refreshInstrumentPanel, which converts them and rotates each pointer through updateSpeed or
 * updateRpm. Each pointer bitmap is held by one field, recycled when it is replaced and again in
 * onDestroy. The share button fills the social share service with a screenshot and opens its
 * panel.
 */
package cn.talvetor.systemsettings;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvetor.LoginActivity;
import cn.talvetor.R;
import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.bean.CarStatus;
import cn.talvetor.util.ScreenShot;
import cn.talvetor.util.Util;
import cn.talvetor.webservice.GbosWebService;

import com.actionbarsherlock.app.SherlockActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

public class VehicleStatusActivity extends SherlockActivity 
{
    private Button mButtonBack;
    private Button mRefresh;
    private Button mShare;
    private ImageView mImageViewSpeedPointer;
    private ImageView mImageViewRpmPointer;
    /**
     * Read once in onCreate from the "car_id" extra and sent with every status query.
     */
    private String mCarId;
    /**
     * The latest reply's values as raw strings: mSpeed in km/h and mRev in plain revolutions, both
     * parsed only in refreshInstrumentPanel.
     */
    private String mSpeed;
    private String mRev;
    private String mReportTime;
    private String mLocation;
    /**
     * The rotated pointer bitmaps now on screen; each update recycles the old one before making
     * the next, and onDestroy recycles the last.
     */
    private Bitmap mSpeedBmp;
    private Bitmap mRpmBmp;
    // The dialog of the request under way, closed in onDestroy if the reply is still to come.
    private MyProgressDialog mPd;
    
    private TextView mTextViewReportTimeValue;
    private TextView mTextViewLocation;
    
    /**
     * One share service per activity, taken under the "com.umeng.share" descriptor; share and
     * addWXPlatform set it up before openShare.
     */
    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    
    /**
     * Shows a non-cancelable dialog and asks GbosWebService for this car's status; the listener
     * either fills the fields and views or reports the failure, and both paths dismiss the dialog.
     */
    private void queryCarStatus()
    {
        final MyProgressDialog pd = new MyProgressDialog(this, getResources().getString(R.string.data_updating));
        pd.setCancelable(false);
        pd.show();
        mPd = pd;
        
        GbosWebService.queryCarStatus(mCarId, new GbosWebService.QueryCarStatusListener()
        {
            @Override
            public void onSuccess(CarStatus carStatus)
            {
                mSpeed = carStatus.getGps_speed();
                mRev = carStatus.getRev();
                mReportTime = carStatus.getTick();
                mLocation = carStatus.getAddress();
                
                // The pointers are rotated before the texts are set; a reply whose speed or rev is
                // not a number shows a data error toast inside this call, but the time and
                // location below are still set.
                refreshInstrumentPanel();
                
                mTextViewReportTimeValue.setText(mReportTime);
                mTextViewLocation.setText(mLocation);
                
                pd.dismiss();
                
                Util.showToast(getString(R.string.data_update_success), VehicleStatusActivity.this);
            }

            @Override
            public void onError(String code, String msg)
            {
                pd.dismiss();
                
                Util.showToast(getString(R.string.data_update_fail), VehicleStatusActivity.this);
                
                // A "401" code, the HTTP unauthorized status, starts LoginActivity and then calls
                // finishAllActivityExceptLogin; any other code leaves only the failure toast and
                // the old values on screen.
                if(code.equals("401"))
                {
                    // Redirect to login activity
                    Intent intent = new Intent(VehicleStatusActivity.this, LoginActivity.class);
                    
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
        
        // Paired with setVehicleStatusActivity(null) at the end of onDestroy.
        ScreenManager.getScreenManager().setVehicleStatusActivity(this);
        
        setContentView(R.layout.activity_vehicle_status);
        
        // The intent must carry an extras bundle, since getExtras() returns null without one and
        // this line then throws; a bundle lacking "car_id" leaves mCarId null.
        mCarId = getIntent().getExtras().getString("car_id");
        mButtonBack = (Button)findViewById(R.id.back);
        mRefresh = (Button)findViewById(R.id.refresh);
        mShare = (Button)findViewById(R.id.share);
        mImageViewSpeedPointer = (ImageView)findViewById(R.id.imageview_speed_pointer);
        mImageViewRpmPointer = (ImageView)findViewById(R.id.imageview_rpm_pointer);
        mTextViewReportTimeValue = (TextView)findViewById(R.id.report_time_value);
        mTextViewLocation = (TextView)findViewById(R.id.location_value);
        
        mButtonBack.setOnClickListener(new Button.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        mRefresh.setOnClickListener(new Button.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                queryCarStatus();
            }
        });
        
        mShare.setOnClickListener(new Button.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                share();
            }
        });
        
        // Starting positions until the first reply: rev 0 gives (0-2)*20 = -40 degrees and speed
        // 20 gives (20-30)*1.0 = -10 degrees, both counterclockwise from the unrotated image.
        updateRpm(0);
        updateSpeed(20);
        
        queryCarStatus();
    }
    
    /**
     * Platforms and SSO handlers are set, and addWXPlatform attaches the screenshot, before
     * openShare shows the panel, so the shared image is the screen as it looks at the moment of
     * the tap.
     */
    private void share() 
    {
        // 移除你不需要分享的平台
        mController.getConfig().removePlatform(SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN);
        // 添加短信SSO分享
        mController.getConfig().setSsoHandler(new SmsHandler());
        
        addWXPlatform();
        
        // 添加腾讯微博SSO,使用腾讯微博redirectUrl处理sso回调
        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
        mController.openShare(this, false);
    }
    
    private void addWXPlatform() 
    {
        String appId = "YOUR_WEIXIN_APP_ID";
        UMWXHandler wxHandler = new UMWXHandler(this, appId);
        wxHandler.addToSocialSDK();
        
        // The screenshot becomes the share media and the text content is set to null, so no text
        // is attached.
        UMImage umImage = new UMImage(this,ScreenShot.takeScreenShot(this));
        mController.setShareContent(null);
        mController.setShareMedia(umImage);
        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(this, appId);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }
    
    /**
     * mRev is divided by 1000 because updateRpm takes thousands of revolutions, e.g. "3500"
     * becomes 3.5. If mRev fails to parse, neither pointer moves; if only mSpeed fails, the rev
     * pointer has already moved. Either way the data error toast shows.
     */
    private void refreshInstrumentPanel()
    {
        // Update
        try
        {
            updateRpm(Double.parseDouble(mRev)/1000.0);
            updateSpeed(Double.parseDouble(mSpeed));
        }
        catch(NumberFormatException e)
        {
            Util.showToast(getString(R.string.data_error), this);
        }
    }
    
    /**
     * Rotates the pointer by speed minus 30 degrees, one degree per km/h: 90 km/h turns it 60
     * degrees clockwise and 10 km/h turns it 20 degrees counterclockwise. No limit is applied at
     * either end, and the source image is decoded afresh on each call.
     */
    private void updateSpeed(double speed)
    {
        // speed(km/h)
        
        // Increase clockwise pointer degree.
        double degreeClockwise = (speed-30)*1.0;
        
        // load the original bitmap
        Resources res = getResources();
        Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.instrument_panel_pointer);
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        
        // create an image transformation matrix 
        Matrix mtx = new Matrix();
        
        // rotate pointer
        mtx.postRotate((float)degreeClockwise);
        
        if(mSpeedBmp!=null)
            mSpeedBmp.recycle();
        
        // With a rotation that is not a multiple of 90 degrees, createBitmap sizes the result to
        // the rotated bounds, so it is larger than the source.
        mSpeedBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
        
        // At 30 km/h the matrix turns nothing and createBitmap hands back bmp itself, which the
        // pointer goes on drawing.
        if(mSpeedBmp != bmp)
            bmp.recycle();
        
        BitmapDrawable bmd = new BitmapDrawable(mSpeedBmp);
        
        mImageViewSpeedPointer.setImageDrawable(bmd);
    }
    
    /**
     * Takes thousands of revolutions and turns 20 degrees per thousand, with 2 as the upright
     * point: 3.5 gives 30 degrees clockwise, 7.0 is clamped to 5 and gives 60 degrees, and 0 gives
     * -40. Only the upper end is clamped.
     */
    private void updateRpm(double rpm)
    {
        // max value is 5, >5 will be 5
        if(rpm>5.0) rpm=5.0;
        // rpm(x1000)
        double degreeClockwise = (rpm-2)*20;
        
        // load the original bitmap
        Resources res = getResources();
        Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.instrument_panel_pointer);
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        
        // create an image transformation matrix 
        Matrix mtx = new Matrix();
        
        // rotate pointer
        mtx.postRotate((float) degreeClockwise);
        
        if(mRpmBmp!=null)
            mRpmBmp.recycle();
        
        mRpmBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
        
        // At 2000 rpm createBitmap hands back bmp itself, as in updateSpeed.
        if(mRpmBmp != bmp)
            bmp.recycle();
        
        BitmapDrawable bmd = new BitmapDrawable(mRpmBmp);
        
        mImageViewRpmPointer.setImageDrawable(bmd);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // A late reply then finds its dialog already closed.
        if(mPd != null)
            mPd.dismiss();
        
        // Each pointer bitmap is recycled at most once here and its field cleared.
        if(mSpeedBmp!=null)
        {
            if(!mSpeedBmp.isRecycled())
                mSpeedBmp.recycle();
            
            mSpeedBmp = null;
        }
        
        if(mRpmBmp!=null)
        {
            if(!mRpmBmp.isRecycled())
                mRpmBmp.recycle();
            
            mRpmBmp = null;
        }
        
        ScreenManager.getScreenManager().setVehicleStatusActivity(null);
    }
    
}
