/*
 * Hosts the main fragment in the first container. When the layout has a second container, which
 * counts as a tablet, detail fragments are shown beside the main one; otherwise details open in
 * ExpanderActivity. current_exp_fragment_id records the layout id of the details on view, with 0
 * meaning none. While resumed, the activity registers a model callback under "MainActivity" that
 * shows a dialog when the model asks the user about sending an SMS. On platforms before Honeycomb,
 * a strong refresh or a changed title restarts the activity.
 */
package ru.ixvivik.sms_terminal;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import ru.ixvivik.sms_terminal.model.AK_Message;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class MainActivity extends AppCompatActivity
        implements IActivityCallback.IDetailsActivityCallback, IActivityCallback.IMainActivityCallback {
    /**
     * Layout id of the details on view; 0 means none.
     */
    private int current_exp_fragment_id;
    private ApplicationModel m_Model;
    /**
     * Null until the first onSetTitle, so the first title never triggers a restart.
     */
    private String mLastSetTitle;

    public MainActivity() {
        super();
        current_exp_fragment_id = 0;
        mLastSetTitle = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Fragment _fragment;

        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "Created");
        m_Model = CreatorApplication.getModel();
        mLastSetTitle = null;
        setContentView(R.layout.activity_main);
        FragmentManager fm = getSupportFragmentManager();
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second MainFragment.
        if( savedInstanceState == null ) {
            _fragment = new MainFragment();
            fm.beginTransaction().add(R.id.fragment_container1, _fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MainActivity", "onResume");
        if( m_Model != null ) {
            // Registered in onResume and removed in onPause, so the dialog is only shown while the
            // activity is in the foreground; the callback returns true after showing it.
            ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub() {
                @Override
                public boolean OnAskUserForSendSMS(AK_Message.TYPE msg_type) {
                    AskUserForSendSMSFragment dlg_frdg = AskUserForSendSMSFragment.newInstance(msg_type);
                    dlg_frdg.show(getSupportFragmentManager(), "MainActivity");
                    return true;
                }
            };
            m_Model.add_AkObjectCallback("MainActivity", ak_obj_cb);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivity", "onRause");
        if( m_Model != null )
            m_Model.rem_AkObjectCallback("MainActivity");
    }

    @Override
    public void onDestroy() {
        Log.d("MainActivity", "Destroyed");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the ExpanderActivity launch from onDetailsStart; when it returns,
        // whatever the result, no details are on view, so the id is reset.
        switch( requestCode ) {
            case 0 : current_exp_fragment_id = 0; break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        int id = item.getItemId();

        if (id == R.id.action_aboutme) {
            AboutFragment dlg_frdg = AboutFragment.newInstance();
            dlg_frdg.show(getSupportFragmentManager(), "MainActivity");
            res = true;
        } else if (id == R.id.action_quit) {
            finish();
            res = true;
        } else
            res = super.onOptionsItemSelected(item);

        return res;
    }

    /********* 	IActivityCallback imlementation ****************************************************/

    @Override
    public boolean isTablet() {
        // Tablet mode depends only on whether the inflated layout contains the second container.
        return findViewById(R.id.fragment_container2) != null;
    }

    @Override
    public void onAllRefresh(boolean strong) {
        // Each container is checked on its own; a missing fragment, or one that does not implement
        // IFragmentRefreshable, is skipped.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container1);
        if( frag != null ) {
            if( frag instanceof IFragmentRefreshable )
                ((IFragmentRefreshable)frag).onRefreshState();
        }
        frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container2);
        if( frag != null ) {
            if( frag instanceof IFragmentRefreshable )
                ((IFragmentRefreshable)frag).onRefreshState();
        }
        // A strong refresh on pre-Honeycomb platforms also rebuilds the whole activity by
        // finishing it and starting it again with the same intent.
        if( strong && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    public void onSetTitle(String title) {
        // A null title means the application name.
        if( title==null )
            title = getResources().getString(R.string.app_name);
        // Example: before Honeycomb, with "A" already set and "B" requested, the activity restarts
        // without storing "B"; the new instance starts with mLastSetTitle null, so its first call
        // sets the title. The same title, or a newer platform, just stores and shows it.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mLastSetTitle != null && !mLastSetTitle.equals(title) ) {
            finish();
            startActivity(getIntent());
        } else {
            mLastSetTitle = title;
            setTitle(mLastSetTitle);
        }
    }

    /***********************************************************************************************/

    /************** 	IMainActivityCallback implementation ***********************************************/

    @Override
    public int onGetDetailsId() {
        return current_exp_fragment_id;
    }

    @Override
    public void onDetailsStart(int exp_fragment_id, Bundle fragment_args) {
        // On a tablet the details go into the second container; if RemoteDetailsStart returns
        // false, no details are shown, so the id becomes 0.
        if( isTablet() ) {
            if( RemoteDetailsStart( getSupportFragmentManager(), exp_fragment_id, fragment_args) )
                current_exp_fragment_id = exp_fragment_id;
            else
                current_exp_fragment_id = 0;
        } else {
            // On a phone the id and optional arguments go in as extras under "ExpandFragmentID"
            // and "ExpandFragmentArgs"; request code 0 links to onActivityResult.
            Intent _intent = new Intent(this, ExpanderActivity.class);
            _intent.putExtra("ExpandFragmentID", exp_fragment_id);
            if( fragment_args != null )
                _intent.putExtra("ExpandFragmentArgs", fragment_args);
            startActivityForResult(_intent, 0);
            // The id stays recorded until onActivityResult resets it to 0.
            current_exp_fragment_id = exp_fragment_id;
        }
    }

    /***************** IDetailsActivityCallback implementation ****************************************/

    @Override
    public void onSelfDetailsFinish() {
        FragmentManager fm = getSupportFragmentManager();
        // Removes whatever fragment is in the second container, if any, and marks that no details
        // are shown.
        Fragment frag = fm.findFragmentById(R.id.fragment_container2);
        if( frag != null )
            fm.beginTransaction().remove(frag).commit();
        current_exp_fragment_id = 0;
    }

    /***********************************************************************************************/

    static public boolean RemoteDetailsStart( FragmentManager frag_mgr, int exp_fragment_id, Bundle fragment_args) {
        // Static, taking the fragment manager as a parameter. It returns true only when a new
        // fragment was added to or replaced in the second container.
        boolean res = false;
        if( frag_mgr != null ) {
            Fragment new_frag = null;
            Fragment frag = frag_mgr.findFragmentById(R.id.fragment_container2);
            // Layout ids act as keys that pick the fragment class; an unknown id leaves new_frag
            // null.
            switch (exp_fragment_id) {
                case R.layout.params_guard:
                    new_frag = new ArmFragment();
                    break;
                case R.layout.params_armed:
                    new_frag = new ArmStateFragment();
                    break;
                case R.layout.params_alarm:
                    new_frag = new AlarmStateFragment();
                    break;
                case R.layout.params_network:
                    new_frag = new ConnectStateFragment();
                    break;
                case R.layout.params_fire:
                    new_frag = new FireStateFragment();
                    break;
                case R.layout.params_power:
                    new_frag = new PowerStateFragment();
                    break;
                case R.layout.params_messages:
                    new_frag = new MessageListFragment();
                    break;
                case R.layout.params_rele:
                    new_frag = new ReleFragment();
                    break;
                case R.layout.params_refresh:
                    new_frag = new RefreshFragment();
                    break;
                default:
                    break;
            }
            // Arguments are set before the transaction, so the fragment has them when it is
            // created.
            if( new_frag != null
                    && fragment_args != null ) {
                new_frag.setArguments(fragment_args);
            }
            // Empty container with an unknown id: nothing changes and the result is false. Filled
            // container with an unknown id: the old fragment is removed and the result is still
            // false, so the caller resets its id to 0.
            if (frag == null) {
                if( new_frag != null ) {
                    frag_mgr.beginTransaction().add(R.id.fragment_container2, new_frag).commit();
                    res = true;
                }
            } else {
                if( new_frag != null ) {
                    frag_mgr.beginTransaction().replace(R.id.fragment_container2, new_frag).commit();
                    res = true;
                } else
                    frag_mgr.beginTransaction().remove(frag).commit();
            }
        }
        return res;
    }

}
