/*
 * Shows a dialog that arms or disarms either every part of the model's AK_Object or one parts
 * group, chosen by the index newInstance stores in the arguments. onCreate registers a model
 * callback that closes the dialog on any settings or state change, and onDestroy removes it. The
 * dialog message names the target: "all", or the group name followed by its 1-based part numbers
 * taken from the group's bit mask. Each button checks again that the object is ready, shows a
 * toast, sends Arm or DisArm and closes the dialog.
 */
package ru.ixvivik.sms_terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ControlArmFragment extends DialogFragment
{
    private IActivityCallback mActivityCallback = IActivityCallback.ActivityCallbackStub;
    private ApplicationModel m_Model;
    private int    m_elem_idx;
    private Button m_arm_button;
    private Button m_disarm_button;
 
    /**
     * -1 means every part and any other value is a parts group index; it is stored under
     * "ElementIndex", which loadElementIndex reads.
     */
    public static ControlArmFragment newInstance(int id)
     {
      Bundle args = new Bundle();
      args.putInt("ElementIndex",id);
      ControlArmFragment frag = new ControlArmFragment();
      frag.setArguments(args);
      return frag;
     }

 
    @Override
    public void onAttach(Context context)
    {
     super.onAttach(context);
     // The host activity must implement IActivityCallback, otherwise attaching fails with
     // IllegalStateException.
     if(!(context instanceof IActivityCallback))
         throw new IllegalStateException("Activity must implement fragment's callbacks.");
     mActivityCallback=(IActivityCallback)context;
    }
    @Override
    public void onDetach()
    {
     super.onDetach();
     mActivityCallback = IActivityCallback.ActivityCallbackStub;
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
     super.onCreate(savedInstanceState);
     Log.d("ControlArmFragment","Created");
     m_Model = CreatorApplication.getModel();
     if(m_Model!=null)
      {
       m_Model.OnStopSignal();
       ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub()
        {
         public void OnChangeSettingsOrStates()
          {
           // Any settings or state change closes the dialog, so the target text it shows cannot
           // stay out of date.
           ControlArmFragment.this.dismiss();
          }
        };
       m_Model.add_AkObjectCallback("ControlArmFragment",ak_obj_cb);
      }
    }
 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
     // -2 means there is no AK_Object. -1 means all parts, and is also the default when the
     // argument is missing.
     m_elem_idx = loadElementIndex();
     if(m_elem_idx==-2) dismiss();
     final AK_Object ak_object = (m_Model!=null)?m_Model.get_AK_Object():null;
     if(ak_object==null || !ak_object.is_Ready()) dismiss();
     LayoutInflater inflater = getActivity().getLayoutInflater();
     View v = inflater.inflate(R.layout.fragment_arm_disarm,null);
     m_arm_button = (Button) v.findViewById(R.id.arm_button);
     final View.OnClickListener ocl_arm_button = new View.OnClickListener()
      {
       @Override
       public void onClick(View v)
        {
         AK_Object ak_obj = (m_Model!=null)?m_Model.get_AK_Object():null;
         if(ak_obj!=null && ak_obj.is_Ready())
          {
           // -1 arms the whole object; otherwise only a group that get_PartsGroup actually returns
           // is armed.
           if(m_elem_idx==-1)
            {
             Toast.makeText(getActivity(),"Постановка всех разделов",Toast.LENGTH_LONG).show();
             ak_obj.Arm();
            }
           else
            {
             AK_Object.IAkPartsGroup pg = ak_obj.get_PartsGroup(m_elem_idx);
             if(pg!=null)
              {
               // The group is shown 1-based, so index 0 appears as "№ 1".
               CharSequence text="Постановка группы разделов № "+String.valueOf(m_elem_idx+1);
               Toast.makeText(getActivity(),text,Toast.LENGTH_LONG).show();
               pg.Arm();
              }
            }
          }
         // The dialog closes after the click whether or not a command was sent.
         ControlArmFragment.this.dismiss();
        }
      }; 
     if(m_arm_button!=null) m_arm_button.setOnClickListener(ocl_arm_button);
     m_disarm_button = (Button) v.findViewById(R.id.disarm_button);
     final View.OnClickListener ocl_disarm_button = new View.OnClickListener()
      {
       @Override
       public void onClick(View v)
        {
         AK_Object ak_obj = (m_Model!=null)?m_Model.get_AK_Object():null;
         if(ak_obj!=null && ak_obj.is_Ready())
          {
           // Same choice as for arming: -1 disarms everything, otherwise only the returned group.
           if(m_elem_idx==-1)
            {
             Toast.makeText(getActivity(),"Снятие всех разделов",Toast.LENGTH_LONG).show();
             ak_obj.DisArm();
            }
           else
            {
             AK_Object.IAkPartsGroup pg = ak_obj.get_PartsGroup(m_elem_idx);
             if(pg!=null)
              {
               CharSequence text="Снятие группы разделов № "+String.valueOf(m_elem_idx+1);
               Toast.makeText(getActivity(),text,Toast.LENGTH_LONG).show();
               pg.DisArm();
              }
            }
          }
         ControlArmFragment.this.dismiss();
        }
      };
     if(m_disarm_button!=null) m_disarm_button.setOnClickListener(ocl_disarm_button);
     String msg="";
     if(m_elem_idx==-1)
      {
       msg = getResources().getString(R.string.all_);
      }
     else if(ak_object!=null && m_elem_idx>=0 && m_elem_idx<ak_object.get_PartsGroupCount())
      {
       AK_Object.IAkPartsGroup pg = ak_object.get_PartsGroup(m_elem_idx);
       if(pg!=null)
        {
         msg = pg.get_Name();
         msg += " (";
         // Bit i of the mask marks part i as a member, and only bits below get_PartsCount are
         // checked. For mask 0b101 with 3 parts, the text becomes "Name (" + parts label +
         // ":1,3)".
         long parts_mask=pg.get_PartsMask();
         String elem_subtxt="";
         for(int i=0;i<ak_object.get_PartsCount();i++)
          {
           if((1L<<i&parts_mask)!=0)
            {
             if(elem_subtxt.length()==0)
               { msg += getResources().getString(R.string.parts_)+":"; }
             else
               { elem_subtxt += ","; }
             elem_subtxt += String.valueOf(i+1);
            }
          }
         msg += elem_subtxt;
         msg += ")";
        }
      }
     AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
     builder.setTitle(R.string.ar_arm_disarm);
     builder.setMessage(msg);
     builder.setView(v);
     // The cancel listener is empty; the dialog closes through the button's default handling.
     builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener()
      {
       @Override
       public void onClick(DialogInterface dialog,int which)
        {
        }
      });
     return builder.create();
    }
 
    @Override
    public void onDestroy()
    {
     Log.d("ControlArmFragment","Destroyed");
     if(m_Model!=null)
      {
       m_Model.OnStopSignal();
       m_Model.rem_AkObjectCallback("ControlArmFragment");
      }
     super.onDestroy();
    }
 
    private int loadElementIndex()
    {
     // Returns -2 before reading the arguments when the model or its object is missing.
     AK_Object ak_obj = (m_Model!=null)?m_Model.get_AK_Object():null;
     if(ak_obj!=null)
      {
       Bundle args = getArguments();
       if(args!=null) { return args.getInt("ElementIndex",-1); }
      }
     return -2;
    }
}    // class ControlArmFragment
