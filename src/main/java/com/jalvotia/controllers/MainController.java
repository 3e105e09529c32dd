/*
 * Routes a numeric action id to the matching MainHelper method, passing the id, the caller's
 * android Handler and an untyped Map of extra data along unchanged. Callers reach the dispatcher
 * through one shared controller from a synchronized lazy getter, while each dispatch builds a
 * fresh MainHelper and so a fresh MainDao, keeping no request state between calls. The id travels
 * with the request, and the helpers that reply directly put it in the message's what field so the
 * Handler can match a reply to its request.
 */
package com.jalvotia.controllers;

import android.os.Handler;

import com.jalvotia.controllers.helpers.MainHelper;

import java.util.Map;

public class MainController {
    /**
     * Holds the shared controller once getMainController has run; being public and not final, it
     * can also be read or replaced from outside, and the getter then returns whatever it holds.
     */
    public static MainController objMainController;

    /**
     * Synchronized on the class, so threads that call it at the same moment cannot both see null
     * and build two controllers; every later call returns the stored object without creating
     * anything.
     */
    public static synchronized MainController getMainController() {
        if (objMainController == null) {
            objMainController = new MainController();
        }
        return objMainController;
    }

    /**
     * Dispatches one request and returns nothing, so a result reaches the caller only through
     * uiHandler or through work the DAO starts. The arguments are never checked here; a null
     * uiHandler fails in the helpers for 101, 110 and 114, which send on it at once.
     */
    public void processAction(int actionId, Handler uiHandler, Map extraData) {
        // A new helper per call means a new MainDao per call, since MainHelper's constructor
        // creates one; the helper is dropped when this method returns, so no DAO instance is
        // reused between actions.
        MainHelper mainHelper = new MainHelper();

        // There is no default branch: an id without a case, such as 102, 116, 123 to 126, 128,
        // 130, 131, 136, anything below 101 or anything above 195, falls through the switch and
        // the request is dropped with no message to the Handler. Each id may appear only once, or
        // the switch will not compile.
        switch (actionId) {
            // 101 and 114 never reach the DAO: their helpers immediately post an empty message
            // whose what equals the id, so the Handler receives a reply with no payload.
            case 101:
                mainHelper.handleGetPlansData(actionId, uiHandler, extraData);
                break;

            case 114:
                mainHelper.handleGetBlogData(actionId, uiHandler, extraData);
                break;

            case 103:
                mainHelper.handlePostOTPData(actionId, uiHandler, extraData);
                break;

            // From here on, most cases hand the same three arguments to a helper that forwards
            // them to one MainDao method; this class never reads extraData, so the caller must
            // already have put in whatever keys that method expects.
            case 104:
                mainHelper.handleSignUpResponse(actionId, uiHandler, extraData);
                break;

            case 105:
                mainHelper.handleVerifyExistence(actionId, uiHandler, extraData);
                break;

            case 106:
                mainHelper.handlePostLoginInfo(actionId, uiHandler, extraData);
                break;

            case 107:
                mainHelper.handleGetForgetPassword(actionId, uiHandler, extraData);
                break;

            case 108:
                mainHelper.handleUpdateProfile(actionId, uiHandler, extraData);
                break;

            case 109:
                mainHelper.handleGetLoginWithToken(actionId, uiHandler, extraData);
                break;

            // 110 also bypasses the DAO but carries data: processAction(110, h, {"action":
            // "open"}) sends h one message with what 110 and a Bundle whose "data" entry is
            // "open"; if the map is null or lacks a non-null "action" value, the message still
            // goes out, only without a Bundle.
            case 110:
                mainHelper.showOnScreenNotification(actionId, uiHandler, extraData);
                break;

            case 111:
                mainHelper.handleVerifyCode(actionId, uiHandler, extraData);
                break;

            case 112:
                mainHelper.handlePostProfileImageBitmap(actionId, uiHandler, extraData);
                break;

            case 113:
                mainHelper.handleSearchSuggestion(actionId, uiHandler, extraData);
                break;

            case 115:
                mainHelper.handleSyncQuestions(actionId, uiHandler, extraData);
                break;

            case 117:
                mainHelper.handleGetPendingVideos(actionId, uiHandler, extraData);
                break;

            case 118:
                mainHelper.handleMyPlanDetails(actionId, uiHandler, extraData);
                break;

            case 119:
                mainHelper.handleGetTrialCourseDetails(actionId, uiHandler, extraData);
                break;

            case 120:
                mainHelper.handleGetLearnDetails(actionId, uiHandler, extraData);
                break;

            case 121:
                mainHelper.handlePostEnrollDetails(actionId, uiHandler, extraData);
                break;

            case 122:
                mainHelper.handleGetClientHabits(actionId, uiHandler, extraData);
                break;

            case 127:
                mainHelper.handleGetLittleVoice(actionId, uiHandler, extraData);
                break;

            case 129:
                mainHelper.handlePostLittleVoiceAnswer(actionId, uiHandler, extraData);
                break;

            case 132:
                mainHelper.handlePostBmiDetails(actionId, uiHandler, extraData);
                break;

            case 133:
                mainHelper.handleGetLabDetails(actionId, uiHandler, extraData);
                break;

            case 134:
                mainHelper.handleGetDietPlanData(actionId, uiHandler, extraData);
                break;

            case 135:
                mainHelper.handleGetArticlesDetails(actionId, uiHandler, extraData);
                break;

            case 137:
                mainHelper.handleGetAppointmentDetails(actionId, uiHandler, extraData);
                break;

            case 138:
                mainHelper.handleVerifyPhone(actionId, uiHandler, extraData);
                break;

            case 139:
                mainHelper.handlePostCourseEnroll(actionId, uiHandler, extraData);
                break;

            // 140 and 141 call helper methods spelled handlgeGet..., so a rename of either has to
            // be made in MainHelper and here together.
            case 140:
                mainHelper.handlgeGetExerciseImage(actionId, uiHandler, extraData);
                break;

            case 141:
                mainHelper.handlgeGetPositiveImage(actionId, uiHandler, extraData);
                break;

            case 142:
                mainHelper.handleClientAchievement(actionId, uiHandler, extraData);
                break;

            case 143:
                mainHelper.handlePostTransformationPics(actionId, uiHandler, extraData);
                break;

            case 144:
                mainHelper.handleGetTransformationPics(actionId, uiHandler, extraData);
                break;

            // Case labels need not be in numeric order: 147 comes before 146 and 145, and 152
            // before 151 further down; Java matches on the value, so moving a block does not
            // change which helper runs.
            case 147:
                mainHelper.handlePostCertUpdate(actionId, uiHandler, extraData);
                break;

            case 146:
                mainHelper.handleStopMedicineImage(actionId, uiHandler, extraData);
                break;

            case 145:
                mainHelper.handleGetTransformationJourney(actionId, uiHandler, extraData);
                break;

            case 148:
                mainHelper.handleGetNutriImages(actionId, uiHandler, extraData);
                break;

            case 149:
                mainHelper.handlePostTransformationAchievement(actionId, uiHandler, extraData);
                break;

            case 150:
                mainHelper.handleGetSuperFoodDetails(actionId, uiHandler, extraData);
                break;

            case 152:
                mainHelper.handleGetAllCourseDetails(actionId, uiHandler, extraData);
                break;

            case 151:
                mainHelper.handlePostDeleteTransformPics(actionId, uiHandler, extraData);
                break;

            case 153:
                mainHelper.handlePostHealthTips(actionId, uiHandler, extraData);
                break;

            case 154:
                mainHelper.handleGetVideoConsultation(actionId, uiHandler, extraData);
                break;

            case 155:
                mainHelper.handlePostDiabetesCourse(actionId, uiHandler, extraData);
                break;

            case 156:
                mainHelper.handlePostGuestLogin(actionId, uiHandler, extraData);
                break;

            case 157:
                mainHelper.handleGetHomePage(actionId, uiHandler, extraData);
                break;

            case 158:
                mainHelper.handleGetHomeStories(actionId, uiHandler, extraData);
                break;

            case 159:
                mainHelper.handleGetHomeBanner(actionId, uiHandler, extraData);
                break;

            case 160:
                mainHelper.handleGetDayWiseChallenge(actionId, uiHandler, extraData);
                break;

            case 161:
                mainHelper.handlePostEnrollForChallenge(actionId, uiHandler, extraData);
                break;

            case 162:
                mainHelper.handlePostVideoPlayedDuration(actionId, uiHandler, extraData);
                break;

            case 163:
                mainHelper.handlePostUpdateChallengeActivity(actionId, uiHandler, extraData);
                break;

            case 164:
                mainHelper.handleGetSuperFoods(actionId, uiHandler, extraData);
                break;

            case 165:
                mainHelper.handleGetReferralLeaderBoard(actionId, uiHandler, extraData);
                break;

            case 166:
                mainHelper.handleGetCoinHistory(actionId, uiHandler, extraData);
                break;

            case 167:
                mainHelper.handlePostVideoRating(actionId, uiHandler, extraData);
                break;

            case 168:
                mainHelper.handlePostChallengeRating(actionId, uiHandler, extraData);
                break;

            case 169:
                mainHelper.handleGetCouponCode(actionId, uiHandler, extraData);
                break;

            case 170:
                mainHelper.handleGetWhyFromCommunity(actionId, uiHandler, extraData);
                break;

            case 171:
                mainHelper.handleGetStoriesFromCommunity(actionId, uiHandler, extraData);
                break;

            case 172:
                mainHelper.handlePostCoinEarned(actionId, uiHandler, extraData);
                break;

            case 173:
                mainHelper.handleGetMessagesForChallenge(actionId, uiHandler, extraData);
                break;

            case 174:
                mainHelper.handleGetJWTLogin(actionId, uiHandler, extraData);
                break;

            case 175:
                mainHelper.handleGetJWTSignUp(actionId, uiHandler, extraData);
                break;

            case 176:
                mainHelper.handleGetInviteFriendText(actionId, uiHandler, extraData);
                break;

            case 177:
                mainHelper.handleGetConsultationCondition(actionId, uiHandler, extraData);
                break;

            case 178:
                mainHelper.handleGetBootCampInfo(actionId, uiHandler, extraData);
                break;

            case 179:
                mainHelper.handleGetDiabetesInfo(actionId, uiHandler, extraData);
                break;

            case 180:
                mainHelper.handleGetBootCampOneTime(actionId, uiHandler, extraData);
                break;

            case 181:
                mainHelper.handleGetDiabetesOneTime(actionId, uiHandler, extraData);
                break;

            case 182:
                mainHelper.handleGetWebinarInfo(actionId, uiHandler, extraData);
                break;

            case 183:
                mainHelper.handleGetGoalBanners(actionId, uiHandler, extraData);
                break;

            case 184:
                mainHelper.handlePostGoalBanners(actionId, uiHandler, extraData);
                break;

            case 185:
                mainHelper.handleGetEnrolledCourse(actionId, uiHandler, extraData);
                break;

            case 186:
                mainHelper.handleGetBootCampUpgradeNudge(actionId, uiHandler, extraData);
                break;

            case 187:
                mainHelper.handlePostPreferredLanguage(actionId, uiHandler, extraData);
                break;

            case 188:
                mainHelper.handleGetVideoCourseBanner(actionId, uiHandler, extraData);
                break;

            case 189:
                mainHelper.handlePostSubtitleLanguage(actionId, uiHandler, extraData);
                break;

            case 190:
                mainHelper.handleGetMainPageBanner(actionId, uiHandler, extraData);
                break;

            case 191:
                mainHelper.handleGetDayWiseDRC(actionId, uiHandler, extraData);
                break;

            case 192:
                mainHelper.handlePostChatFile(actionId, uiHandler, extraData);
                break;

            case 193:
                mainHelper.handleGetContentLockDetails(actionId, uiHandler, extraData);
                break;

            case 194:
                mainHelper.handleGetClientReminders(actionId, uiHandler, extraData);
                break;

            // 195 is the highest id handled; adding an action needs a new unique case here plus a
            // matching public method on MainHelper, which in turn forwards to MainDao.
            case 195:
                mainHelper.handlePostClientReminders(actionId, uiHandler, extraData);
                break;
        }
    }
}
