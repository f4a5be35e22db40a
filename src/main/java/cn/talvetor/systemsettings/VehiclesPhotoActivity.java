/*
 * Lists the cars with their photo counts and opens a car's photo details on tap. onCreate builds
 * the list with an empty view and an adapter over mCarPhotoList, then calls queryCarPhotoList,
 * which the refresh button repeats. The success callback replaces the list field with the reply
 * and notifies the adapter. The adapter reads that field on every call, so the rows follow the
 * newest reply. A row click passes that row's car id as the "car_id" extra to
 * VehiclesPhotoDetailsActivity.
 */
package cn.talvetor.systemsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.talvetor.LoginActivity;
import cn.talvetor.R;
import cn.talvetor.app.MyProgressDialog;
import cn.talvetor.app.ScreenManager;
import cn.talvetor.bean.CarPhotoListItem;
import cn.talvetor.util.Util;
import cn.talvetor.webservice.GbosWebService;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

public class VehiclesPhotoActivity extends SherlockActivity 
{
    private Button mButtonBack;
    private Button mRefresh;
    private ListView mListViewVehicle;
    private MyAdapter mAdapter;
    // The dialog of the list request under way, closed in onDestroy if the reply is still to come.
    private MyProgressDialog mPd;
    
    /**
     * Starts empty, so the adapter reports zero rows and the empty view shows until the first
     * reply. Each success replaces the whole list; nothing here edits it in place.
     */
    private List<CarPhotoListItem> mCarPhotoList = new ArrayList<CarPhotoListItem>();
    
    /**
     * Reads mCarPhotoList on every call instead of keeping its own copy, so a refresh needs only
     * the field swap and notifyDataSetChanged.
     */
    private class MyAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mCarPhotoList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mCarPhotoList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are plain positions, so they change whenever the list does.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            String car_no = mCarPhotoList.get(position).getCar_no();
            String photo_number = mCarPhotoList.get(position).getPhoto_count();
            
            Holder holder;
            // Rows are inflated once and then reused by the ListView; the Holder stored as the
            // view's tag saves the two findViewById lookups on each reuse.
            if (convertView == null)
            {
                holder = new Holder();
                convertView = inflater.inflate(R.layout.vehicle_photo_list_item, null);
                holder.textview_vehicle_number = (TextView) convertView.findViewById(R.id.textview_vehicle_number);
                holder.textview_photo_number = (TextView) convertView.findViewById(R.id.textview_photo_number);
                convertView.setTag(holder);
            } 
            else
            {
                holder = (Holder) convertView.getTag();
            }
            
            holder.textview_vehicle_number.setText(car_no);
            holder.textview_photo_number.setText(photo_number);
            
            // 奇偶行不同背景色
            if (position % 2 == 0)
                convertView.setBackgroundResource(R.drawable.common_list_item_background_1);
            else
                convertView.setBackgroundResource(R.drawable.common_list_item_background_2);
            
            return convertView;
        }

        /**
         * Taken from the activity's context in the constructor and used for every new row.
         */
        private LayoutInflater inflater;

        public MyAdapter(Context context)
        {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Holds the two text views of one row between reuses.
         */
        private class Holder
        {
            public TextView textview_vehicle_number;
            public TextView textview_photo_number;
        }

    }
    
    /**
     * A non-cancelable dialog stays up until one of the two callbacks dismisses it.
     */
    private void queryCarPhotoList()
    {
        final MyProgressDialog pd = new MyProgressDialog(this, getResources().getString(R.string.data_updating));
        pd.setCancelable(false);
        pd.show();
        mPd = pd;
        
        GbosWebService.queryCarPhotoList(new GbosWebService.QueryCarPhotoListListener()
        {
            @Override
            public void onSuccess(List<CarPhotoListItem> listCarPhotoListItem)
            {
                // The reply list itself becomes the data, and the adapter picks it up on the
                // notify below.
                mCarPhotoList = listCarPhotoListItem;
                
                mAdapter.notifyDataSetChanged();
                
                pd.dismiss();
                
                Util.showToast(getString(R.string.data_update_success), VehiclesPhotoActivity.this);
            }

            @Override
            public void onError(String code, String msg)
            {
                pd.dismiss();
                
                Util.showToast(getString(R.string.data_update_fail), VehiclesPhotoActivity.this);
                
                // A "401" code goes to LoginActivity and calls finishAllActivityExceptLogin; other
                // codes leave the previous rows in place.
                if(code.equals("401"))
                {
                    // Redirect to login activity
                    Intent intent = new Intent(VehiclesPhotoActivity.this, LoginActivity.class);
                    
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
        
        // Paired with setVehiclesPhotoActivity(null) at the end of onDestroy.
        ScreenManager.getScreenManager().setVehiclesPhotoActivity(this);
        
        setContentView(R.layout.activity_vehicles_photo);
        
        mButtonBack = (Button)findViewById(R.id.back);
        mRefresh = (Button)findViewById(R.id.refresh);
        mListViewVehicle = (ListView)findViewById(R.id.listViewVehicle);
        
        // The adapter must exist before queryCarPhotoList runs, because the success callback
        // notifies it.
        mAdapter = new MyAdapter(this);
        // The ListView shows empty_view whenever getCount is zero, both before the first reply and
        // after an empty one.
        mListViewVehicle.setEmptyView(findViewById(R.id.empty_view));
        mListViewVehicle.setAdapter(mAdapter);
        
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
                queryCarPhotoList();
            }
        });
        
        mListViewVehicle.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes mCarPhotoList directly; the list has no header rows, so
                // list position and data index are the same.
                String car_id = mCarPhotoList.get(position).getCar_id();
                
                Intent intent = new Intent();
                intent.setClass(VehiclesPhotoActivity.this, VehiclesPhotoDetailsActivity.class);
                Bundle b = new Bundle();
                // "car_id" is the key VehiclesPhotoDetailsActivity reads from its extras.
                b.putString("car_id", car_id);
                intent.putExtras(b);
                VehiclesPhotoActivity.this.startActivity(intent);
            }
        });
        
        queryCarPhotoList();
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
        
        ScreenManager.getScreenManager().setVehiclesPhotoActivity(null);
    }
}
