/*
 * Shows a quiz question as a zoomable image and lets the student answer it with one of four radio
 * options, or skip it. onCreate sets the layout. init then builds the ViewHolder, wires the skip
 * link and submit button, and calls load, which reads the question id and image URL from the
 * launching intent and starts the image request. Skip, and any submit the server accepts, both
 * follow the same steps: read the JSON quiz record stored under "__QUIZ_INFO" in MTAContext, set
 * one flag on it (skipped or submitted), write it back, and finish.
 */
package com.jalrerel.student.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.jalrerel.student.R;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.MTAContext;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.QuizAnswer;
import com.jalrerel.student.dto.QuizConfig;
import com.jalrerel.student.service.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScholarshipActivity extends BaseActivity {
    ViewHolder _viewHolder;
    // Data
    private long _id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init, because the ViewHolder looks its views up in it.
        setContentView(R.layout.activity_scholarship);

        // initialize
        init();
    }

    // private methods
    // initialize
    private void init() {
        // The ViewHolder is built before the listeners are attached and before load runs, since
        // all of them read its views.
        AppUtils.loggingContext(getApplicationContext(), () -> {
            setTitle("Scholarship Quiz");

            // get references
            _viewHolder = new ViewHolder(this);
            _viewHolder.lnk_skip.setOnClickListener(v -> skip());
            _viewHolder.btn_submit.setOnClickListener(v -> submit());

            // load
            load();
        });
    }

    // load
    private void load() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // get information
            _id = getIntent().getLongExtra("ID", 0);
            String imageUrl = getIntent().getStringExtra("TEXT");

            // A missing or blank image URL (for example "   ", which trims to length 0) leaves
            // nothing to show, so the screen closes without starting a request.
            if (imageUrl == null || imageUrl.trim().length() == 0) {
                finish();
                return;
            }

            // load image
            _viewHolder.vw_progress_bar.setVisibility(View.VISIBLE);
            _viewHolder.img_question.setImageBitmap(null);

            RequestManager manager = Glide.with(this);
            // Clearing the view cancels any earlier Glide request bound to it, so a late result
            // from that request cannot replace the new image.
            manager.clear(_viewHolder.img_question);
            manager.load(imageUrl).addListener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // hide loading progress bar
                    _viewHolder.vw_progress_bar.setVisibility(View.GONE);
                    // Returning false in either callback lets Glide go on to set the image or
                    // error drawable itself; the listener only hides the progress bar.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // hide loading progress bar
                    _viewHolder.vw_progress_bar.setVisibility(View.GONE);
                    return false;
                }
            }).error(0).into(_viewHolder.img_question);
        });
    }

    // skip
    private void skip() {
        try {
            // update quiz information
            String quizInfo = MTAContext.getInstance(this).get("__QUIZ_INFO");

            if (quizInfo != null && quizInfo.trim().length() > 0) {
                Gson gson = new Gson();
                QuizConfig config = gson.fromJson(quizInfo, QuizConfig.class);

                // mark as skipped
                if (config != null) {
                    config.skipped = true;
                    MTAContext.getInstance(this).set("__QUIZ_INFO", gson.toJson(config));
                }
            }
        } catch (Exception ex) {
            // Any parse or storage error is only logged, so skipping always reaches the finish
            // below.
            AppUtils.logError(getApplicationContext(), ex);
        }

        finish();
    }

    // submit
    private void submit() {
        AppUtils.loggingContext(getApplicationContext(), () -> {
            // get selected option
            QuizAnswer answer = new QuizAnswer();
            answer.id = _id;

            if (_viewHolder.rb_option1.isChecked()) {
                answer.selectedOption = 1;
            } else if (_viewHolder.rb_option2.isChecked()) {
                answer.selectedOption = 2;
            } else if (_viewHolder.rb_option3.isChecked()) {
                answer.selectedOption = 3;
            } else if (_viewHolder.rb_option4.isChecked()) {
                answer.selectedOption = 4;
            }

            // selectedOption is not assigned when no radio button is checked. The check treats 0
            // as "no choice", so with nothing selected the request is never sent.
            if (answer.selectedOption == 0) {
                Toast.makeText(this, "Please select your answer.", Toast.LENGTH_SHORT).show();
                return;
            }

            // execute
            AppUtils.runWithWaitDialog(this, dialog -> {
                // show dialog
                dialog.show();

                // The call runs asynchronously, and the wait dialog shown above stays up until one
                // of the two callbacks hides it.
                ApiClient.instance.getServices().submitQuizAnswer(answer).enqueue(new Callback<ApiResponse<Boolean>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Boolean>> call, Response<ApiResponse<Boolean>> response) {
                        // The try/finally hides the wait dialog whatever path the response takes,
                        // including an exception thrown while handling it.
                        try {
                            // get response information
                            ApiResponse<Boolean> info = response.body();

                            // A null body (for instance from a non-successful HTTP status) or a
                            // result of false counts as failure: the toast is shown and the screen
                            // stays open for another try.
                            if (info != null && info.result) {
                                // Errors while updating the stored record are swallowed here, so
                                // an accepted answer still closes the screen.
                                try {
                                    // update quiz information
                                    String quizInfo = MTAContext.getInstance(ScholarshipActivity.this).get("__QUIZ_INFO");

                                    if (quizInfo != null && quizInfo.trim().length() > 0) {
                                        Gson gson = new Gson();
                                        QuizConfig config = gson.fromJson(quizInfo, QuizConfig.class);

                                        // mark as submitted
                                        if (config != null) {
                                            config.submitted = true;
                                            MTAContext.getInstance(ScholarshipActivity.this).set("__QUIZ_INFO", gson.toJson(config));
                                        }
                                    }
                                } catch (Exception ex) {
                                }

                                // back
                                finish();
                            } else {
                                Toast.makeText(ScholarshipActivity.this, "Operation failed, please try again.", Toast.LENGTH_SHORT).show();
                            }
                        } finally {
                            // hide dialog
                            dialog.hide();
                        }
                    }

                    // On a transport failure nothing is stored and the screen stays open;
                    // handleNetworkError gets the same message used for a rejected answer.
                    @Override
                    public void onFailure(Call<ApiResponse<Boolean>> call, Throwable ex) {
                        // handle error
                        AppUtils.handleNetworkError(ScholarshipActivity.this, ex, "Operation failed, please try again.");

                        // hide dialog
                        dialog.hide();
                    }
                });
            });
        });
    }

    // Object to cache all UI elements from current layout
    class ViewHolder {
        public View lnk_skip;
        public PhotoView img_question;
        public View vw_progress_bar;
        public RadioButton rb_option1;
        public RadioButton rb_option2;
        public RadioButton rb_option3;
        public RadioButton rb_option4;
        public View btn_submit;

        /**
         * Looks up each view by id in parent's current content view, so it must be built after
         * setContentView. An id that is not found leaves the matching field null.
         */
        public ViewHolder(Activity parent) {
            AppUtils.loggingContext(getApplicationContext(), () -> {
                lnk_skip = parent.findViewById(R.id.lnk_skip);
                img_question = parent.findViewById(R.id.img_question);
                vw_progress_bar = parent.findViewById(R.id.vw_progress_bar);
                rb_option1 = parent.findViewById(R.id.rb_option1);
                rb_option2 = parent.findViewById(R.id.rb_option2);
                rb_option3 = parent.findViewById(R.id.rb_option3);
                rb_option4 = parent.findViewById(R.id.rb_option4);
                btn_submit = parent.findViewById(R.id.btn_submit);
            });
        }
    }
}
