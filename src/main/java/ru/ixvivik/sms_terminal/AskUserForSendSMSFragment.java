/*
 * Yes/no dialog asking whether an SMS of a given message type may be sent; the answer goes to the
 * current object's AnswerUserForSendSMS. The type travels through the fragment arguments as an
 * enum ordinal and is restored in onCreateDialog. An Unknown type or a missing model closes the
 * dialog. onCreate and onDestroy each call the model's OnStopSignal.
 */
package ru.ixvivik.sms_terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import ru.ixvivik.sms_terminal.model.AK_Message;
import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class AskUserForSendSMSFragment extends DialogFragment {
    private IActivityCallback   mActivityCallback   = IActivityCallback.ActivityCallbackStub;

    private ApplicationModel m_Model;

    /**
     * Stays Unknown if no arguments were set, which makes onCreateDialog dismiss the dialog.
     */
    private AK_Message.TYPE m_msg_type = AK_Message.TYPE.Unknown;

    public static AskUserForSendSMSFragment newInstance(AK_Message.TYPE msg_type) {
        Bundle args = new Bundle();
        // Stored as an ordinal and mapped back with values() in onCreateDialog, so the mapping
        // depends on the enum's declaration order being the same at both points.
        args.putInt("MessageType", msg_type.ordinal());

        AskUserForSendSMSFragment frag = new AskUserForSendSMSFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        // Always call the superclass so it can save a reference to the activity.
        super.onAttach(context);
        if (!(context instanceof IActivityCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mActivityCallback = (IActivityCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivityCallback = IActivityCallback.ActivityCallbackStub;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AskUserForSendSMSFragment", "Created");

        this.m_Model = CreatorApplication.getModel();
        if (this.m_Model != null) {
            this.m_Model.OnStopSignal();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // A missing key falls back to Unknown's ordinal, which leads to dismissal below.
            int msg_type_int = args.getInt("MessageType", AK_Message.TYPE.Unknown.ordinal());
            AK_Message.TYPE[]   types = AK_Message.TYPE.values();
            this.m_msg_type = types[msg_type_int];
        }

        // Either condition means there is nothing to answer, so the dialog is closed.
        if ((this.m_Model == null) || this.m_msg_type == AK_Message.TYPE.Unknown) {
            this.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.send_sms_from_terminal_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.send_sms_from_terminal_msg_text);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnswerUserForSendSMS(true);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining is reported too, with allow set to false, rather than leaving the
                // object without an answer.
                AnswerUserForSendSMS(false);
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        Log.d("AskUserForSendSMSFragment", "Destroyed");

        if (this.m_Model != null) {
            this.m_Model.OnStopSignal();
        }

        super.onDestroy();
    }

    private void AnswerUserForSendSMS(boolean allow) {
        AK_Object   object = null;
        if (m_Model != null) {
            object = m_Model.get_AK_Object();
        }
        if (object != null) {
            // Both buttons end here, and nothing is reported when the model has no current object.
            // This dialog always passes an empty string as the third argument.
            object.AnswerUserForSendSMS(m_msg_type, allow, "");
        }
    }
}
