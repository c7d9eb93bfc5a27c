/*
 * One activity class serves two screens, chosen by a boolean extra. Without the extra, it looks up
 * the current user's bound band in SQLite and adds the framework Update fragment for that band's
 * name and address. With the extra, it adds the support Setting fragment. Only the update screen
 * inflates the menu, and that menu's setting item starts a second instance in setting mode on top.
 */
package com.sollavel;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lanratra.ibraceletplus.rtco.BleDeviceItem;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.sollavel.Fragment.Setting;
import com.sollavel.Fragment.Update;

/**
 * Shows Update for the bound band. Its "setting" menu item opens another UpdateActivity that
 * shows Setting instead.
 */
public class UpdateActivity extends FragmentActivity {
    private static final String EXTRA_SETTING = "setting";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment managers restore the fragment that was added before, so
        // adding another would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        if (getIntent().getBooleanExtra(EXTRA_SETTING, false)) {
            // Setting goes through the support fragment manager while Update uses the framework
            // one, so the two screens keep their fragment in different managers.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Setting()).commit();
        } else {
            IBraceletplusSQLiteHelper helper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
            // The user id comes from running data with "" as the default, and the device row is
            // looked up by that id. The item is then used without a check, so a bound band is a
            // precondition of this screen.
            BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(helper,
                    IBraceletplusSQLiteHelper.getRunningData(helper, "userid", ""));
            // The helper can be closed here because the fragment only receives the name and
            // address strings.
            helper.close();
            getFragmentManager().beginTransaction().add(android.R.id.content,
                    Update.newInstance(item.getBleDeviceName(), item.getBleDeviceAddress())).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In setting mode no menu is inflated, so a setting screen cannot start a further
        // instance.
        if (!getIntent().getBooleanExtra(EXTRA_SETTING, false)) {
            getMenuInflater().inflate(R.menu.amiccom_main, menu);
        }
        // Returning true asks for the menu to be shown even when nothing was inflated.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // FragmentActivity prepares the menus of support fragments only; Update is a framework one.
        Fragment update = getFragmentManager().findFragmentById(android.R.id.content);
        // In setting mode the framework manager holds nothing at the content view, so this is null
        // and the call is skipped.
        if (update != null) {
            update.onPrepareOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.setting) {
            // The new instance is pushed on top, so the update screen stays underneath and is
            // shown again when the user leaves settings.
            startActivity(new Intent(this, UpdateActivity.class).putExtra(EXTRA_SETTING, true));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
