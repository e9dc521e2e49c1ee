/*
 * Hosts a single details fragment in a screen of its own and reports itself as not a tablet. On
 * first creation it passes the fragment id and arguments from its intent to
 * MainActivity.RemoteDetailsStart. While resumed, it registers a model callback that asks the user
 * before an SMS is sent, and it removes that callback on pause. It also handles the details
 * callbacks for refreshing, setting the title and finishing.
 */
package ru.ixvivik.sms_terminal;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import ru.ixvivik.sms_terminal.model.AK_Message;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ExpanderActivity extends AppCompatActivity
	implements IActivityCallback.IDetailsActivityCallback
{
	private String mLastSetTitle = null;
	private ApplicationModel m_Model;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("ExpanderActivity", "Created");
		
		m_Model = CreatorApplication.getModel();
		mLastSetTitle = null;
		
		setContentView(R.layout.activity_expander);
		
		// Skipped on recreation, since the fragment manager restores the fragment that was already
		// shown.
		if (savedInstanceState == null)
		{
			Bundle act_args = getIntent().getExtras();
			if (act_args != null)
			{
				if (act_args.containsKey("ExpandFragmentID"))
				{
					MainActivity.RemoteDetailsStart(getSupportFragmentManager(),
													act_args.getInt("ExpandFragmentID"),
													act_args.getBundle("ExpandFragmentArgs"));
				}
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("ExpanderActivity", "onResume");
        if (m_Model != null)
        {
        	// Shows AskUserForSendSMSFragment for the message type and returns true. It is
        	// registered under the key "ExpanderActivity" so that onPause can remove the same
        	// entry.
        	ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub()
			{
				@Override
				public boolean OnAskUserForSendSMS(AK_Message.TYPE msg_type)
				{
					AskUserForSendSMSFragment dlg_frdg = AskUserForSendSMSFragment.newInstance(msg_type);
					dlg_frdg.show(getSupportFragmentManager(), "ExpanderActivity");
					return true;
				}
			};
			m_Model.add_AkObjectCallback("ExpanderActivity", ak_obj_cb);
        }
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("ExpanderActivity", "onRause");
		if (m_Model != null) m_Model.rem_AkObjectCallback("ExpanderActivity");
	}
	
	@Override
	public void onDestroy()
	{
		Log.d("ExpanderActivity", "Destroyed");
		super.onDestroy();
	}
	
	@Override
	public boolean isTablet()
	{
		return false;
	}
	
	@Override
	public void onAllRefresh(boolean strong)
	{
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container2);
		if (frag != null && frag instanceof IActivityCallback.IFragmentRefreshable)
		{
			IActivityCallback.IFragmentRefreshable frag_itf = (IActivityCallback.IFragmentRefreshable) frag;
			frag_itf.onRefreshState();
		}
		// On versions before Honeycomb, a strong refresh restarts the activity with its own
		// intent, since Activity.recreate is not available there.
		if (strong && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			this.finish();
			this.startActivity(this.getIntent());
		}
	}
	
	@Override
	public void onSetTitle(String title)
	{
		// A null title falls back to the app name, and the chosen title is kept in mLastSetTitle.
		mLastSetTitle = title != null ? title
				: getResources().getString(R.string.app_name);
		
		setTitle(mLastSetTitle);
	}

	@Override
	public void onSelfDetailsFinish()
	{
		finish();
	}
}
