/*
 * Displays the current flashcard and its controls, with all state held in the shared
 * FlashcardManager. onResume refreshes the manager and redraws every control from it: the review
 * bar, the question or answer image, the flag and master buttons, the shuffle icon and the
 * counter. Navigation clicks go to the manager's handler. Flag and master clicks toggle the card,
 * then either redraw or move to a neighbouring card, depending on the active review mode.
 */
package com.zalvinor.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinor.android.model.Flashcard;
import com.zalvinor.android.util.FlashcardManager;

public class FlashcardActivity extends ZalvinorActivity {

    private LinearLayout reviewBar;
    private ImageView imageQA;
    private Button flagButton;
    private Button masterButton;
    private Button reviewFlaggedButton;
    private Button reviewMasteredButton;
    private ImageView imageShuffle;
    private TextView labelCounter;
    private TextView category;
    private TextView reviewBarTitle;
    private FlashcardManager manager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.flashcard);

        manager = FlashcardManager.getInstance(this);

        reviewBar = (LinearLayout)findViewById(R.id.review_bar);
        imageQA = (ImageView)findViewById(R.id.image_qa);
        flagButton = (Button)findViewById(R.id.flagButton);
        masterButton = (Button)findViewById(R.id.masterButton);
        reviewFlaggedButton = (Button)findViewById(R.id.reviewFlaggedButton);
        reviewMasteredButton = (Button)findViewById(R.id.reviewMasteredButton);
        imageShuffle = (ImageView)findViewById(R.id.image_shuffle);
        labelCounter = (TextView)findViewById(R.id.label_counter);
        category = (TextView)findViewById(R.id.category);
        reviewBarTitle = (TextView)findViewById(R.id.review_bar_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh runs before any read, so every control below reflects the manager's current card
        // and modes.
        manager.refresh();

        reviewBar.setVisibility(manager.showReviewBar() ? View.VISIBLE : View.GONE);
        if(manager.showReviewBar()) {
            reviewBarTitle.setText(manager.isReviewFlagged() ? R.string.label_review_flagged : R.string.label_review_mastered);
        }
        imageQA.setImageResource(manager.isAnswer() ? R.drawable.image_answer : R.drawable.image_question);
        // Each button's drawable shows what a tap will do, so a mastered card shows the unmaster
        // button.
        masterButton.setBackgroundResource(manager.getFlashcard().getMastered() ? R.drawable.button_unmaster : R.drawable.button_master);
        flagButton.setBackgroundResource(manager.getFlashcard().getFlagged() ? R.drawable.button_unflag : R.drawable.button_flag);
        reviewFlaggedButton.setVisibility(manager.showReviewFlaggedButton() ? View.VISIBLE : View.GONE);
        reviewMasteredButton.setVisibility(manager.showReviewMasteredButton() ? View.VISIBLE : View.GONE);
        imageShuffle.setVisibility(manager.isShuffle() ? View.VISIBLE : View.GONE);

        // The counter numbers the card within the active list: its flagged order in flagged
        // review, its mastered order in mastered review, and its normal order otherwise. For
        // example, the third of 12 flagged cards shows 3 of 12.
        int number;
        if(manager.isReviewFlagged()) {
            number = manager.getFlashcard().getFlaggedOrder();
        }
        else if(manager.isReviewMastered()) {
            number = manager.getFlashcard().getMasteredOrder();
        }
        else {
            number = manager.getFlashcard().getOrder();
        }
        int count = manager.getHandler().getCount();

        if(count>0){  //do we have flashcards in list?
            labelCounter.setText(number + " of " + count);
            category.setText(manager.getFlashcard().getCategory(1));
        }else{
            // With an empty list, the counter and category are left unchanged and the review mode
            // is switched off.
            manager.disableReviewBar(); //toggle reviewflagged or reviewmastered back to off
        }
    }

    public void onBackClick(View view) {
        manager.getHandler().back();
    }

    public void onMenuClick(View view) {
        startActivity(new Intent(this, MenuActivity.class));
        finish();
    }

    public void onSkipClick(View view) {
        manager.getHandler().skip();
    }

    public void onSkipBackClick(View view) {
        manager.getHandler().skipBack();
    }

    public void onNextClick(View view) {
        manager.getHandler().next();
    }

    public void onFlagClick(View view) {
        Flashcard currentFlashcard = manager.getFlashcard();
        currentFlashcard.toggleFlagged();

        // Outside review modes, flagging only changes the button, so the screen is redrawn in
        // place. In mastered review the card skips forward, or back if it is the last mastered
        // card, and it is only redrawn when the list is empty. Flagged review uses the same rule
        // with isLastFlagged.
        if(!manager.isReviewFlagged() && !manager.isReviewMastered()) {
            onResume();
        }
        else if(!manager.isReviewFlagged() && manager.isReviewMastered()) {
            if(!currentFlashcard.isLastMastered() && manager.getHandler().getCount()>0) {
                onSkipClick(view);
            }else if(currentFlashcard.isLastMastered()&&manager.getHandler().getCount()>0){
                onSkipBackClick(view);
            }else {
                onResume();
            }
        }
        else {
            if(!currentFlashcard.isLastFlagged() && manager.getHandler().getCount()>0) {
                onSkipClick(view);
            }else if(currentFlashcard.isLastFlagged()&&manager.getHandler().getCount()>0){
                onSkipBackClick(view);
            }else {
                onResume();
            }
        }
    }

    public void onMasterClick(View view) {
        Flashcard currentFlashcard = manager.getFlashcard();
        currentFlashcard.toggleMastered();

        // Outside review modes, mastering or unmastering always skips to the next card. In a
        // review mode it makes the same forward, back or redraw choice as onFlagClick, checking
        // last-flagged in flagged review and last-mastered otherwise.
        if(!manager.isReviewMastered() && !manager.isReviewFlagged()) {
            onSkipClick(view);
        }
        else if(!manager.isReviewMastered() && manager.isReviewFlagged()) {
            if(!currentFlashcard.isLastFlagged() && manager.getHandler().getCount()>0) {
                onSkipClick(view);
            }else if(currentFlashcard.isLastFlagged()&&manager.getHandler().getCount()>0){
                onSkipBackClick(view);
            }else {
                onResume();
            }
        }
        else {
            if(!currentFlashcard.isLastMastered() && manager.getHandler().getCount()>0) {
                onSkipClick(view);
            }else if(currentFlashcard.isLastMastered()&&manager.getHandler().getCount()>0){
                onSkipBackClick(view);
            }else {
                onResume();
            }
        }
    }

    public void onReviewFlaggedClick(View view) {
        manager.enableReviewFlagged();
    }

    public void onReviewMasteredClick(View view) {
        manager.enableReviewMastered();
    }

    public void onBackToFlashcardsClick(View view) {
        manager.disableReviewBar();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the menu just like the menu button, and the event still goes
        // on to the superclass.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            onMenuClick(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}
