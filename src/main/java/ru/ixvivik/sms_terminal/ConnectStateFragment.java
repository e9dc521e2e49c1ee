/*
 * Shows the model's AK_Object as two status sections: the internet channel state, and the list of
 * SMS phones with a balance for one of them. onCreate registers a model callback under the key
 * "ConnectStateFragment", and onDestroy removes it. The callback, onResume and onRefreshState all
 * end in reloadAll, which redraws every view from the current object. A balance variant below zero
 * means "use the work phone", and a value of zero or more is a chosen list position. Clicking a
 * list row or toggling the checkbox changes the variant through setBalanceVariant and then asks
 * the activity to refresh through onAllRefresh(true).
 */
package ru.ixvivik.sms_terminal;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ConnectStateFragment extends Fragment implements IActivityCallback.IFragmentRefreshable
{
 /**
  * Starts as the stub so that calls made before onAttach or after onDetach have a target; onAttach
  * replaces it with the host activity.
  */
 private IActivityCallback.IDetailsActivityCallback mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
 private ApplicationModel m_Model;
 private TextView m_inet_channel_header;
 private TextView m_inet_channel_name;
 private TextView m_inet_channel_st;
 private TextView m_sms_channel_header;
 private ListView m_phones_list;
 private CheckBox m_check_work_ph_balance;
 private TextView m_balance_header;
 private TextView m_balance;
 private View     m_balance_frame;
 private Button   m_balance_btn;

 @Override
 public void onAttach(Context context)
 {
  super.onAttach(context);
  // The host activity must implement IDetailsActivityCallback, otherwise attaching fails with
  // IllegalStateException.
  if(!(context instanceof IActivityCallback.IDetailsActivityCallback))
      throw new IllegalStateException("Activity must implement fragment's callbacks.");
  mActivityCallback=(IActivityCallback.IDetailsActivityCallback)context;
 }

 @Override
 public void onDetach()
 {
  super.onDetach();
  mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
 }
 
 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  Log.d("ConnectStateFragment","Created");
  // A retained instance keeps m_Model and its registered callback across activity recreation, so
  // onCreate registers the callback once while onCreateView rebuilds the views.
  setRetainInstance(true);
  m_Model = CreatorApplication.getModel();
  if(m_Model==null) return;
  ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub()
   {
    public void OnChangeSettingsOrStates()
     {
      // The phone list is refilled before redrawing, so its rows match the object's current
      // phones.
      AK_Object ak_obj = (m_Model!=null)?m_Model.get_AK_Object():null;
      if(ak_obj!=null && m_phones_list!=null)
        { ((SmsChannelAdapter)m_phones_list.getAdapter()).setAll(ak_obj); }
      reloadAll();
     }
    public void OnNewExchangeEvent(AK_Object.LogRecord log_rec,boolean new_msg_signal)
     { reloadAll(); }
    public void OnChangeConnectSignal(boolean connected)
     { reloadAll(); }
   };
  // The same key is passed to rem_AkObjectCallback in onDestroy.
  m_Model.add_AkObjectCallback("ConnectStateFragment",ak_obj_cb);
 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
 {
  Log.d("ConnectStateFragment","CreateView");
  // Read once to set the initial list mode and checkbox; the listeners below re-read the model
  // each time they fire.
  final AK_Object ak_object = (m_Model!=null)?m_Model.get_AK_Object():null;
  View rootView = inflater.inflate(R.layout.tabframe_network_state, container, false);
  m_inet_channel_header = (TextView) rootView.findViewById(R.id.inet_channel_header);
  m_inet_channel_name = (TextView) rootView.findViewById(R.id.inet_channel_name);
  m_inet_channel_st = (TextView) rootView.findViewById(R.id.inet_channel_st);
  m_sms_channel_header = (TextView) rootView.findViewById(R.id.sms_channel_header);
  m_phones_list = (ListView) rootView.findViewById(R.id.phones_list);
  if(m_phones_list!=null)
  {
   SmsChannelAdapter adapter = new SmsChannelAdapter(getActivity());
   m_phones_list.setAdapter(adapter);
   if(ak_object!=null)
     { setBalanceVariant(ak_object.get_Balance_Variant()); }
   else
     { setBalanceVariant(-1); }
   AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener()
    {
     public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) 
      {
       AK_Object ak_obj = (m_Model!=null)?m_Model.get_AK_Object():null;
       if(ak_obj==null) return;
       // The clicked position becomes the balance phone index, unless the checkbox is checked,
       // which keeps -1 (the work phone). For example, tapping the third row with the box
       // unchecked sets variant 2.
       int balance_var=position;
       if(m_check_work_ph_balance!=null && m_check_work_ph_balance.isChecked())
         { balance_var=-1; }
       setBalanceVariant(balance_var);
       mActivityCallback.onAllRefresh(true);
      }
    };
   m_phones_list.setOnItemClickListener(oicl);
  }
  m_check_work_ph_balance = (CheckBox) rootView.findViewById(R.id.check_work_ph_balance);
  if(m_check_work_ph_balance!=null)
  {
   if(ak_object!=null)
     { m_check_work_ph_balance.setChecked(ak_object.get_Balance_Variant()<0); }
   else
     { m_check_work_ph_balance.setChecked(true); }
   CompoundButton.OnCheckedChangeListener ochchl = new CompoundButton.OnCheckedChangeListener()
    {
     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
       Log.d("ConnectStateFragment","onCheckedChanged - "+String.valueOf(isChecked));
       AK_Object ak_obj = (m_Model!=null)?m_Model.get_AK_Object():null;
       if(ak_obj!=null)
        {
         // Unchecking turns the work phone's index into an explicit variant, so the selectable
         // list starts on the work phone; checking sets -1 again.
         int balance_var=-1;
         if(!isChecked) balance_var=ak_obj.get_WorkPhone();
         setBalanceVariant(balance_var);
         mActivityCallback.onAllRefresh(true);
        }
       else
        {
         // With no AK_Object the box cannot stay unchecked. setChecked(true) fires this listener
         // again, but buttonView is then checked, so the loop stops after one pass.
         if(!buttonView.isChecked())
          {
           buttonView.setChecked(true);
           setBalanceVariant(-1);
           mActivityCallback.onAllRefresh(true);
          }
        }
      }
    };
   m_check_work_ph_balance.setOnCheckedChangeListener(ochchl);
  }
  m_balance_header = (TextView) rootView.findViewById(R.id.balance_header);
  m_balance = (TextView) rootView.findViewById(R.id.balance);
  m_balance_frame = rootView.findViewById(R.id.balance_frame);
  m_balance_btn = (Button) rootView.findViewById(R.id.balance_btn);
  final View.OnClickListener ocl_balance_btn = new View.OnClickListener()
   {
    @Override
    public void onClick(View v)
     {
      AK_Object ak_obj = (m_Model!=null)?m_Model.get_AK_Object():null;
      if(ak_obj==null || m_phones_list==null) return;
      // A request is made only for a ready object with a work phone, which also gates the button's
      // enabled state in reloadAll.
      if(!ak_obj.is_Ready() || ak_obj.get_WorkPhone()<0) return;
      int balance_var = ak_obj.get_Balance_Variant();
      // The variant is zero-based, so the list position is passed as variant+1; for example,
      // variant 0 passes 1. A negative variant uses the no-argument GetBalance.
      if(balance_var>=0) { ak_obj.GetBalance(balance_var+1); }
      else               { ak_obj.GetBalance(); }
      reloadAll();
     }
   };
  if(m_balance_btn!=null) m_balance_btn.setOnClickListener(ocl_balance_btn);
  return rootView;
 }
 
 @Override
 public void onResume()
 {
  super.onResume();
  Log.d("ConnectStateFragment","Resume");
  AK_Object ak_object=null;
  if(m_Model!=null)
   {
    ak_object = m_Model.get_AK_Object();
    m_Model.OnStopSignal();
   }
  // The adapter is refilled on resume because onCreateView creates a new, empty adapter.
  if(ak_object!=null && m_phones_list!=null)
    { ((SmsChannelAdapter)m_phones_list.getAdapter()).setAll(ak_object); }
  reloadAll();
 }

 @Override
 public void onDestroy()
 {
  Log.d("ConnectStateFragment","Destroyed");
  if(m_Model!=null)
   {
    m_Model.OnStopSignal();
    // Unregisters the callback added in onCreate, so the model no longer calls into this fragment.
    m_Model.rem_AkObjectCallback("ConnectStateFragment");
   }
  super.onDestroy();
 }

 private class SmsChannelAdapter extends ArrayAdapter<String>
 {
  /**
   * Row layout to inflate; setBalanceVariant switches it through setSelectableVariant.
   */
  private int m_item_resource_id;

  public SmsChannelAdapter(Context context)
   {
    super(context,android.R.layout.simple_list_item_1);
    m_item_resource_id = android.R.layout.simple_list_item_1;
   }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
   {
    Log.d("ConnectStateFragment","getView("+String.valueOf(position)+"..)");
    Log.d("ConnectStateFragment","m_item_resource_id="+String.valueOf(m_item_resource_id));
    // A recycled row of the other variant's layout is not reused.
    if(convertView==null || !Integer.valueOf(m_item_resource_id).equals(convertView.getTag()))
      { convertView = LayoutInflater.from(getContext()).inflate(m_item_resource_id,null); convertView.setTag(m_item_resource_id); }
    AK_Object ak_obj = (m_Model!=null)?m_Model.get_AK_Object():null;
    TextView tv=(TextView)convertView.findViewById(android.R.id.text1);
    tv.setText(getItem(position));
    // When the SMS channel is available and a work phone is set, the work phone row is cyan and
    // the others are white. Otherwise every row is grey and clickable, and a clickable row view
    // takes its own clicks, so the list's item-click listener does not get them.
    if(m_Model.IsAvailableSMSChannel() && ak_obj!=null && ak_obj.get_WorkPhone()>=0)
     {
      if(position>=0 && ak_obj.get_WorkPhone()==position)
        { tv.setTextColor(0xff00ffff); }
      else
        { tv.setTextColor(0xffffffff); }
      convertView.setClickable(false);
     }
    else
     {
      tv.setTextColor(0xff888888);
      convertView.setClickable(true);
     }
    return convertView;
   }

  public void setAll(AK_Object ak_object)
   {
    // Numbers are added in phone index order, so a row position equals the phone index used by the
    // variant and by get_WorkPhone.
    clear();
    if(ak_object!=null)
      for(int i=0;i<ak_object.get_PhoneCount();i++)
        { add(ak_object.get_Phone(i).get_PhoneNumber()); }
   }
  public void setSelectableVariant(boolean sel_variant)
   {
    if(sel_variant)
      { m_item_resource_id = R.layout.list_item_selectable; }
    else
      { m_item_resource_id = android.R.layout.simple_list_item_1; }
   }
 }    // SmsChannelAdapter

 protected void setBalanceVariant(int balance_var)
  {
   AK_Object ak_obj = (m_Model!=null)?m_Model.get_AK_Object():null;
   // The value returned by set_Balance_Variant replaces the requested one, so the list shows what
   // the object accepted.
   if(ak_obj!=null) balance_var = ak_obj.set_Balance_Variant(balance_var);
   if(m_phones_list!=null)
    {
     SmsChannelAdapter adapter=(SmsChannelAdapter)m_phones_list.getAdapter();
     // Changing the layout id makes getView's tag check inflate new rows in the other style.
     adapter.setSelectableVariant(balance_var>=0);
     if(balance_var>=0)
      {
       Log.d("ConnectStateFragment","selectable variant");
       m_phones_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
       // Single-choice mode marks the chosen phone row as checked; the simple variant clears the
       // choice mode instead.
       m_phones_list.setItemChecked(balance_var,true);
       m_phones_list.setClickable(false);
      }
     else
      {
       Log.d("ConnectStateFragment","simple variant");
       m_phones_list.setChoiceMode(ListView.CHOICE_MODE_NONE);
       m_phones_list.setClickable(true);
      }
    }
  }

 @Override
 public void onRefreshState()
  {
   reloadAll();
  }

 private void reloadAll()
 {
  Log.d("ConnectStateFragment","reloadAll");
  final AK_Object ak_object = (m_Model!=null)?m_Model.get_AK_Object():null;
  // Without an AK_Object there is nothing to show, so the activity is told to finish the details
  // view and no view is touched.
  if(ak_object==null)
   { mActivityCallback.onSelfDetailsFinish(); return; }
  // Defaults are disabled, grey and hidden. An enabled net channel is shown: connected gives green
  // "connected", server enabled gives red "reconnection", and otherwise it stays grey "disabled"
  // but visible.
  int state_res_id=R.string.channel_disabled;
  int channel_color=0xff888888;
  int visiable=View.GONE;
  if(ak_object.is_NetEnable())
   {
    visiable=View.VISIBLE;
    if(ak_object.is_NetConnected())
     {
      state_res_id=R.string.channel_connected;
      channel_color=0xff00ff00;
     }
    else if(m_Model.is_ServerEnable())
     {
      state_res_id=R.string.channel_reconnection;
      channel_color=0xffff0000;
     }
   }
  if(m_inet_channel_header!=null)
   {
    m_inet_channel_header.setVisibility(visiable);
   }
  if(m_inet_channel_name!=null)
   {
    m_inet_channel_name.setTextColor(channel_color);
    m_inet_channel_name.setVisibility(visiable);
   }
  if(m_inet_channel_st!=null)
   {
    m_inet_channel_st.setText(state_res_id);
    m_inet_channel_st.setTextColor(channel_color);
    m_inet_channel_st.setVisibility(visiable);
   }
  // The SMS header, phone list, checkbox and all balance views share one visibility and are shown
  // only when there is at least one phone.
  visiable=(ak_object.get_PhoneCount()>0)?View.VISIBLE:View.GONE;
  if(m_sms_channel_header!=null)
   {
    m_sms_channel_header.setVisibility(visiable);
   }
  if(m_phones_list!=null)
   {
    m_phones_list.setVisibility(visiable);
    if(visiable==View.VISIBLE)
      { ((SmsChannelAdapter)m_phones_list.getAdapter()).notifyDataSetChanged(); }
   }
  int balance_var = ak_object.get_Balance_Variant();
  if(m_check_work_ph_balance!=null)
   {
    m_check_work_ph_balance.setVisibility(visiable);
   }
  if(m_balance_header!=null)
   {
    m_balance_header.setVisibility(visiable);
    if(visiable==View.VISIBLE)
     {
      // A negative variant uses the work phone. An index outside the phone count gives an empty
      // number; for example, work phone 1 with 3 phones shows phone 1's number.
      int ph = (balance_var<0)?ak_object.get_WorkPhone():balance_var;
      String ph_number=(ph>=0 && ak_object.get_PhoneCount()>ph)?
                        ak_object.get_Phone(ph).get_PhoneNumber()
                       :
                        "";
      // Only a null number from the phone gets the placeholder text; an out-of-range index keeps
      // the empty string.
      if(ph_number==null) ph_number="(Нет рабочего номера)";
      m_balance_header.setText(getResources().getString(R.string.ph_number_g)+" "+ph_number);
     }
   }
  if(m_balance!=null)
   {
    m_balance.setVisibility(visiable);
    if(visiable==View.VISIBLE)
     {
      int ph = (balance_var<0)?ak_object.get_WorkPhone():balance_var;
      if(ph>=0 && ak_object.get_PhoneCount()>ph)
        { m_balance.setText(ak_object.get_Phone(ph).get_Balance()); }
      else
        { m_balance.setText(null); }
     }
   }
  if(m_balance_frame!=null)
   {
    m_balance_frame.setVisibility(visiable);
   }
  if(m_balance_btn!=null)
   {
    // Enabled only when the SMS channel is available, the object is ready and a work phone is set,
    // which matches the click handler's checks.
    m_balance_btn.setEnabled(m_Model.IsAvailableSMSChannel()
                              && ak_object.is_Ready() && ak_object.get_WorkPhone()>=0);
   }
 }
}
