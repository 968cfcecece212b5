/*
 * Shows contact details loaded through DataManager and turns each into an action. The website and
 * the privacy-policy link open in a browser through openBrowser, the email opens a mail app with a
 * mailto: address, and the phone opens the dialer with a tel: number. The privacy-policy URL is
 * kept in its view's tag rather than its text. init builds the ViewHolder, attaches all listeners
 * and only then calls loadData, which fills the views asynchronously behind a wait dialog.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.common.WaitDialog;
import com.jalrerel.student.dto.ContactInfo;

public class ContactActivity extends BaseActivity {

    private ViewHolder _viewHolder;

    public ContactActivity(){
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        init();
    }

    private void init(){
        AppUtils.loggingContext(getApplicationContext(), ()->{
            setTitle("Contact Us");
            // The ViewHolder finds views on this activity, which works only because onCreate calls
            // setContentView before init.
            _viewHolder = new ViewHolder(this);
            _viewHolder.lbl_website_url.setOnClickListener((View view)->{
                openBrowser(_viewHolder.lbl_website_url.getText().toString());
            });
            _viewHolder.lbl_email.setOnClickListener((View view)->{
                try {
                    // ACTION_SENDTO opens the mail app with the address filled in. Any failure
                    // here is ignored.
                    String contact = "mailto:" + _viewHolder.lbl_email.getText().toString();
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(contact));
                    startActivity(intent);
                } catch(Exception ex) {

                }
            });
            _viewHolder.lbl_phone.setOnClickListener((View view)->{
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place a call. Any failure, such as no app to handle it, is ignored.
                    String contact = "tel:" + _viewHolder.lbl_phone.getText().toString();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(contact));
                    startActivity(intent);
                } catch(Exception ex) {

                }
            });
            _viewHolder.lnk_privacy_policy.setOnClickListener( (View view)->{
               try{
                    // The tag is set only after loadData receives valid info. Until then getTag()
                    // returns null, toString throws, and the exception is logged.
                    String url = _viewHolder.lnk_privacy_policy.getTag().toString();
                    openBrowser(url);
               }catch (Exception ex){
                   AppUtils.logError(this, ex);
               }
            });
            loadData();
        });
    }

    private void openBrowser(String url){
        AppUtils.loggingContext(getApplicationContext(), ()->{
            String target = url;
            if (!target.startsWith("https://") && !target.startsWith("http://")) {
                target = "https://" + target;
            }
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(target)));
        });
    }

    private void loadData(){
        AppUtils.loggingContext(getApplicationContext(), ()->{
            AppUtils.runWithWaitDialog(this, (WaitDialog dialog)->{
                dialog.show();
                try {
                    // Views are updated only when info has a non-blank companyName, even though
                    // that name is never displayed. Otherwise the layout's own text stays, and the
                    // finally block hides the wait dialog either way.
                    DataManager.getContactInfo(this, (ContactInfo info) -> {
                        try {
                            if (info != null &&
                                    info.companyName != null &&
                                    info.companyName.trim().length() > 0) {
                                _viewHolder.lbl_website_url.setText(info.websiteUrl);
                                _viewHolder.lbl_title.setText(info.title);
                                _viewHolder.lbl_email.setText(info.email);
                                _viewHolder.lbl_phone.setText(info.telephone);
                                _viewHolder.lnk_privacy_policy.setTag(info.privacyPolicyUrl);
                            }
                        } finally {
                            dialog.hide();
                        }
                    });
                }catch (Exception ex){
                    dialog.hide();
                }
            });
        });
    }

    /**
     * Holds the five views looked up once from the activity's content view.
     */
    private class ViewHolder {

        public TextView lbl_title;
        public TextView lbl_website_url;
        public TextView lbl_email;
        public TextView lbl_phone;
        public TextView lnk_privacy_policy;

        public ViewHolder(Activity activity){
           AppUtils.loggingContext(getApplicationContext(), ()->{
                lbl_title = activity.findViewById(R.id.lbl_title);
                lbl_website_url = activity.findViewById(R.id.lbl_website_url);
                lbl_email = activity.findViewById(R.id.lbl_email);
                lbl_phone = activity.findViewById(R.id.lbl_phone);
                lnk_privacy_policy = activity.findViewById(R.id.lnk_privacy_policy);
           });
        }
    }
}
