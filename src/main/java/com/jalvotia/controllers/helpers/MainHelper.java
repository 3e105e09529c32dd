/*
 * Turns each dispatched action into work: a few handlers answer the caller's Handler immediately,
 * and the rest hand the action id, Handler and extra-data Map unchanged to one MainDao method
 * each. Every helper owns its own MainDao, created in the constructor, and MainController builds a
 * new helper per action, so DAO instances are not shared between requests. Messages sent directly
 * from here use the action id as their what value, letting the receiving Handler tell replies
 * apart.
 */
package com.jalvotia.controllers.helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalvotia.models.daos.MainDao;

import java.util.Map;

public class MainHelper {
    /**
     * Final and set only in the constructor, so every handler on one helper talks to the same DAO;
     * being public, it can also be reached directly by whoever holds the helper.
     */
    public final MainDao mainDao;

    /**
     * Builds the DAO eagerly, even when the helper only serves 101, 110 or 114, whose handlers
     * never touch it.
     */
    public MainHelper() {
        mainDao = new MainDao();
    }

    /**
     * Action 101: posts an empty message with what set to the id and ignores extraData; a null
     * uiHandler makes this call throw a NullPointerException.
     */
    public void handleGetPlansData(int actionId, Handler uiHandler, Map extraData) {
        uiHandler.sendEmptyMessage(actionId);
    }

    /**
     * Action 114: the same immediate empty reply as 101, differing only in the what value the
     * Handler receives.
     */
    public void handleGetBlogData(int actionId, Handler uiHandler, Map extraData) {
        uiHandler.sendEmptyMessage(actionId);
    }

    /**
     * Action 103; like every DAO-backed handler here, it adds nothing to extraData and checks
     * nothing, so the caller's map must already hold what postOTPData reads.
     */
    public void handlePostOTPData(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postOTPData(actionId, uiHandler, extraData);
    }

    /**
     * Action 104; despite the handler's name, the call goes to postSignUpData, so look for the DAO
     * side under that name.
     */
    public void handleSignUpResponse(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postSignUpData(actionId, uiHandler, extraData);
    }

    public void handleVerifyExistence(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getVerifyExistence(actionId, uiHandler, extraData);
    }

    /**
     * Action 111, which MainController lists after 110; the DAO method is postVerifyCode.
     */
    public void handleVerifyCode(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postVerifyCode(actionId, uiHandler, extraData);
    }

    /**
     * Action 106; the DAO method is postLoginData, not a name built from this handler's.
     */
    public void handlePostLoginInfo(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postLoginData(actionId, uiHandler, extraData);
    }

    public void handleGetForgetPassword(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getForgetPassword(actionId, uiHandler, extraData);
    }

    /**
     * Action 108; the DAO method is postProfileUpdate.
     */
    public void handleUpdateProfile(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postProfileUpdate(actionId, uiHandler, extraData);
    }

    /**
     * Action 109; extraData goes to getLoginWithToken as given, with nothing added by this class.
     */
    public void handleGetLoginWithToken(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getLoginWithToken(actionId, uiHandler, extraData);
    }

    /**
     * Action 110, the only handler that builds a message with a payload; obtainMessage takes a
     * pooled Message already targeted at uiHandler, and what is set so the receiver can recognise
     * it.
     */
    public void showOnScreenNotification(int actionId, Handler uiHandler, Map extraData) {
        Message msg = uiHandler.obtainMessage();
        msg.what = actionId;

        // All three checks are needed before toString: the map may be null, the key may be
        // missing, or it may map to null. Example: {"action": 42} gives data "42", while
        // {"action": null} or an empty map leaves the message without a Bundle, so the receiver
        // must cope with empty data.
        if (extraData != null && extraData.containsKey("action") &&
                extraData.get("action") != null) {
            Bundle bundle = new Bundle();
            // toString turns any value type into a String, so the receiver always reads "data"
            // with getString whatever the caller stored.
            bundle.putString("data", extraData.get("action").toString());
            msg.setData(bundle);
        }
        // Sent whether or not a Bundle was attached, so the receiver gets exactly one message per
        // call for this action.
        uiHandler.sendMessage(msg);
    }

    public void handleSearchSuggestion(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getSearchSuggestion(actionId, uiHandler, extraData);
    }

    /**
     * Action 112; the map reaches postProfilePhoto unchanged, so any image it needs must already
     * be one of the map's values.
     */
    public void handlePostProfileImageBitmap(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postProfilePhoto(actionId, uiHandler, extraData);
    }

    public void handleSyncQuestions(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getSyncQuestions(actionId, uiHandler, extraData);
    }

    public void handleGetPendingVideos(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getPendingVideos(actionId, uiHandler, extraData);
    }

    public void handleMyPlanDetails(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getMyPlanDetails(actionId, uiHandler, extraData);
    }

    public void handleGetTrialCourseDetails(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getTrialCourseDetails(actionId, uiHandler, extraData);
    }

    public void handleGetLearnDetails(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getLearnDetails(actionId, uiHandler, extraData);
    }

    public void handlePostEnrollDetails(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postEnrollDetails(actionId, uiHandler, extraData);
    }

    public void handleGetClientHabits(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getClientHabits(actionId, uiHandler, extraData);
    }

    /**
     * Action 127; the DAO method is getLittleVoiceDetails.
     */
    public void handleGetLittleVoice(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getLittleVoiceDetails(actionId, uiHandler, extraData);
    }

    public void handlePostLittleVoiceAnswer(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postLittleVoiceAnswer(actionId, uiHandler, extraData);
    }

    public void handlePostBmiDetails(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postBmiDetails(actionId, uiHandler, extraData);
    }

    public void handleGetLabDetails(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getLabDetails(actionId, uiHandler, extraData);
    }

    /**
     * Action 134; the DAO method is getDietPlanDetails.
     */
    public void handleGetDietPlanData(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getDietPlanDetails(actionId, uiHandler, extraData);
    }

    public void handleGetArticlesDetails(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getArticlesDetails(actionId, uiHandler, extraData);
    }

    public void handleGetAppointmentDetails(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getAppointmentDetails(actionId, uiHandler, extraData);
    }

    public void handleVerifyPhone(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getVerifyPhone(actionId, uiHandler, extraData);
    }

    public void handlePostCourseEnroll(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postCourseEnroll(actionId, uiHandler, extraData);
    }

    /**
     * Actions 140 and 141 use the handlge spelling, and MainController calls these exact names.
     */
    public void handlgeGetExerciseImage(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getExerciseImage(actionId, uiHandler, extraData);
    }

    public void handlgeGetPositiveImage(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getPositiveImage(actionId, uiHandler, extraData);
    }

    /**
     * Action 142; the DAO method is getClientAchievement.
     */
    public void handleClientAchievement(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getClientAchievement(actionId, uiHandler, extraData);
    }

    public void handlePostTransformationPics(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postTransformationPics(actionId, uiHandler, extraData);
    }

    public void handleGetTransformationPics(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getTransformationPics(actionId, uiHandler, extraData);
    }

    /**
     * Action 146; the DAO method is getStopMedicineImage.
     */
    public void handleStopMedicineImage(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getStopMedicineImage(actionId, uiHandler, extraData);
    }

    /**
     * Action 147, listed ahead of 146 and 145 in MainController; the DAO method is postUpdateCert.
     */
    public void handlePostCertUpdate(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postUpdateCert(actionId, uiHandler, extraData);
    }

    public void handleGetTransformationJourney(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getTransformationJourney(actionId, uiHandler, extraData);
    }

    public void handleGetNutriImages(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getNutriImages(actionId, uiHandler, extraData);
    }

    public void handlePostTransformationAchievement(int actionId, Handler uiHandler,
                                                    Map extraData) {
        mainDao.postTransformationAchievement(actionId, uiHandler, extraData);
    }

    public void handleGetSuperFoodDetails(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getSuperFoodDetails(actionId, uiHandler, extraData);
    }

    public void handleGetAllCourseDetails(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getAllCourseDetails(actionId, uiHandler, extraData);
    }

    /**
     * Action 151, while 152 goes to handleGetAllCourseDetails above; the DAO method is
     * postDeleteTransformPics.
     */
    public void handlePostDeleteTransformPics(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postDeleteTransformPics(actionId, uiHandler, extraData);
    }

    /**
     * Action 153; the DAO method is postHealthTipsAlert.
     */
    public void handlePostHealthTips(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postHealthTipsAlert(actionId, uiHandler, extraData);
    }

    public void handleGetVideoConsultation(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getVideoConsultation(actionId, uiHandler, extraData);
    }

    public void handlePostDiabetesCourse(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postDiabetesCourse(actionId, uiHandler, extraData);
    }

    public void handlePostGuestLogin(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postGuestLogin(actionId, uiHandler, extraData);
    }

    public void handleGetHomePage(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getHomePage(actionId, uiHandler, extraData);
    }

    public void handleGetHomeStories(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getHomeStories(actionId, uiHandler, extraData);
    }

    /**
     * Action 159; the DAO method is getHomePageBanner.
     */
    public void handleGetHomeBanner(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getHomePageBanner(actionId, uiHandler, extraData);
    }

    public void handleGetDayWiseChallenge(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getDayWiseChallenge(actionId, uiHandler, extraData);
    }

    public void handlePostEnrollForChallenge(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postEnrollForChallenge(actionId, uiHandler, extraData);
    }

    public void handlePostVideoPlayedDuration(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postVideoPlayedDuration(actionId, uiHandler, extraData);
    }

    public void handlePostUpdateChallengeActivity(int actionId, Handler uiHandler,
                                                  Map extraData) {
        mainDao.postUpdateChallengeActivity(actionId, uiHandler, extraData);
    }

    public void handleGetSuperFoods(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getSuperFoods(actionId, uiHandler, extraData);
    }

    public void handleGetReferralLeaderBoard(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getReferralLeaderBoard(actionId, uiHandler, extraData);
    }

    public void handleGetCoinHistory(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getCoinHistory(actionId, uiHandler, extraData);
    }

    public void handlePostVideoRating(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postVideoRating(actionId, uiHandler, extraData);
    }

    public void handlePostChallengeRating(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postChallengeRating(actionId, uiHandler, extraData);
    }

    public void handleGetCouponCode(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getCouponCode(actionId, uiHandler, extraData);
    }

    public void handleGetWhyFromCommunity(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getWhyFromCommunity(actionId, uiHandler, extraData);
    }

    public void handleGetStoriesFromCommunity(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getStoriesFromCommunity(actionId, uiHandler, extraData);
    }

    public void handlePostCoinEarned(int actionId, Handler uiHandler, Map extraData) {
        mainDao.postCoinEarned(actionId, uiHandler, extraData);
    }

    public void handleGetMessagesForChallenge(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getMessagesForChallenge(actionId, uiHandler, extraData);
    }

    /**
     * Actions 174 and 175 both forward unchanged; this class adds nothing to the request of its
     * own.
     */
    public void handleGetJWTLogin(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getJWTLogin(actionId, uiHandler, extraData);
    }
    public void handleGetJWTSignUp(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getJWTSignUp(actionId, uiHandler, extraData);
    }

    public void handleGetInviteFriendText(int actionId, Handler uiHandler, Map extraData) {
        mainDao.getInviteFriendText(actionId, uiHandler, extraData);
    }

    /**
     * From action 177 through 195 each handler calls the DAO method named like itself without the
     * handle prefix and with a lower-case first letter.
     */
    public void handleGetConsultationCondition(int actionId, Handler uiHandler, Map extraData){
        mainDao.getConsultationCondition(actionId, uiHandler, extraData);
    }

    public void handleGetBootCampInfo(int actionId, Handler uiHandler, Map extraData){
        mainDao.getBootCampInfo(actionId, uiHandler, extraData);
    }

    public void handleGetDiabetesInfo(int actionId, Handler uiHandler, Map extraData){
        mainDao.getDiabetesInfo(actionId, uiHandler, extraData);
    }

    public void handleGetBootCampOneTime(int actionId, Handler uiHandler, Map extraData){
        mainDao.getBootCampOneTime(actionId, uiHandler, extraData);
    }

    public void handleGetDiabetesOneTime(int actionId, Handler uiHandler, Map extraData){
        mainDao.getDiabetesOneTime(actionId, uiHandler, extraData);
    }

    public void handleGetWebinarInfo(int actionId, Handler uiHandler, Map extraData){
        mainDao.getWebinarInfo(actionId, uiHandler, extraData);
    }

    public void handleGetGoalBanners(int actionId, Handler uiHandler, Map extraData){
        mainDao.getGoalBanners(actionId, uiHandler, extraData);
    }

    public void handlePostGoalBanners(int actionId, Handler uiHandler, Map extraData){
        mainDao.postGoalBanners(actionId, uiHandler, extraData);
    }

    public void handleGetEnrolledCourse(int actionId, Handler uiHandler, Map extraData){
        mainDao.getEnrolledCourse(actionId, uiHandler, extraData);
    }

    public void handleGetBootCampUpgradeNudge(int actionId, Handler uiHandler, Map extraData){
        mainDao.getBootCampUpgradeNudge(actionId, uiHandler, extraData);
    }

    public void handlePostPreferredLanguage(int actionId, Handler uiHandler, Map extraData){
        mainDao.postPreferredLanguage(actionId, uiHandler, extraData);
    }

    public void handleGetVideoCourseBanner(int actionId, Handler uiHandler, Map extraData){
        mainDao.getVideoCourseBanner(actionId, uiHandler, extraData);
    }

    public void handlePostSubtitleLanguage(int actionId, Handler uiHandler, Map extraData){
        mainDao.postSubtitleLanguage(actionId, uiHandler, extraData);
    }

    public void handleGetMainPageBanner(int actionId, Handler uiHandler, Map extraData){
        mainDao.getMainPageBanner(actionId, uiHandler, extraData);
    }

    public void handleGetDayWiseDRC(int actionId, Handler uiHandler, Map extraData){
        mainDao.getDayWiseDRC(actionId, uiHandler, extraData);
    }

    public void handlePostChatFile(int actionId, Handler uiHandler, Map extraData){
        mainDao.postChatFile(actionId, uiHandler, extraData);
    }

    public void handleGetContentLockDetails(int actionId, Handler uiHandler, Map extraData){
        mainDao.getContentLockDetails(actionId, uiHandler, extraData);
    }

    public void handleGetClientReminders(int actionId, Handler uiHandler, Map extraData){
        mainDao.getClientReminders(actionId, uiHandler, extraData);
    }

    /**
     * Action 195, the highest id MainController dispatches; a new action needs a handler here and
     * a case there.
     */
    public void handlePostClientReminders(int actionId, Handler uiHandler, Map extraData){
        mainDao.postClientReminders(actionId, uiHandler, extraData);
    }
}
