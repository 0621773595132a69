/*
 * Wraps a context's transient UI. Each show method first clears the previous instance of its kind,
 * then stores the new one. The dismiss methods null their field, so repeated calls do nothing. The
 * alert overloads narrow down to a single method, with an empty cancel action supplied when none
 * is given. Both buttons and a cancel clear the stored alert before running their callback.
 */
package de.lanbera.airid.howto.pinlogin.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * <p>
 * Keeps the progress dialog, the alert dialog and the toast in one place, so that at most one of
 * each is shown at a time and all of them can be dismissed together with {@link #dismissAll()}.
 * </p>
 */
public class DialogHelper
{
    private final Context context;

    /**
     * Null whenever no progress dialog is showing; setProgressMessage relies on this to ignore
     * calls.
     */
    private ProgressDialog progressDialog = null;
    private AlertDialog alertDialog = null;
    private Toast toast = null;

    public DialogHelper(Context context)
    {
        this.context = context;
    }

    public void showProgressDialog(Integer title)
    {
        dismissProgressDialog();

        progressDialog = new ProgressDialog(context);
        // Not cancelable, so only dismissProgressDialog or dismissAll can close it.
        progressDialog.setCancelable(false);
        // The Integer title is unboxed to a resource id, so a null title throws.
        progressDialog.setTitle(title);
        progressDialog.show();
    }

    public void showProgressDialogWithMessage(Integer title, Integer message)
    {
        showProgressDialog(title);
        // The dialog must exist before the message is set, otherwise setProgressMessage would
        // ignore it.
        setProgressMessageRes(message);
    }

    public void setProgressMessageRes(Integer message)
    {
        setProgressMessage(context.getString(message));
    }

    public void setProgressMessage(String message)
    {
        if (progressDialog != null)
        {
            progressDialog.setMessage(message);
        }
    }

    public void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void dismissAll()
    {
        dismissProgressDialog();
        cancelToast();
        dismissAlertDialog();
    }

    public void showAlertDialog(Integer title,
                                Integer messageID,
                                Integer positiveRes,
                                final Runnable positive,
                                Integer negativeRes)
    {
        // Resolves the message resource, then delegates to the String overload.
        showAlertDialog(title, context.getString(messageID), positiveRes, positive, negativeRes);
    }

    public void showAlertDialog(Integer title,
                                String message,
                                Integer positiveRes,
                                final Runnable positive,
                                Integer negativeRes)
    {
        // A no-op cancel keeps onCancel non-null, so the listeners below can call run without
        // checks.
        showAlertDialog(title, message, positiveRes, positive, negativeRes, new Runnable()
        {
            @Override
            public void run()
            {

            }
        });
    }

    public void showAlertDialog(Integer title,
                                String message,
                                Integer positiveRes,
                                final Runnable onPositive,
                                Integer negativeRes,
                                final Runnable onCancel)
    {

        dismissAlertDialog();
        alertDialog = new AlertDialog.Builder(context).setMessage(message)
                .setTitle(title)
                .setPositiveButton(positiveRes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The field is cleared before the callback, so an alert the callback opens
                        // stays stored and is not dismissed afterwards.
                        dismissAlertDialog();
                        onPositive.run();
                    }
                })
                .setNegativeButton(negativeRes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismissAlertDialog();
                        onCancel.run();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // A back press or outside tap counts as the negative choice and runs the
                        // same onCancel.
                        dismissAlertDialog();
                        onCancel.run();
                    }
                })
                .create();
        alertDialog.show();
    }

    public void showToast(Integer message)
    {
        cancelToast();
        // The Integer is unboxed to the resource-id overload of makeText.
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    @Deprecated
    public void showToast(String message)
    {
        cancelToast();
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    private void cancelToast()
    {
        if (toast != null)
        {
            // Cancelling removes the old toast, whether showing or queued, before the new one is
            // shown.
            toast.cancel();
            toast = null;
        }
    }

    private void dismissAlertDialog()
    {
        if (alertDialog != null)
        {
            // Nulling the field marks no alert as showing, so later dismiss calls do nothing.
            alertDialog.dismiss();
            alertDialog = null;
        }
    }
}
