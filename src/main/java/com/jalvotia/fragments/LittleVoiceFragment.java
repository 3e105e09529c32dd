/*
 * Shows a full-screen dialog with a randomly picked discouraging thought and walks the user
 * through a two-button dialogue about it. The two click listeners share the flags isAgreed,
 * isChoosedYes and isChoosedWatch, and these flags decide what each press does. The first press of
 * either button records the answer through saveLittleVoiceAnswer, which sends it as controller
 * action 129. The reply to that action comes back to UIhandler. Later presses either dismiss the
 * dialog or open a tutorial video through watchLittleVoice, depending on which flags are already
 * set.
 */
package com.jalvotia.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalvotia.activities.HomeVideoActivity;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog whose step is tracked by the public boolean flags below; the button texts and
 * visibilities are changed in place rather than by swapping layouts.
 */
public class LittleVoiceFragment extends DialogFragment {

    public boolean isChoosedYes;
    public LinearLayout btnLayout;
    public TextView littleHeadTxtBtn;
    public ImageView littleImage;
    public boolean isChoosedWatch;
    public boolean isAgreed;
    public boolean isShutUp;
    public TextView shutuptitle;
    public UIhandler uiHandler;
    public String questionid;
    public SessionManager session;
    public LinearLayout textLayout;

    public LittleVoiceFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requests a full-screen window before inflating; onStart applies the MATCH_PARENT size
        // again after the dialog is shown.
        Objects.requireNonNull(getDialog()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Objects.requireNonNull(getDialog().getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        View view = inflater.inflate(R.layout.littlevoice_animation, container, false);
        // The handler is created here on the thread running onCreateView, so controller replies
        // are delivered to that thread's looper.
        uiHandler = new UIhandler();
        session = new SessionManager(TWApp.appContext);
        Button btnone = view.findViewById(R.id.btn1);
        Button btntwo = view.findViewById(R.id.btn2);
        littleImage = view.findViewById(R.id.littleImage);
        littleHeadTxtBtn = view.findViewById(R.id.littleHeadTxtBtn);
        btnLayout = view.findViewById(R.id.btnLayout);
        textLayout = view.findViewById(R.id.textLayout);
        TextView question = view.findViewById(R.id.littleVoiceQuestionTxt);
        TextView randomQuestion = view.findViewById(R.id.littleVoiceQuestionRandom);
        shutuptitle = view.findViewById(R.id.shutuptitle);
        Button closeIcon = view.findViewById(R.id.close_icon);

        List<String> questionArray = new ArrayList<>();
        questionArray.add("Quit the program. I can’t lose weight.");
        questionArray.add("It’s too difficult. I can’t do it.");
        questionArray.add("Healthy foods are boring. I can’t eat it.");
        questionArray.add("Why should I log food? It's so time consuming.");
        questionArray.add("Why watch videos? It’s all useless?");
        // Defaults to 0 so the first thought is shown if picking a random index fails; nextInt(5)
        // yields 0 to 4, one index per entry.
        int index = 0;
        try {
            Random random = new Random();
            index = random.nextInt(questionArray.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        randomQuestion.setTypeface(Typeface.DEFAULT_BOLD);
        randomQuestion.setText(questionArray.get(index));

        // questionid is read from a JSON string under the "value" argument; if the argument or its
        // "question_id" key is missing, questionid stays null and null is what gets sent as the
        // question id.
        if (getArguments() != null && getArguments().getString("value") != null) {
            try {
                JSONObject object = new JSONObject(getArguments().getString("value"));
                questionid = object.getString("question_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Left button: the first press (isAgreed false) records "AGREE" and relabels the buttons
        // no/yes. The second press sets isChoosedYes and relabels them no/agree. The third press
        // dismisses the dialog.
        btnone.setOnClickListener(v -> {
            randomQuestion.setVisibility(View.GONE);
            // From this point both buttons share the same visual reset: home image shown, left
            // button grey, right button orange.
            if (isAgreed) {
                textLayout.setGravity(Gravity.CENTER);
                littleImage.setVisibility(View.GONE);
                littleHeadTxtBtn.setText(R.string.little_voicetxt);
                littleImage.setVisibility(View.VISIBLE);
                littleImage.setBackgroundResource(R.drawable.little_voice_home);
                btnone.setBackgroundColor(getResources().getColor(R.color.grey));
                btntwo.setBackgroundColor(getResources().getColor(R.color.orangeForTab));

                if (isChoosedYes) {
                    if (getDialog() != null && getDialog().isShowing())
                        getDialog().dismiss();
                } else {
                    isChoosedYes = true;
                    question.setText(R.string.littleYesTxt);
                    littleHeadTxtBtn.setVisibility(View.GONE);
                    btnone.setText(R.string.no);
                    btntwo.setText(R.string.agree);
                }
            } else {
                // Sent before isAgreed is set, so "AGREE" is recorded only once for this dialog.
                saveLittleVoiceAnswer(session.getClientId(), questionid, "AGREE");
                textLayout.setGravity(Gravity.BOTTOM);
                littleImage.setVisibility(View.GONE);
                littleHeadTxtBtn.setText(R.string.littleVoiceTxt);
                question.setText(R.string.agressBtnTxt);
                isAgreed = true;
                btnone.setBackgroundColor(getResources().getColor(R.color.orangeForTab));
                btntwo.setBackgroundColor(getResources().getColor(R.color.grey));
                btnone.setText(R.string.no);
                btntwo.setText(R.string.yes);
            }
        });

        // Right button: before agreeing it records "SHUTUP" and hides the whole button row, so
        // only the close icon can end the dialog. After agreeing, the first press sets
        // isChoosedWatch and the next press opens the video.
        btntwo.setOnClickListener(v -> {
            randomQuestion.setVisibility(View.GONE);

            if (isAgreed) {
                textLayout.setGravity(Gravity.CENTER);
                littleImage.setVisibility(View.GONE);
                littleHeadTxtBtn.setText(R.string.little_voicetxt);
                littleImage.setVisibility(View.VISIBLE);
                littleImage.setBackgroundResource(R.drawable.little_voice_home);
                btnone.setBackgroundColor(getResources().getColor(R.color.grey));
                btntwo.setBackgroundColor(getResources().getColor(R.color.orangeForTab));
                // isChoosedWatch is independent of isChoosedYes, so the video opens on the second
                // right-button press after agreeing, whatever the left button did in between.
                if (isChoosedWatch) {
                    watchLittleVoice();
                } else {
                    isChoosedWatch = true;
                    question.setText(R.string.littleYesTxt);
                    littleHeadTxtBtn.setVisibility(View.GONE);
                    btnone.setText(R.string.no);
                    btntwo.setText(R.string.agree);
                }
            } else {
                saveLittleVoiceAnswer(session.getClientId(), questionid, "SHUTUP");
                littleImage.setVisibility(View.GONE);
                isShutUp = true;
                shutuptitle.setVisibility(View.VISIBLE);
                question.setVisibility(View.GONE);
                btnLayout.setVisibility(View.GONE);
                littleHeadTxtBtn.setVisibility(View.VISIBLE);
                littleHeadTxtBtn.setText(R.string.littleVoiceshutup);
            }
        });

        closeIcon.setOnClickListener(v -> {
            if (getDialog() != null && getDialog().isShowing())
                getDialog().dismiss();
        });


        return view;
    }

    /**
     * The id argument is not part of the request; only question_id and answer go in the params
     * map. When offline the answer is dropped and never queued.
     */
    public final void saveLittleVoiceAnswer(String id, String questionId, String answer) {
        if (!Utility.isOffline(getContext())) {
            Map<String, String> params = new HashMap<>();
            params.put("question_id", questionId);
            params.put("answer", answer);
            MainController mainController = MainController.getMainController();
            // 129 is the action code; UIhandler matches the same value in msg.what to recognise
            // the reply.
            mainController.processAction(129, uiHandler, params);
        }
    }

    /**
     * Dismisses the dialog first, then starts HomeVideoActivity. The activity gets a tutorial-page
     * URL built from the server URI, the client id and a fixed videoId query parameter.
     */
    public final void watchLittleVoice() {
        if (getDialog() != null && getDialog().isShowing())
            getDialog().dismiss();
        Intent intent = new Intent(TWApp.appContext, HomeVideoActivity.class);
        intent.putExtra("url", Utility.getServerURI() + "/videoTutorialPage/" + session.getClientId() + "?source=Mobile&videoId=14");
        startActivity(intent);

    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("LittleVoiceFragment");

    }

    /**
     * Runs after super.onStart has shown the dialog, so the MATCH_PARENT size replaces whatever
     * size the window got when it was shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Receives controller replies. For action 129 it only logs when the reply carries a data
     * bundle; all other message codes are ignored.
     */
    public class UIhandler extends Handler {

        private UIhandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data;
            switch (msg.what) {
                case 129:
                    data = msg.getData();
                    if (data != null) {
                        Log.i("LittleVoiceFragment", "LittleVoice Data sent to the server");
                    }
                    break;
            }

        }
    }
}
