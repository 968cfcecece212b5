/*
 * Shows one doubt ticket fetched from the server and lets the user open its attached files.
 * loadTicket() reads the ticket ID from the intent and fetches the ticket behind a wait dialog,
 * then passes the result to loadTicket(Ticket), which fills the labels and stores each attachment
 * URL in its label's tag. Clicking a label downloads that URL on a background thread into a local
 * attachment folder, reporting progress in the label itself, and then hands the file to another
 * app through a FileProvider URI.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.Ticket;
import com.jalrerel.student.service.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TicketDetailActivity extends BaseActivity {
    private ViewHolder _viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_detail);
        init();
    }

    private void init() {
        AppUtils.loggingContext(getApplicationContext(),()->{

            setTitle("Doubt Ticket");
            _viewHolder = new ViewHolder(this);

            // An empty builder yields a VM policy with no checks, and setting it replaces whatever
            // VM policy was active for the process.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            // Each listener reads the URL from the label's tag, which loadTicket(Ticket) sets only
            // for attachments the ticket has, and passes the label so progress can be shown in it.
            _viewHolder.lbl_attachment1.setOnClickListener(e -> openAttachment(e.getTag().toString(), (TextView) e));
            _viewHolder.lbl_attachment2.setOnClickListener(e -> openAttachment(e.getTag().toString(), (TextView) e));
            _viewHolder.lbl_attachment3.setOnClickListener(e -> openAttachment(e.getTag().toString(), (TextView) e));
            _viewHolder.lbl_attachment4.setOnClickListener(e -> openAttachment(e.getTag().toString(), (TextView) e));
            loadTicket();
        });
    }

    private void openAttachment(String attachment, TextView label) {

        // Runs off the UI thread because downloadFile does blocking network and file I/O; the
        // viewer is then started back on the UI thread.
        new Thread(() -> {
            // A file is returned even when the download failed, and it may then be missing.
            File file = downloadFile(attachment, label);

            try {
                String type = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));

                type = type == null || type.trim().length() == 0 ? "*/*" : type;
                String finalType = type;
                runOnUiThread(() -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = FileProvider.getUriForFile(this, "com.jalrerel.student.provider", file);
                    // setDataAndType sets both the data and the type, so the setType call before
                    // it has no lasting effect.
                    intent.setType(finalType);
                    intent.setDataAndType(uri, finalType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // setFlags replaces all flags, including the one added just above, leaving
                    // only the read grant for the content URI and clear-top.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                });
            } catch (Exception e) {
                AppUtils.logError(getApplicationContext(),e);
            }
        }).start();
    }

    /**
     * Called from the network callback; a null ticket means no result was returned, and the screen
     * shows a toast and closes.
     */
    final void loadTicket(Ticket ticket) {
        AppUtils.loggingContext(getApplicationContext(),()->{

            if (ticket == null) {
                Toast.makeText(this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            _viewHolder.lbl_topic.setText(ticket.topic);
            // Blank text and reply are replaced with N/A on the ticket object itself, not only in
            // the label.
            if (ticket.text == null || ticket.text.trim().length() == 0)
                ticket.text = "N/A";
            _viewHolder.lbl_remark.setText(ticket.text);
            if (ticket.reply == null || ticket.reply.trim().length() == 0)
                ticket.reply = "N/A";
            _viewHolder.lbl_reply.setText(ticket.reply);

            // Doc
            if (ticket.docUrl != null && ticket.docUrl.trim().length() > 0) {
                // An attachment label is made visible only when its URL is non-blank; the URL is
                // kept in the view's tag for the click listener, and the underline marks it as a
                // link.
                _viewHolder.lbl_attachment1.setVisibility(View.VISIBLE);
                _viewHolder.lbl_attachment1.setTag(ticket.docUrl);

                _viewHolder.lbl_attachment1.setText(Html.fromHtml("<u>Doc File</u>"));
            }

            // Media
            if (ticket.mediaUrl != null && ticket.mediaUrl.trim().length() > 0) {
                _viewHolder.lbl_attachment2.setVisibility(View.VISIBLE);
                _viewHolder.lbl_attachment2.setTag(ticket.mediaUrl);
                _viewHolder.lbl_attachment2.setText(Html.fromHtml("<u>Media File</u>"));
            }

            // Only the first two reply attachments get a label and further entries are not shown;
            // a single attachment shows only the third label.
            if (ticket.replyAttachments != null) {
                if (ticket.replyAttachments.size() > 0) {
                    _viewHolder.lbl_attachment3.setVisibility(View.VISIBLE);
                    _viewHolder.lbl_attachment3.setTag(ticket.replyAttachments.get(0));
                    _viewHolder.lbl_attachment3.setText(Html.fromHtml("<u>Attachment 1</u>"));
                }
                if (ticket.replyAttachments.size() > 1) {
                    _viewHolder.lbl_attachment4.setVisibility(View.VISIBLE);
                    _viewHolder.lbl_attachment4.setTag(ticket.replyAttachments.get(1));
                    _viewHolder.lbl_attachment4.setText(Html.fromHtml("<u>Attachment 2</u>"));
                }
            }
        });
    }

    private void loadTicket() {
        AppUtils.loggingContext(getApplicationContext(),()->{

            // The dialog is hidden on every callback path: in a finally block after a response,
            // and before the error is reported on failure.
            AppUtils.runWithWaitDialog(this, dialog -> {

                dialog.show();

                Intent intent = getIntent();
                // The ID comes from the launching intent; when it is missing, 0 is sent.
                long id = intent.getLongExtra("ID", 0);

                Call<ApiResponse<Ticket>> call = ApiClient.instance.getServices().getDoubtTicketDetails(id + "");
                call.enqueue(new Callback<ApiResponse<Ticket>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Ticket>> call, Response<ApiResponse<Ticket>> response) {
                        try {
                            // Retrofit gives a null body for responses that are not successful,
                            // which leads loadTicket(Ticket) to show the failure toast and finish.
                            ApiResponse<Ticket> apiResponse = response.body();
                            loadTicket(apiResponse == null ? null : apiResponse.result);
                        } finally {
                            dialog.hide();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<Ticket>> call, Throwable t) {
                        dialog.hide();
                        AppUtils.handleNetworkError(TicketDetailActivity.this, t, "Operation failed, please try again.");
                    }
                });
            });
        });
    }

    private File downloadFile(String urlString, TextView label) {
        File file = getLocalFile(urlString);
        try {

            // The label's text is saved so it can be restored after progress text overwrites it;
            // toString drops the underline span, which is why the tags are added again at the end.
            String text = label.getText().toString();
            // An existing non-empty file is reused as a cache and is not downloaded again. The
            // download goes to a ".part" file that is renamed only once it is whole.
            if (!file.exists()||file.length()==0) {
                int read;
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("accept", "*/*");
                conn.setRequestMethod("GET");
                conn.connect();

                // Writing to the .part file keeps a broken download from sitting under the final
                // name, where the non-empty check above would accept it as cached.
                File part = new File(file.getPath() + ".part");
                try (FileOutputStream outStream = new FileOutputStream(part);
                     InputStream inStream = conn.getInputStream()) {

                    int len = conn.getContentLength();
                    setText("Starting", label);
                    // A 1 MiB buffer is reused for each read; the loop ends when read returns -1
                    // at end of stream.
                    byte[] buffer = new byte[1024 * 1024];

                    int progress = 0;
                    while ((read = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, read);
                        progress += read;
                        // Example: after 524288 of 2097152 bytes, per is 0.25 and the label shows
                        // "25.00%". An unknown length (-1) shows no percentage.
                        if (len > 0) {
                            float per = (float) progress / len;

                            String status = String.format("%.2f", per * 100f) + "%";
                            setText(status, label);
                        }
                    }
                } finally {
                    // The connection is closed whether or not the copy finished;
                    // try-with-resources has already closed both streams by the time this runs.
                    conn.disconnect();
                }
                part.renameTo(file);
            }

            setText("<u>" + text + "</u>", label);
        } catch (Exception e) {
            AppUtils.logError(getApplicationContext(),e);
            setText("ERROR", label);
        }

        return file;
    }

    /**
     * Posts the update to the UI thread so the download thread can call it; the text is parsed as
     * HTML, so tags such as <u> take effect.
     */
    private void setText(String text, TextView label) {
        AppUtils.loggingContext(getApplicationContext(),()->{

            runOnUiThread(() -> label.setText(Html.fromHtml(text)));
        });
    }

    /**
     * The file name is the part after the last slash, or after the last backslash if the URL has
     * any, so a/b/notes.pdf maps to notes.pdf; with no separator the whole string is used. URLs
     * ending in the same name share one cached file.
     */
    private File getLocalFile(String urlString) {
        int separatorIndex = urlString.lastIndexOf(!urlString.contains("\\") ? "/" : "\\");
        String fileName = urlString.substring(separatorIndex + 1);
        return new File(AppUtils.getAttachmentDir(this), fileName);
    }


    /**
     * Holds the ticket screen's views, looked up once from the activity after the layout is set.
     */
    private class ViewHolder {
        public TextView lbl_topic;
        public TextView lbl_remark;
        public TextView lbl_reply;
        public TextView lbl_attachment1;
        public TextView lbl_attachment2;
        public TextView lbl_attachment3;
        public TextView lbl_attachment4;

        public ViewHolder(Activity activity) {
            AppUtils.loggingContext(getApplicationContext(),()->{

                lbl_topic = activity.findViewById(R.id.lbl_topic);
                lbl_remark = activity.findViewById(R.id.lbl_remark);
                lbl_reply = activity.findViewById(R.id.lbl_reply);
                lbl_attachment1 = activity.findViewById(R.id.lbl_attachment1);
                lbl_attachment2 = activity.findViewById(R.id.lbl_attachment2);
                lbl_attachment3 = activity.findViewById(R.id.lbl_attachment3);
                lbl_attachment4 = activity.findViewById(R.id.lbl_attachment4);
            });
        }
    }
}
