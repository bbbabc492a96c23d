/*
 * Shows list dialogs for reporting abuse. reportFeed and reportComment open a reason picker whose
 * choice is posted as a report request for the given resource type and uid, with a toast on
 * success. showActionSheet instead hands a reason number to the caller's callback. Every method
 * gets its activity through getActivity, whose result is used without a null check, so it must not
 * be null.
 */
package com.seldarex.venus.ui.widget.actionsheet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.HelpRequest;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.common.BaseFragment;
import com.seldarex.venus.util.UiUtils;

public class ActionSheet {

    private static final String TAG = ActionSheet.class.getSimpleName();

    public interface OnActionSelected {
        public void onActionSelected(int index);
    }

    private BaseActivity activity;
    /**
     * No shown code assigns this field, so getActivity returns the constructor's activity unless
     * that activity was null.
     */
    private BaseFragment fragment;

    public ActionSheet(BaseActivity activity) {
        this.activity = activity;
    }

    private BaseActivity getActivity() {
        return activity != null ? activity : fragment != null ? fragment.getBaseActivity() : null;
    }

    private void showReportDialog(final int type, final String uid) {
        CharSequence[] items = new CharSequence[]{getActivity().getString(R.string.report_ads),
                getActivity().getString(R.string.report_offence), getActivity().getString(R.string.report_malicious_cheat),
                getActivity().getString(R.string.report_renshenggongji), getActivity().getString(R.string.report_weifanguiding),
                getActivity().getString(R.string.report_others)};
        Dialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(getActivity().getString(R.string.report))
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int atype;
                        // Maps the tapped index to a report code: indices 0 to 4 become 1 to 5 and
                        // index 5, the last item, becomes 9, so the third item sends 3; the range
                        // check drops any other index.
                        if (which >= 0 && which <= 5) {
                            if (which == 5) {
                                atype = 9;
                            } else {
                                atype = which + 1;
                            }
                            sendReport(type, uid, atype);
                        }
                    }
                }).create();
        // Cancelling or tapping outside dismisses the dialog without calling onClick, so nothing
        // is sent.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void sendReport(int type, String uid, int atype) {
        // Runs with no waiting indicator and no error message, and with a null error listener a
        // failed report shows nothing; only success produces the report_ok toast.
        HelpRequest helpRequest = new HelpRequest(HelpRequest.USERS_MISCSHELPS_ABUSES);
        helpRequest.showErrMsg = false;
        helpRequest.showWaiting = false;
        helpRequest.setRes_type(type);
        helpRequest.setRes_uid(uid);
        helpRequest.setAtype(atype);
        helpRequest.post(getActivity(), new BaseRequest.SuccessListener() {

            @Override
            public void onSuccess(ApiModels.BaseResponse t) {
                UiUtils.showToast(getActivity(), getActivity().getString(R.string.report_ok));
            }
        }, null, getClass().getSimpleName());
    }

    public void showActionSheet(final OnActionSelected onActionSelected) {
        CharSequence[] items = new CharSequence[]{getActivity().getString(R.string.abuses_type_rsgj), getActivity().getString(R.string.abuses_type_offence),
                getActivity().getString(R.string.abuses_type_ads), getActivity().getString(R.string.abuses_type_wfgd),
                getActivity().getString(R.string.abuses_type_cheat), getActivity().getString(R.string.abuses_type_others)};
        Dialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(getActivity().getString(R.string.title_name))
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the 1-based position in this list, so the last item gives 6, not
                        // the 9 the report dialog sends for its last item.
                        if (which >= 0 && which <= 5) {
                            onActionSelected.onActionSelected(which + 1);
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The resource type comes from ApiModels, and the uid is sent unchanged as the resource uid.
     */
    public void reportFeed(String uid) {
        showReportDialog(ApiModels.ABUSES_RES_TYPE_FEED, uid);
    }

    public void reportComment(String uid) {
        showReportDialog(ApiModels.ABUSES_RES_TYPE_COMMENT, uid);
    }
}
