/*
 * A compound view that lets the user attach one audio clip and one document, upload each to Amazon
 * S3, and read back the public URLs through getAudioUrl and getDocUrl. The host must call
 * initialize so the S3 settings are fetched from the API. It must also forward onActivityResult to
 * injectOnActivityResult so that picked documents reach this view. Holding the audio card records
 * from the microphone until release or five minutes; tapping the document card copies the picked
 * content to a temp file. Both paths end in a confirmation dialog and then uploadFileToS3, whose
 * completion stores the URL and tints the matching card.
 */
package com.jalrerel.student.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.dto.AWSS3Config;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.service.ApiClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AttachmentView extends RelativeLayout {
    /**
     * Holds the three child views, looked up once in init; every label and card update goes
     * through it.
     */
    ViewHolder _viewHolder;
    /**
     * Request code passed to the file chooser; injectOnActivityResult ignores results that carry
     * any other code.
     */
    private final int CONST_FILE_CHOOSER_REQUEST_CODE = 1101;
    /**
     * When set, the chooser is started from this fragment, so the result arrives in the fragment's
     * onActivityResult instead of the activity's.
     */
    private Fragment _fragment;
    /**
     * Elapsed-time ticker for a recording; it is created in startAudioRecording and set back to
     * null in stopAudioRecording, so each recording gets a fresh timer.
     */
    private CountDownTimer _timer;
    /**
     * Lets stopAudioRecording ignore the touch-up of an ordinary tap, which never started a
     * recording.
     */
    private boolean _startedRecording;
    /**
     * Built lazily when a recording starts, and released and nulled when it stops or fails.
     */
    private MediaRecorder _recorder;
    private MediaPlayer _player;
    /**
     * Public URL of the uploaded audio, or empty when none; a non-blank value makes
     * isNewAudioAllowed refuse a new recording.
     */
    private String _audioFile;
    /**
     * Public URL of the uploaded document, or empty; cleared each time the document card is
     * tapped.
     */
    private String _docFile;
    /**
     * Stored by setAWSS3Config only when its bucket name is non-blank; read by uploadFileToS3 and
     * getS3File.
     */
    private AWSS3Config _awsS3Config;
    private IAttachmentViewEventListener _eventListener;
    /**
     * Formats the recording clock as minutes and seconds; onTick explains how elapsed seconds
     * become a Date for it.
     */
    final SimpleDateFormat _format = new SimpleDateFormat("mm:ss", AppUtils.getDefaultLocale());

    public AttachmentView(Context context) {
        super(context);
        init();
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The cast requires this view to be created with an Activity context; the inflated layout is
     * added as the only child and then searched by ViewHolder.
     */
    private void init() {
        AppUtils.loggingContext(getContext(), () -> {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            View layout = inflater.inflate(R.layout.view_attachment_section, this, false);
            layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            //--------------------------------------------------------------------
            addView(layout);
            //------------------------------------------------------------------
            _viewHolder = new ViewHolder(this);
            // A long press starts recording; returning false leaves the event unconsumed.
            _viewHolder.btn_attach_audio.setOnLongClickListener(view -> {
                startAudioRecording();
                return false;
            });
            // Release or cancel of the same touch ends the recording. Returning false matters,
            // because consuming the touch here would keep the view's own handling, and so the
            // long-press detection, from running.
            _viewHolder.btn_attach_audio.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopAudioRecording();
                }
                return false;
            });
            _viewHolder.btn_attach_doc.setOnClickListener(v -> handleAttachDocClick());
        });
    }

    /**
     * Refuses to start while audio is attached, clears the stored URL, starts the clock, releases
     * any playback, and records into the audio temp file that stopAudioRecording and
     * playAudioRecording read back.
     */
    private void startAudioRecording() {
        AppUtils.loggingContext(getContext(), () -> {
            if (!isNewAudioAllowed()) return;
            _startedRecording = true;
            //------------------------------------------------------------------
            setAudioFile("");
            //------------------------------------------------------------------
            if (_timer == null) {
                // The countdown is vastly longer than the 300-second cap, so the check in onTick
                // stops it long before it could finish; it serves as a one-second ticker.
                _timer = new CountDownTimer(900000000L, 1000) {
                    @Override
                    public void onTick(long time) {
                        // Elapsed seconds are total minus remaining: 899935000 ms remaining gives
                        // (900000000 - 899935000) / 1000 = 65.
                        long timeIn_secs = (900000000L - time) / 1000;
                        Calendar calendar = Calendar.getInstance();
                        // A fixed date at midnight means only the added seconds show; the lenient
                        // Calendar rolls 65 seconds into minute 1 and second 5, which formats as
                        // "01:05".
                        calendar.set( 2020, 1, 1, 0, 0, 0);
                        calendar.set(Calendar.SECOND, Integer.parseInt("" + timeIn_secs));
                        _viewHolder.lbl_progress.setTypeface(Typeface.MONOSPACE);
                        _viewHolder.lbl_progress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                        String msg = _format.format(calendar.getTime());
                        _viewHolder.lbl_progress.setText(Html.fromHtml("<b>" + msg + "</b>"));
                        //Stop recording automatically after 5 minutes
                        if (timeIn_secs >= 300) {
                            stopAudioRecording();
                        }
                    }
                    @Override
                    public void onFinish() {

                    }
                };
            }
            //------------------------------------------------------------------
            AppUtils.vibrate(getContext(), 500);
            //------------------------------------------------------------------
            _timer.start();
            // A failure to prepare or start only shows the message; _startedRecording is still
            // true, so the later touch-up still runs stopAudioRecording, which tears the recorder
            // down.
            try {
                // Playback is released first because playAudioRecording reads the path that
                // getAudioTempFile returns for the same arguments used for the output file below.
                if (_player != null) {
                    _player.stop();
                    _player.release();
                    _player = null;
                }
                // Source, format and encoder are set only on a new instance; stopAudioRecording
                // nulls the recorder, so this branch runs for every recording.
                if (_recorder == null) {
                    _recorder = new MediaRecorder();
                    _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    _recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                }
                String outputFile = AppUtils.getAudioTempFile(getContext(), false).getAbsolutePath();
                File deletableFile = new File(outputFile);
                // Only marks the path for removal when the JVM exits; the path is not kept, and
                // stopAudioRecording asks getAudioTempFile for it again.
                deletableFile.deleteOnExit();
                _recorder.setOutputFile(outputFile);
                _recorder.prepare();
                _recorder.start();
            }
            catch (Exception ex) {
                Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true when no audio is attached. Otherwise it returns false at once and shows a
     * dialog whose Remove button clears the stored URL, so the user must long-press again after
     * removing.
     */
    private boolean isNewAudioAllowed() {
        boolean status = true;
        try {
            if (_audioFile != null && _audioFile.trim().length() > 0) {
                status = false;
                //------------------------------------------------------------------
                //Ask for confirmation
                //------------------------------------------------------------------
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                builder.setTitle("Learning Portal");
                builder.setMessage("Please remove existing audio to continue with new recording.");
                builder.setPositiveButton("Remove", (dialog, which) -> {
                    // An empty path through completeUpload resets _audioFile and the card colour
                    // without touching S3.
                    completeUpload("",true);
                });
                builder.setNegativeButton("No, Thanks", (dialog, which) -> {
                });
                Dialog deleteDialog = builder.create();
                deleteDialog.show();
            }
        } catch (Exception ex) {
            AppUtils.logError(getContext(), ex);
        }
        return status;
    }

    /**
     * Ends a recording: resets the clock label, stops and releases the recorder, then opens the
     * upload prompt for the temp file.
     */
    final void stopAudioRecording() {
        AppUtils.loggingContext(getContext(), () -> {
            // Clearing the flag first makes a second call, such as the touch-up after the
            // 300-second auto-stop, return here.
            if (!_startedRecording) return;
            _startedRecording = false;
            //------------------------------------------------------------------
            AppUtils.vibrate(getContext(), 500);
            //------------------------------------------------------------------
            if (_timer == null) return;
            _timer.cancel();
            _timer = null;
            _viewHolder.lbl_progress.setTypeface(Typeface.DEFAULT);
            _viewHolder.lbl_progress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            _viewHolder.lbl_progress.setText("Attach AUDIO and DOC files below.");
            try {
                // The upload prompt opens only after a successful stop; if stop throws, the catch
                // releases the recorder and no prompt appears.
                if (_recorder != null) {
                    _recorder.stop();
                    _recorder.release();
                    _recorder = null;
                    //------------------------------------------------------------------
                    //If confirmed, upload
                    //------------------------------------------------------------------
                    confirmDialog(AppUtils.getAudioTempFile(getContext(), false).getAbsolutePath(), true);
                }
            } catch (Exception ex) {
                if (_recorder != null) {
                    _recorder.release();
                    _recorder = null;
                }
                Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Plays the audio temp file from the start, releasing any earlier player first; errors are
     * logged and shown as a toast.
     */
    private void playAudioRecording() {
        try {
            //------------------------------------------------------------------
            if (_player != null) {
                try {
                    _player.release();
                } catch (Exception e) {
                    //ignore...
                }
                _player = null;
            }
            //------------------------------------------------------------------
            _player = new MediaPlayer();
            //------------------------------------------------------------------
            _player.setDataSource(AppUtils.getAudioTempFile(getContext(), false).getAbsolutePath());

            // prepare is the synchronous variant, so the file is ready when it returns and start
            // can follow directly.
            _player.prepare();
            _player.start();
        } catch (Exception ex) {
            AppUtils.logError(getContext(), ex);
            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the player without calling stop first; both buttons of the upload prompt call it,
     * so playback ends whichever way the prompt is answered.
     */
    private void stopAudio() {
        //------------------------------------------------------------------
        //Dispose playing audio, if any
        //------------------------------------------------------------------
        AppUtils.loggingContext(getContext(), () -> {
            if (_player != null) {
                try {
                    _player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                _player = null;
            }
        });
    }

    /**
     * Clears any attached document before the chooser opens, so a cancelled or failed pick leaves
     * no document attached.
     */
    private void handleAttachDocClick() {
        AppUtils.loggingContext(getContext(), () -> {
            setDocFile("");
            //------------------------------------------------------------------
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any MIME type is offered; the 5 MB size check happens later in confirmDialog.
            intent.setType("*/*");
            intent = Intent.createChooser(intent, "Choose a file");
            //noinspection ConstantConditions
            if (_fragment == null) {
               ((Activity) getContext()).startActivityForResult(intent, CONST_FILE_CHOOSER_REQUEST_CODE);
            }
            else {
                _fragment.startActivityForResult(intent, CONST_FILE_CHOOSER_REQUEST_CODE);
            }
        });
    }

    /**
     * Shows the upload prompt for a file. A document larger than 5 × 1024 × 1024 = 5242880 bytes
     * gets only an error dialog and the method returns. Audio skips the size check and gets an
     * extra Play button.
     */
    private void confirmDialog(String absolutePath, boolean isAudioFile) {
        AppUtils.loggingContext(getContext(), () -> {
            //------------------------------------------------------------------
            if (!isAudioFile) {
                //If this is an image/doc file then check file size w.r.t 5 MB limit
                File file = new File(absolutePath);
                // A file that does not exist passes this check and still reaches the prompt.
                if (file.exists() && file.length() > 5242880L) {
                    androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                            .setMessage("Sorry, File size should be less than 5 MB.")
                            .setPositiveButton("Ok", (dialog1, which) -> {

                            }).create();
                    dialog.show();
                    return;
                }
            }
            //------------------------------------------------------------------
            //Ask for confirmation
            //------------------------------------------------------------------
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            builder.setMessage("Do you want to upload this file?");
            // Playback is released before the upload starts, and uploadFile is only reached
            // through this button.
            builder.setPositiveButton("Upload", (dialog, which) -> {
                //------------------------------------------------------------------
                //Dispose playing audio, if any
                //------------------------------------------------------------------
                stopAudio();
                //------------------------------------------------------------------
                uploadFile(absolutePath, isAudioFile);
            });
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                //------------------------------------------------------------------
                //Dispose playing audio, if any
                //------------------------------------------------------------------
                stopAudio();
                //------------------------------------------------------------------
                dialog.dismiss();
            });
            //------------------------------------------------------------------
            //Play audio
            //------------------------------------------------------------------
            if (isAudioFile) {
                // Pressing any button closes the current dialog, so the Play handler calls
                // builder.show to create a second dialog with the same three buttons after
                // playback starts.
                builder.setNeutralButton("Play", (dialog, which) -> {
                    playAudioRecording();
                    //------------------------------------------------------------------
                    //Ask for Confirmation again so that user may cancel it after playing
                    //------------------------------------------------------------------
                    builder.show();
                });
            }
            //------------------------------------------------------------------
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    /**
     * Uploads the file under a wait dialog and, on COMPLETED, stores the public URL built by
     * getS3File. If no config has been accepted yet, _awsS3Config is null, the field access
     * throws, and the catch reports failure.
     */
    private void uploadFileToS3(String absolutePath, boolean isAudioFile) {
        //------------------------------------------------------------------
        //Start upload display
        //------------------------------------------------------------------
        AppUtils.runWithWaitDialog((Activity) getContext(), (dialog) -> {
            //------------------------------------------------------------------
            //Start dialog
            //------------------------------------------------------------------
            dialog.show();
            //------------------------------------------------------------------
            //Upload
            //------------------------------------------------------------------
            try {
                BasicAWSCredentials credentials = new BasicAWSCredentials(_awsS3Config.accessKey, _awsS3Config.secretKey);
                // Region and default endpoint are fixed to ap-south-1; the system property
                // mta.s3.endpoint, when set, replaces the endpoint.
                AmazonS3Client s3Client = new AmazonS3Client(credentials, Region.getRegion(Regions.AP_SOUTH_1));
                s3Client.setEndpoint(System.getProperty("mta.s3.endpoint", "s3.ap-south-1.amazonaws.com"));
                TransferUtility utility = TransferUtility.builder()
                        .context(getContext().getApplicationContext())
                        .s3Client(s3Client)
                        .build();
                String rootBucketName = _awsS3Config.bucketName;
                //------------------------------------------------------------------
                String filename = AppUtils.getDeviceId(getContext()) + "_" + new Date().getTime() + "." + AppUtils.getFileExtension(absolutePath);
                File file = new File(absolutePath);
                //------------------------------------------------------------------
                final String s3FilePath = getS3File(filename);
                //------------------------------------------------------------------
                String uploads = rootBucketName;
                if (uploads != null && uploads.trim().length() > 0) {
                    uploads = uploads.trim();
                    if (!uploads.endsWith("/")) uploads += "/";
                    uploads += "uploads";
                }
                //------------------------------------------------------------------
                TransferObserver observer = utility.upload(uploads, filename, file);
                // Only the COMPLETED state and onError close the wait dialog; any other state
                // leaves it open.
                observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState transferState) {
                        // completeUpload runs with the URL computed before the transfer started,
                        // so it matches the object name uploaded.
                        if (transferState == TransferState.COMPLETED) {
                            //------------------------------------------------------------------
                            //End upload display
                            //------------------------------------------------------------------
                            dialog.hide();
                            //------------------------------------------------------------------
                            //Set result
                            //------------------------------------------------------------------
                            completeUpload(s3FilePath, isAudioFile);
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                    }

                    // A transfer failure leaves the previous URL slot unchanged and shows only a
                    // toast.
                    @Override
                    public void onError(int id, Exception e) {
                        //------------------------------------------------------------------
                        //End upload display
                        //------------------------------------------------------------------
                        dialog.hide();
                        //------------------------------------------------------------------
                        //Show error message
                        //------------------------------------------------------------------
                        Toast.makeText(getContext(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            catch (Exception ex) {
               // Covers setup failures such as a missing config; failures of the transfer itself
               // arrive in onError instead.
               AppUtils.logError(getContext(), ex);
               //------------------------------------------------------------------
               //End upload display
               //------------------------------------------------------------------
               dialog.hide();
               Toast.makeText(getContext(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the public URL as publicPath, a slash if it is missing, "uploads/" and the file name:
     * "base" or "base/" with "a.pdf" both give "base/uploads/a.pdf". Returns an empty string when
     * no public path is configured.
     */
    private String getS3File(String filename) {
        String retFileUrl = "";
        try {
            if (_awsS3Config != null && _awsS3Config.publicPath != null && _awsS3Config.publicPath.trim().length() > 0) {
                retFileUrl = _awsS3Config.publicPath;
                retFileUrl = retFileUrl.trim();
                if (!retFileUrl.endsWith("/")) retFileUrl += "/";
                retFileUrl += "uploads/" + filename;
            }
        } catch (Exception e) {
            AppUtils.logError(getContext(), e);
            e.printStackTrace();
        }
        return retFileUrl;
    }

    /**
     * Called from the Upload button of confirmDialog; it passes straight through to the S3 upload.
     */
    private void uploadFile(String absolutePath, boolean isAudioFile) {
       uploadFileToS3(absolutePath, isAudioFile);
    }

    /**
     * Stores a finished upload's URL in the audio or document slot; an empty path clears the slot,
     * which the Remove button in isNewAudioAllowed relies on.
     */
    final void completeUpload(String s3FilePath, boolean isAudioFile){
        if (isAudioFile) {
            setAudioFile(s3FilePath);
        }
        else {
            setDocFile(s3FilePath);
        }
    }

    /**
     * Copies the picked content into a temp file named "document." plus the extension mapped from
     * its MIME type, so it can be size-checked and uploaded by path. Returns null when the stream
     * cannot be opened or the copy fails.
     */
    private File getDocFromUri(Uri uri) {
        ContentResolver cR = getContext().getContentResolver();
        String mime = cR.getType(uri);
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        //------------------------------------------------------------------
        File file = new File(AppUtils.getTempDir(getContext(), false), "document." + ext);
        file.deleteOnExit();
        //------------------------------------------------------------------
        try (OutputStream output = new FileOutputStream(file)) {
            try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                // openInputStream may return null; throwing here sends that case through the same
                // catch as other failures.
                if (input == null) {
                    throw new FileNotFoundException("Could not open " + uri.toString());
                }
                byte[] buffer = new byte[1024];
                // Copies 1 KB at a time until read returns -1 at the end of the stream.
                for (int read = input.read(buffer); read > 0; read = input.read(buffer)) {
                    output.write(buffer, 0, read);
                }
            } catch (Exception ex) {
                AppUtils.logError(getContext(), ex);
                // Either catch still closes both streams through try-with-resources, though a
                // partly written file may remain on disk.
                return null;
            }
        } catch (Exception ex) {
            AppUtils.logError(getContext(), ex);
            return null;
        }
        //------------------------------------------------------------------
        return file;
    }

    /**
     * Stores the audio URL and tints the audio card, white when the URL is null or blank and the
     * other colour when set, so the card shows whether audio is attached.
     */
    private void setAudioFile(String filePath) {
        AppUtils.loggingContext(getContext(), () -> {
            this._audioFile = filePath;
            String bgColor = "#FFFFFF";
            if (filePath != null && filePath.trim().length() != 0) {
                bgColor = "#AAFFAA";
            }
            _viewHolder.btn_attach_audio.setCardBackgroundColor(Color.parseColor(bgColor));
        });
    }

    /**
     * Document counterpart of setAudioFile, tinting the document card.
     */
    private void setDocFile(String filePath) {
        AppUtils.loggingContext(getContext(), () -> {
            this._docFile = filePath;
            String bgColor = "#FFFFFF";
            if (filePath != null && filePath.trim().length() != 0) {
                bgColor = "#AAFFAA";
            }
            _viewHolder.btn_attach_doc.setCardBackgroundColor(Color.parseColor(bgColor));
        });
    }

    /**
     * Requests the S3 settings asynchronously. A missing body, a null result or a network failure
     * all reach setAWSS3Config(null), which reports the error.
     */
    private void loadAWSS3Config() {
        try {
            Call<ApiResponse<AWSS3Config>> call = ApiClient.instance.getServices().getS3Details();
            call.enqueue(new Callback<ApiResponse<AWSS3Config>>() {
                @Override
                public void onResponse(Call<ApiResponse<AWSS3Config>> call, Response<ApiResponse<AWSS3Config>> response) {
                    ApiResponse<AWSS3Config> res = response.body();
                    if (res != null && res.result != null) {
                        setAWSS3Config(res.result);
                    }
                    else {
                        setAWSS3Config(null);
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<AWSS3Config>> call, Throwable t) {
                    setAWSS3Config(null);
                }
            });
        }
        catch (Exception ex) {
            AppUtils.logError(getContext(), ex);
        }
    }

    /**
     * Accepts a config only when its bucket name is non-blank. Otherwise any config accepted
     * earlier is kept, a failure toast is shown, and the listener's error callback fires if one is
     * set.
     */
    public void setAWSS3Config(AWSS3Config awsS3Config) {
        AppUtils.loggingContext(getContext(), () -> {
            if (awsS3Config != null && awsS3Config.bucketName != null && awsS3Config.bucketName.trim().length() > 0) {
                this._awsS3Config = awsS3Config;
            }
            else {
                Toast.makeText(getContext().getApplicationContext(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                if (this._eventListener != null) this._eventListener.error();
            }
        });
    }

    /**
     * Needed before a document is picked when the view lives in a fragment, because the chooser
     * result then goes to that fragment.
     */
    public void setFragment(Fragment fragment) {
        _fragment = fragment;
    }

    /**
     * The host calls this from its onActivityResult; only the request code and the presence of
     * data decide the outcome, and a copied file goes on to confirmDialog.
     */
    public void injectOnActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.loggingContext(getContext(), () -> {
            if (requestCode == CONST_FILE_CHOOSER_REQUEST_CODE) {
                //--------------------------------------------------------------------
                if (data != null) {
                    //--------------------------------------------------------------------
                    //Display Attached Doc location
                    //--------------------------------------------------------------------
                    File selectedFile = getDocFromUri(data.getData());
                    //--------------------------------------------------------------------
                    if (selectedFile != null)
                        confirmDialog(selectedFile.getAbsolutePath(), false);
                    else
                        Toast.makeText(getContext(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                } else {
                    //------------------------------------------------------------------
                    Toast.makeText(getContext(), "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Null until a recording starts or audio is removed, empty after clearing, otherwise the
     * public URL.
     */
    public String getAudioUrl() {
        return _audioFile;
    }

    /**
     * Null until the document card is first tapped, empty after clearing, otherwise the public
     * URL.
     */
    public String getDocUrl() {
        return _docFile;
    }

    /**
     * Stores the error listener and starts loading the S3 config; an upload attempted before the
     * response arrives ends in the catch in uploadFileToS3.
     */
    public void initialize(IAttachmentViewEventListener listener) {
        this._eventListener = listener;
        loadAWSS3Config();
    }

    /**
     * Caches the cards and the progress label, found by id under this view.
     */
    class ViewHolder {
        public TextView lbl_progress;
        public CardView btn_attach_audio;
        public CardView btn_attach_doc;

        public ViewHolder(View view) {
            btn_attach_audio = view.findViewById(R.id.btn_attach_audio);
            btn_attach_doc = view.findViewById(R.id.btn_attach_doc);
            lbl_progress = view.findViewById(R.id.lbl_progress);
        }
    }

    /**
     * Supplied through initialize; error is called when no usable S3 config is received.
     */
    public interface IAttachmentViewEventListener{
        void error();
    }
}
