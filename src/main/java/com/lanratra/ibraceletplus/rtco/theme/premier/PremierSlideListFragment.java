/*
 * Builds and shows the premier theme's slide-out menu as a list fragment. On creation it takes the
 * database helper from the hosting PremierMainActivity and fills mListData with SlideMenuItem
 * rows, some of which depend on the stored device name. It then hands the list to the inner
 * adapter, which inflates a layout for each row's type on every getView call. A click is passed up
 * as the row position in string form through the Callbacks interface that the host must implement.
 * The activated position survives recreation through the saved-instance Bundle, and a result with
 * request code 1 makes the host reload its settings.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.BleDeviceItem;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.LoginActivity;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;
import com.lanratra.ibraceletplus.rtco.widget.SlideMenuItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The host must be a PremierMainActivity that also implements Callbacks. onAttach enforces the
 * interface, and the casts in initDb, initListData, onActivityResult and getView throw
 * ClassCastException for any other activity.
 */
public class PremierSlideListFragment extends ListFragment {
    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        // Ignores the selection, so clicks that arrive between onDetach and the next onAttach need
        // no null check.
        @Override
        public void onItemSelected(String id) {
        }
    };

    /**
     * Rows shown by the adapter, in display order. getCount reads its size, so it must be non-null
     * before the list is first laid out; onCreate sets it before calling setListAdapter.
     */
    public ArrayList<SlideMenuItem> mListData;
    /**
     * Captured in onCreateView and used by the adapter's getView to inflate every row, so it is
     * null until onCreateView has run.
     */
    private LayoutInflater mInflater;

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Static and shared by all instances. initDb copies it from the host activity and initListData
     * reads it; without an attached activity at onCreate it keeps whatever an earlier instance
     * stored.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    /**
     * For Primier PrimierSlideMenu
     */
    public static final int PRIMIER_SLIDE_MENU_MAIN               = 0;
    /**
     * Menu ids stored in each SlideMenuItem. Their values do not follow display order, and
     * onListItemClick reports positions, not these ids.
     */
    public static final int PRIMIER_SLIDE_MENU_SPORT              = 100;
    public static final int PRIMIER_SLIDE_MENU_RECORD             = 200;
    public static final int PRIMIER_SLIDE_MENU_SPORT_DATE         = 400;
    public static final int PRIMIER_SLIDE_MENU_HEALTH             = 300;
    public static final int PRIMIER_SLIDE_MENU_MESSAGE            = 500;
    public static final int PRIMIER_SLIDE_MENU_ACHIEVEMENT        = 600;
    public static final int PRIMIER_SLIDE_MENU_BAND               = 800;
    public static final int PRIMIER_SLIDE_MENU_PLUS               = 700;

    public static final int PRIMIER_SLIDE_MENU_ABOUT              = 1000;
    public static final int PRIMIER_SLIDE_MENU_USER_PROFILE       = 1100;
    public static final int PRIMIER_SLIDE_MENU_ALARM              = 1200;
    public static final int PRIMIER_SLIDE_MENU_SILENT_ALARMS      = 1600;
    public static final int PRIMIER_SLIDE_MENU_ACTIVITY_REMINDER  = 1500;
    public static final int PRIMIER_SLIDE_MENU_HELP               = 1300;
    public static final int PRIMIER_SLIDE_MENU_EXIT               = 1400;
    /**
     * Id given to the divider row that initListData inserts between the user profile row and the
     * device row.
     */
    public static final int PRIMIER_SLIDE_MENU_DEVIDER            = 10000;



    /**
     * Menu item view types.
     */
    public static final int SLIDE_MENU_BAR = 0;
    /**
     * getView has a layout branch for every type here except SLIDE_MENU_ITEM_TEXT. A row of that
     * type would get back whatever convertView was passed in.
     */
    public static final int SLIDE_MENU_GROUP = 1;
    public static final int SLIDE_MENU_ITEM = 2;
    public static final int SLIDE_MENU_ITEM_SMALL = 3;
    public static final int SLIDE_MENU_ITEM_TEXT = 4;
    public static final int SLIDE_MENU_DEVIDER = 5;


    /**
     * One adapter per fragment, created with the instance so that getmAdapter never returns null.
     */
    private SlideMenuFragmentAdapter mAdapter = new SlideMenuFragmentAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initListData, which reads iBraceletplusHelper for the user and device
        // lookups.
        initDb();

        mListData = null;
        mListData = new ArrayList<SlideMenuItem>();
        initListData();

        // getCount reads mListData, so the list has to exist before the adapter is attached here.
        setListAdapter(getmAdapter());

    }

    /**
     * Copies the host's helper into the static field. When no activity is attached, the field is
     * left unchanged.
     */
    private void initDb() {
        PremierMainActivity activity=  (PremierMainActivity)getActivity();
        if(activity!=null) {
            iBraceletplusHelper = activity.iBraceletplusHelper;
        }
    }

    /**
     * Rebuilds the rows in place by clearing mListData and appending them in display order, so a
     * later call can refresh the menu after the device changes. It does not notify the adapter
     * itself.
     */
    public void initListData() {
        PremierMainActivity activity=  (PremierMainActivity)getActivity();
        // When detached, it returns with the list unchanged, which on the first call leaves the
        // menu empty.
        if (activity==null) return;

        String nickname = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "", "");
        String username = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "username", "");

        Resources res = activity.getResources();
        // The demo-user string replaces the stored value when either the nickname or the username
        // is null or empty.
        if(nickname==null || nickname.length()==0
                ||username==null || username.length()==0) {
            nickname = res.getString(R.string.demo_user);
        }

        // Clearing first keeps repeated calls from duplicating rows.
        mListData.clear();
        SlideMenuItem item = null;
        // Only this first row has state 1, which getView draws with the selected marker; every
        // other row uses 0.
        item = new SlideMenuItem(SLIDE_MENU_ITEM, R.drawable.menu_digital, getString(R.string.left_menu_digital_panel),
                PRIMIER_SLIDE_MENU_MAIN, 1);
        mListData.add(item);

        item = new SlideMenuItem(SLIDE_MENU_ITEM, R.drawable.menu_account, getString(R.string.left_menu_user_profile),
                PRIMIER_SLIDE_MENU_USER_PROFILE, 0);
        mListData.add(item);

        // The divider reuses the account icon and an empty title, so its own layout decides what
        // is visible.
        item = new SlideMenuItem(SLIDE_MENU_DEVIDER, R.drawable.menu_account, "",
                PRIMIER_SLIDE_MENU_DEVIDER, 0);
        mListData.add(item);

        item = new SlideMenuItem(SLIDE_MENU_ITEM_SMALL, R.drawable.slide_menu_about_gz_h, getString(R.string.left_menu_device),
                PRIMIER_SLIDE_MENU_BAND, 0);
        mListData.add(item);

        // The device name that controls the optional rows comes from the device record of the
        // stored user id.
        String selectedUserId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper, selectedUserId);
        String bleDeviceName = bleDeviceItem.getBleDeviceName();
        // The silent alarm and activity reminder rows appear only for the devices named "base",
        // "fitband" or "prime", compared without regard to case. With them the list has 9 rows,
        // without them 7. Any position-based handling of clicks has to allow for this shift.
        if(bleDeviceName!=null && (bleDeviceName.equalsIgnoreCase("base")||bleDeviceName.equalsIgnoreCase("fitband")||bleDeviceName.equalsIgnoreCase("prime"))) {
            item = new SlideMenuItem(SLIDE_MENU_ITEM_SMALL, R.drawable.slide_menu_about_gz_h, getString(R.string.left_menu_silent_alarms),
                    PRIMIER_SLIDE_MENU_SILENT_ALARMS, 0);
            mListData.add(item);

            item = new SlideMenuItem(SLIDE_MENU_ITEM_SMALL, R.drawable.slide_menu_about_gz_h, getString(R.string.left_menu_activity_reminder),
                    PRIMIER_SLIDE_MENU_ACTIVITY_REMINDER, 0);
            mListData.add(item);
        }



        // About, Help and Exit shift with the optional rows. With them the positions are 6, 7 and
        // 8; without them they are 4, 5 and 6.
        item = new SlideMenuItem(SLIDE_MENU_ITEM_SMALL, R.drawable.slide_menu_about_gz_h, getString(R.string.left_menu_about),
                PRIMIER_SLIDE_MENU_ABOUT, 0);
        mListData.add(item);

        item = new SlideMenuItem(SLIDE_MENU_ITEM_SMALL, R.drawable.slide_menu_about_gz_h, getString(R.string.left_menu_help),
                PRIMIER_SLIDE_MENU_HELP, 0);
        mListData.add(item);

        item = new SlideMenuItem(SLIDE_MENU_ITEM_SMALL, R.drawable.slide_menu_about_gz_h, getString(R.string.left_menu_exit),
                PRIMIER_SLIDE_MENU_EXIT, 0);
        mListData.add(item);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        mInflater = inflater;
        // Keeps ListFragment's default content view, so getListView works from onViewCreated on.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the items of R.menu.list to the host's options menu.
        inflater.inflate(R.menu.list, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removes the ListView's own separators; the separation in this menu comes from the
        // divider row in the data.
        getListView().setDivider(null);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // A host without Callbacks fails at attach time rather than at the first click.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The host receives the row position as a decimal string and has to map it back to a row
        // itself. For example, tapping About sends "6" when the two optional rows are present and
        // "4" without them.
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(String.valueOf(position));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a position set through setActivatedPosition is saved. INVALID_POSITION writes no
        // key, so onViewCreated skips the restore.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PremierMainActivity activity = (PremierMainActivity)getActivity();
        if(activity==null) return;

        // Only request code 1 is handled. It ignores resultCode and data, so the host reloads its
        // settings whatever the started screen returned.
        switch (requestCode) {
            case 1:
                activity.initSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        this.getListView().setChoiceMode(
                activateOnItemClick
                        ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    /**
     * With INVALID_POSITION it unchecks the previously stored row; otherwise it checks the new
     * row, which in single-choice mode replaces the old check. Either way it records the position
     * so that onSaveInstanceState can persist it.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * Holds the views found in one row's layout. A field stays null when that row type does not
     * look it up, and getView uses those nulls to skip binding.
     */
    public final class ViewHolder{
        public int type;
        public TextView title;
        public ImageView icon;
        public ImageView state; // activate state.
        public Color bgColor;
    }

    /**
     * Adapter over the enclosing fragment's mListData. It reads the list live, so changes made by
     * initListData show after the list redraws.
     */
    public class SlideMenuFragmentAdapter extends BaseAdapter {

        public SlideMenuFragmentAdapter() {
        }

        public SlideMenuFragmentAdapter(Context context) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return super.areAllItemsEnabled();
        }

        @Override
        public int getCount() {
            return PremierSlideListFragment.this.mListData.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply its position.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Returns null when the fragment is detached, since the bar row's click handlers need
            // the activity.
            final PremierMainActivity activity = (PremierMainActivity) getActivity();
            if (activity == null)
                return null;

            SlideMenuItem item = PremierSlideListFragment.this.mListData.get(i);
            ViewHolder holder = null;
            // Every handled branch inflates a fresh view and holder instead of reusing
            // convertView, so a recycled view of another row type never carries over.
            holder = new PremierSlideListFragment.ViewHolder();
            if (item.getmType() == SLIDE_MENU_GROUP) {
                convertView = PremierSlideListFragment.this.mInflater.inflate(R.layout.slidemenu_group, null);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                convertView.setTag(holder);
            } else if (item.getmType() == SLIDE_MENU_ITEM) {
                convertView = PremierSlideListFragment.this.mInflater.inflate(R.layout.premier_slidemenu_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
                holder.state = (ImageView)convertView.findViewById(R.id.ivState);
                convertView.setTag(holder);
            } else if (item.getmType() == SLIDE_MENU_DEVIDER) {
                convertView = PremierSlideListFragment.this.mInflater.inflate(R.layout.premier_slidemenu_devider, null);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
                holder.state = (ImageView)convertView.findViewById(R.id.ivState);
                convertView.setTag(holder);
            } else if (item.getmType() == SLIDE_MENU_ITEM_SMALL) {
                convertView = PremierSlideListFragment.this.mInflater.inflate(R.layout.premier_slidemenu_item_small, null);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
                holder.state = (ImageView)convertView.findViewById(R.id.ivState);
                convertView.setTag(holder);
            } else if (item.getmType() == SLIDE_MENU_BAR) {
                // Header row with a title, an icon, the user's avatar and a camera button. Each of
                // its click targets only closes the pane when it is open.
                convertView = PremierSlideListFragment.this.mInflater.inflate(R.layout.premier_slidemenu_bar, null);
                holder.icon = (ImageView)convertView.findViewById(R.id.ivIcon);
                convertView.setTag(holder);

                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(activity.isOpened())
                            activity.closePane();
                    }
                });


                CircleImageView civUserIcon = (CircleImageView) convertView.findViewById(R.id.civUser);
                if (civUserIcon != null) {
                    // A zero-length directory path skips loading, leaving the avatar's default
                    // image.
                    String rtcoImgFileDir = SysUtils.createSDCardDir("/rtco/imgs");
                    if (rtcoImgFileDir.length() != 0) {
                        String filename = rtcoImgFileDir + "/" + "headimg.jpg";
                        if (SysUtils.fileIsExists(filename)) {
                            File file = new File(filename);

                            try {
                                // Decode failures are printed and the default image stays in
                                // place.
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.fromFile(file));
                                civUserIcon.setImageBitmap(bitmap);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    civUserIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(activity.isOpened())
                                activity.closePane();
                        }
                    });
                }
                // Tapping the camera icon, like the title and the avatar, only closes the pane
                // when it is open.
                CircleImageView civCamera = (CircleImageView)convertView.findViewById(R.id.civCamera);
                civCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(activity.isOpened())
                            activity.closePane();
                    }
                });

            }

            // Binds only the views the holder found. For example, a bar row gets its title and
            // icon but no state marker, while a group row gets its title only.
            if (holder.title != null)
                holder.title.setText(item.getmTitle());
            if (holder.icon != null)
                holder.icon.setImageResource(item.getmIconRes());


            if(holder.state!=null) {
                // State 1 draws the selected marker and any other value draws the unselected one.
                // In the current list, only the digital panel row has state 1.
                if(item.getmState()==1) {
                    holder.state.setImageResource(R.drawable.menu_item_selected);
                } else {
                    holder.state.setImageResource(R.drawable.menu_item_unselected);
                }
            }

            return convertView;
        }

        /**
         * Starts LoginActivity and finishes the host, so pressing back does not return to the
         * menu. The host must be a BleFragmentActivity for the cast.
         */
        private void backToLogin() {
            BleFragmentActivity act = (BleFragmentActivity)getActivity();
            if(act==null) return;
            Intent intent = new Intent(act, LoginActivity.class);
            startActivity(intent);
            act.finish();
        }
    }

    public SlideMenuFragmentAdapter getmAdapter() {
        return mAdapter;
    }

    /**
     * Only replaces the field. The list keeps the adapter given in onCreate unless setListAdapter
     * is called again.
     */
    public void setmAdapter(SlideMenuFragmentAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

}
