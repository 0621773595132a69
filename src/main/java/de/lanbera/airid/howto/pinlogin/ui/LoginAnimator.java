package de.lanbera.airid.howto.pinlogin.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

import de.lanbera.airid.howto.pinlogin.keychain.R;

/**
 * <p>Does the various animations for the
 * {@link de.lanbera.airid.howto.pinlogin.LoginActivity LoginActivity}.</p>
 *
 * <p>This {@code LoginAnimator} does the AirID's image and gate animation and also the animations
 * of the login fields.</p>
 * @see de.lanbera.airid.howto.pinlogin.LoginActivity
 */
public class LoginAnimator {

    private View
            airIdImage,
            gateLeft,
            gateRight,
            loginUi,
            pinView,
            personalizedView,
            logInButton,
            personalizeText,
            lockSwitch,
            logOutButton,
            unpersonalizeButton,
            refreshCertsButton;

    private Activity activity;

    /**
     * <p>A Runnable to be executed when the login UI has faded in again; may be null.</p>
     */
    private Runnable endAction = null;

    /**
     * <p>Constructor for a LoginAnimator.</p>
     * @param activity the {@link Activity} this {@code Animator} will be used in.
     * @param endAction a {@link Runnable} to be called when the login UI has faded in, may be null.
     */
    public LoginAnimator(Activity activity, Runnable endAction) {

        this.activity = activity;
        this.endAction = endAction;
        findViews();
        // The log-out buttons stay disabled until the gate animation finishes opening.
        setPersonalizedButtonsEnabled(false);

    }

    /**
     * <p>Fades out the login UI and hides the software keyboard, then continues with
     * {@link #openGates()}, the next step of the animation.</p>
     * @param cert whether the personalized view is faded out as well
     */
    public synchronized void hideLoginUi(boolean cert){

        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(1000);

        // The login controls are disabled before the fade starts so that no second login can begin
        // during the animation.
        setLoginButtonsEnabled(false);

        // Hide software keyboard
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // With no focused view a null token is passed, and the keyboard request does nothing.
        inputManager.hideSoftInputFromWindow((null == activity.getCurrentFocus()) ? null :
                        activity.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        loginUi.startAnimation(fadeOutAnimation);
        if(cert) {
            // The same animation instance runs on both views, so its one listener fires openGates
            // once they finish.
            personalizedView.startAnimation(fadeOutAnimation);
            refreshCertsButton.setEnabled(false);
        }

        // Fill-after keeps the views invisible after the fade; without it they would reappear once
        // the animation ends.
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openGates();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void setLoginButtonsEnabled(boolean enabled) {
        personalizedView.setEnabled(enabled);
        pinView.setEnabled(enabled);
        logInButton.setEnabled(enabled);
        personalizeText.setEnabled(enabled);
        lockSwitch.setEnabled(enabled);
        airIdImage.setEnabled(enabled);
    }

    private void setPersonalizedButtonsEnabled(boolean enabled) {
        logOutButton.setEnabled(enabled);
        unpersonalizeButton.setEnabled(enabled);
    }

    /**
     * <p>Second step of the animation: slides the {@code AirID} image and the gates out of view,
     * then enables the log-out buttons.</p>
     */
    private void openGates() {
        // The image and the left gate move left by twice the gate width plus the image half-width.
        // Example: gate 300 px and image 200 px give -(300 + 100) * 2 = -800 px.
        TranslateAnimation airIdAnimation = new TranslateAnimation(0,
                -((gateLeft.getWidth() + airIdImage.getWidth() / 2) * 2), 0, 0);
        airIdAnimation.setDuration(2000);
        airIdAnimation.setFillAfter(true);

        TranslateAnimation gateRightAnimation =
                new TranslateAnimation(0, gateLeft.getWidth() * 2, 0, 0);
        gateRightAnimation.setFillAfter(true);
        gateRightAnimation.setDuration(2000);
        airIdImage.startAnimation(airIdAnimation);
        // The left gate shares the image's animation, so the two move as one.
        gateLeft.startAnimation(airIdAnimation);
        gateRight.startAnimation(gateRightAnimation);

        // The listener is attached after the animation starts, which still works because the end
        // callback comes on a later frame.
        airIdAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                setPersonalizedButtonsEnabled(true);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * <p>Slides the {@code AirID} image and the gates back in, then fades in the login UI.</p>
     * @param cert whether the personalized view is faded in as well
     */
    public synchronized void closeGates(final boolean cert){
        // Starts from the same offset openGates ends at, so the views return from where they were
        // left.
        TranslateAnimation airIdAnimation = new TranslateAnimation(-((gateLeft.getWidth() + airIdImage.getWidth() / 2) * 2),
                0, 0, 0);
        airIdAnimation.setDuration(2000);
        airIdAnimation.setFillAfter(true);
        // The log-out buttons are disabled right away so they cannot be pressed while the gates
        // close.
        setPersonalizedButtonsEnabled(false);
        TranslateAnimation gateRightAnimation =
                new TranslateAnimation(gateRight.getWidth() * 2, 0, 0, 0);
        gateRightAnimation.setDuration(2000);
        gateRightAnimation.setFillAfter(true);
        airIdImage.startAnimation(airIdAnimation);
        gateLeft.startAnimation(airIdAnimation);
        gateRight.startAnimation(gateRightAnimation);

        // Only the right gate's animation triggers the fade-in; both animations last 2000 ms.
        gateRightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                fadeInLoginUi(cert);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * <p>Makes the login UI appear again, re-enables the login buttons and runs the end action.</p>
     * @param cert whether the personalized view is faded in as well
     */
    private void fadeInLoginUi(boolean cert){
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(1000);

        loginUi.startAnimation(fadeInAnimation);

        if(cert) {
            personalizedView.startAnimation(fadeInAnimation);
            refreshCertsButton.setEnabled(true);
        }
        // Fill-after is set before the first frame is drawn, so the fade-in still holds its final
        // state.
        fadeInAnimation.setFillAfter(true);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setLoginButtonsEnabled(true);
                // The end action runs only after the login controls are enabled again.
                if (endAction != null) {
                    endAction.run();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * <p>Initializes all the needed views for this {@code LoginAnimator}.</p>
     */
    private void findViews(){

        this.airIdImage = activity.findViewById(R.id.air_id_image);
        this.gateLeft = activity.findViewById(R.id.gate_left);
        this.gateRight = activity.findViewById(R.id.gate_right);
        this.loginUi = activity.findViewById(R.id.login_ui);
        this.personalizedView = activity.findViewById(R.id.personalized_view);
        this.refreshCertsButton = activity.findViewById(R.id.refresh_certs_button);
        this.pinView = activity.findViewById(R.id.pin_view);
        this.logInButton = activity.findViewById(R.id.log_in_button);
        this.personalizeText = activity.findViewById(R.id.personalize_text);
        this.lockSwitch = activity.findViewById(R.id.lock_switch);
        this.logOutButton = activity.findViewById(R.id.log_out_button);
        this.unpersonalizeButton = activity.findViewById(R.id.unpersonalze_button);

    }

}
