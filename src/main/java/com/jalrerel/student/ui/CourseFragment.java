/*
 * Shows the user's subscriptions and lets them pay an installment with an activation key. It also
 * links to subscribing to more and to the cancellation policy. onStart calls init every time, so
 * the ViewHolder, listeners and adapter are rebuilt and the list is reloaded on each start.
 * loadSubscriptions fetches the profile's subscriptions, copies product tags onto them and fills
 * the adapter. Tapping an item opens an ActivationKeyDialog, and the key is sent through
 * payEMI_V3. handleActivationCompleted then shows a summary or an error. _dialog is shared so that
 * the back handler and the success handler can close the key dialog.
 */
package com.jalrerel.student.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jalrerel.student.R;
import com.jalrerel.student.adapters.SubscriptionNoScrollAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.WaitDialog;
import com.jalrerel.student.components.BackableFragment;
import com.jalrerel.student.components.DialogBase;
import com.jalrerel.student.components.SubscribeView;
import com.jalrerel.student.dialogs.ActivationKeyDialog;
import com.jalrerel.student.dto.ActivationInfo;
import com.jalrerel.student.dto.ActivationResult;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.ContactInfo;
import com.jalrerel.student.dto.ProductBase;
import com.jalrerel.student.dto.Profile;
import com.jalrerel.student.dto.SubscriptionSummary;
import com.jalrerel.student.service.ApiClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CourseFragment extends BackableFragment {

    private SubscriptionNoScrollAdapter _adapter;
    private ViewHolder _viewHolder;
    private DialogBase _dialog;

    private final String ERROR_INVALID_COUPON = "INVALID_COUPON";

    public CourseFragment() {
    }

    public static CourseFragment newInstance() {
        return new CourseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_course, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called with true here and with false in onStop, so the two calls pair around the time
        // the fragment is started.
        SubscribeView.hideIfExist(getActivity(), true);
        init();
    }

    @Override
    public void onStop() {
        super.onStop();
        SubscribeView.hideIfExist(getActivity(), false);
    }

    /**
     * Returns true only when it consumed the back press by closing an open key dialog, and false
     * otherwise.
     */
    @Override
    public boolean onBackButtonPressed(){
        boolean result = false;
        if(_dialog != null && _dialog.isShown()){
            _dialog.close();
            result = true;
        }
        return result;
    }

    private void init(){
        AppUtils.loggingContext(getActivity(), ()->{
            // getView() is available here because onStart runs after onCreateView has returned the
            // layout.
            _viewHolder = new ViewHolder(getView());
            _viewHolder.btn_skip.setOnClickListener( (View view)-> {
                    getActivity().getSupportFragmentManager().popBackStack();
            });
            _viewHolder.btn_subscribe.setOnClickListener( (View view)-> {
                    Intent intent = new Intent(getActivity(), SyllabusListingActivity.class);
                    // Passes this class's name to SyllabusListingActivity under the "TAG" extra.
                    intent.putExtra("TAG", CourseFragment.class.getName());
                    startActivity(intent);
            });
            // A default link is set first and replaced only if the contact info has a non-blank
            // cancellationPolicyUrl. A click that comes before that callback uses the default.
            _viewHolder.lnk_cancellation_policy.setTag("https://app.example/cancellation-policy/index.html");
            DataManager.getContactInfo(getActivity(), (ContactInfo info)->{
                if(info != null &&
                        info.cancellationPolicyUrl != null &&
                        info.cancellationPolicyUrl.trim().length() > 0){
                    _viewHolder.lnk_cancellation_policy.setTag(info.cancellationPolicyUrl);
                }
            });
            _viewHolder.lnk_cancellation_policy.setOnClickListener((View view)->{
                openBrowser(view.getTag().toString());
            });
            _adapter = new SubscriptionNoScrollAdapter(getActivity(), _viewHolder.vw_items, (SubscriptionSummary product)->{
                payEmiNow(product);
            });
            loadSubscriptions();
        });
    }

    private void openBrowser(String url){
        try {
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "https://" + url;
            }
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        }catch(Exception ex){
            AppUtils.logError(getActivity(), ex);
        }
    }

    /**
     * Opens the key dialog for the tapped subscription. A positive press with a non-blank key
     * calls the three-argument overload with the product id, and a blank key only shows a toast.
     * The dialog is kept in _dialog so the back handler and the success path can close it.
     */
    private void payEmiNow(SubscriptionSummary product){
        AppUtils.loggingContext(getActivity(), ()->{
            _dialog = new ActivationKeyDialog(getActivity()).attachEventListener((DialogBase dbase, int button, Object argument) -> {
                if (DialogInterface.BUTTON_POSITIVE == button) {
                    String key = argument.toString();
                    if( !key.isEmpty() && key.trim().length() != 0) {
                        payEmiNow(dbase, key, product.productId);
                    }else{
                        Toast.makeText(getActivity(), "Please enter valid activation key.",Toast.LENGTH_LONG).show();
                    }
                }
            });
            _dialog.show();
        });
    }

    /**
     * An orderId above 0 is treated as success. Any other value falls to the error toast, whatever
     * the other fields hold.
     */
    final void handleActivationCompleted(ActivationResult result){
        AppUtils.loggingContext(getActivity(), ()->{
            if(result.orderId > 0){
                // With message "Paid" and expiry X, the text becomes "Paid<br> Your subscription
                // will expire on <b>X</b>.". A null message becomes just the sentence with its
                // leading space, and a blank expiry leaves the message untouched.
                if(result.expiry != null && result.expiry.trim().length() > 0) {
                    if(result.message != null && result.message.trim().length() > 0){
                        result.message += "<br>";
                    }
                    if(result.message == null){
                        result.message = "";
                    }
                    result.message += " Your subscription will expire on <b>" + result.expiry + "</b>.";
                }
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                // The title is HTML that shows the amount in green. The message is set only if it
                // is non-blank after the expiry is added.
                alertDialog.setTitle(Html.fromHtml("Total Amount : <font color='#00AA00'>" + result.amount + "</font>"));
                if(result.message != null && result.message.trim().length() > 0) {
                    alertDialog.setMessage(Html.fromHtml(result.message));
                }
                // OK closes the key dialog, starts LoadingActivity with LoginActivity's class name
                // under "DATA", and pops this fragment.
                alertDialog.setPositiveButton("Ok",  (DialogInterface dialog, int which) -> {
                    getActivity().runOnUiThread(()->{
                        if(_dialog != null){
                            _dialog.close();
                        }
                        Intent intent = new Intent(getActivity(), LoadingActivity.class);
                        intent.putExtra("DATA", LoginActivity.class.getName());
                        startActivity(intent);
                        getActivity().getSupportFragmentManager().popBackStack();
                    });
                });
                alertDialog.create().show();
            }else{
                String text = "Operation failed, please try again.";
                // A status equal to INVALID_COUPON, ignoring case, gives a specific message. Any
                // other status, blank or null, keeps the generic text.
                if(result.status != null && result.status.trim().length() != 0){
                    if(result.status.compareToIgnoreCase(ERROR_INVALID_COUPON) == 0 ){
                        text = "Invalid activation key";
                    }
                }
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the key, the student id and the product id. When no profile is stored, nothing is sent
     * and no message is shown.
     */
    private void payEmiNow(DialogBase dbase, String key, int productId){
        AppUtils.loggingContext(getActivity(), ()->{
            Profile profile = DataManager.getProfile(getActivity());
            if(profile != null){
                ActivationInfo info = new ActivationInfo();
                info.key = key;
                info.studentId = profile.id;
                info.productId = productId;
                ApiClient.instance.getServices()
                    .payEMI_V3(info)
                    .enqueue(new Callback<ApiResponse<ActivationResult>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<ActivationResult>> call, Response<ApiResponse<ActivationResult>> response) {
                            // Any non-null result goes to handleActivationCompleted, which decides
                            // success by orderId. A missing body or result only shows a toast, and
                            // the key dialog stays open.
                            ApiResponse<ActivationResult> apiResponse = response.body();
                            if (apiResponse != null &&
                                    apiResponse.result != null) {
                                handleActivationCompleted(apiResponse.result);
                            } else {
                                Toast.makeText(getActivity(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<ActivationResult>> call, Throwable t) {
                            AppUtils.handleNetworkError(getActivity(), t, "Operation failed, please try again.");
                        }
                    });
            }
        });
    }

    /**
     * For an empty list the wait dialog is hidden and the adapter is never filled. Otherwise
     * products are fetched and matched to subscriptions. If the product list comes back null, the
     * subscriptions are still shown without tags. The finally block hides the dialog even if
     * filling throws.
     */
    private void loadSubscriptions(List<SubscriptionSummary> subscriptions, WaitDialog dialog){

        AppUtils.loggingContext(getActivity(), ()->{
            if(subscriptions.size() > 0 ) {
                DataManager.getProducts(this.getContext(), ( List<ProductBase>items)->{
                    try {
                        if (items != null) {
                            for(ProductBase product : items){
                                for( SubscriptionSummary subscriptionSummary : subscriptions){
                                    // Each product is compared with every subscription, so a
                                    // product with id 7 and tag T gives T to every summary whose
                                    // productId is 7, including duplicates.
                                    if( subscriptionSummary.productId == product.id){
                                        subscriptionSummary.tag = product.tag;
                                    }
                                }
                            }
                        }
                        _adapter.fill(subscriptions);
                    }finally {
                        dialog.hide();
                    }
                });
            }else{
                dialog.hide();
            }
        });
    }

    /**
     * Shows the wait dialog and then loads subscriptions for the stored profile. A missing profile
     * or a null list goes to handleError, while a list of any size is passed to the overload,
     * which hides the dialog.
     */
    private void loadSubscriptions(){
        AppUtils.loggingContext(getActivity(), ()->{
            AppUtils.runWithWaitDialog(getActivity(), (WaitDialog dialog)->{
                dialog.show();
                Profile profile = DataManager.getProfile(this.getContext());
                if( profile != null ) {
                    DataManager.getSubscriptions(getActivity(), profile.id, true, (List<SubscriptionSummary> subscriptions) -> {
                        if( subscriptions != null ){
                            loadSubscriptions(subscriptions, dialog);
                        }else{
                            handleError(dialog);
                        }
                    });
                }else{
                    handleError(dialog);
                }
            });
        });
    }

    /**
     * Hides the wait dialog, shows a toast and pops this fragment, so a load failure leaves the
     * screen.
     */
    private void handleError(WaitDialog dialog){
        AppUtils.loggingContext(getActivity(), () -> {
            dialog.hide();
            Toast.makeText(getActivity(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
            getActivity().getSupportFragmentManager().popBackStack();
        });
    }

    /**
     * Holds the item container, the two buttons and the policy link found in the fragment's view.
     */
    private class ViewHolder {

        private LinearLayout vw_items;
        private View btn_subscribe;
        private View btn_skip;
        private View lnk_cancellation_policy;

        public ViewHolder(View layout){
            AppUtils.loggingContext(getActivity(), ()-> {
                vw_items = layout.findViewById(R.id.vw_items);
                btn_subscribe = layout.findViewById(R.id.btn_subscribe);
                btn_skip = layout.findViewById(R.id.btn_skip);
                lnk_cancellation_policy = layout.findViewById(R.id.lnk_cancellation_policy);
            });
        }
    }
}
