/*
 * Builds each backend endpoint address by appending a script name to one base URL. The base URL is
 * read once from the "api.base.url" system property, with a default if it is unset. Names ending
 * in "?" expect the caller to append a query string. profPicUrl and postPicUrl are String.format
 * templates with %s slots.
 */
package com.zenlevia.cnj.app;

/**
 * Endpoint URLs of the backend API.
 */
public class ApiUrls {

    /**
     * This line must stay above the endpoints. Static fields initialize in textual order, so
     * moving it below them would make every endpoint begin with "null". baseUrl is not final, so
     * the endpoints are built at class load rather than as compile-time constants. The property is
     * therefore read once, and setting it later changes nothing.
     */
    private static String baseUrl = System.getProperty("api.base.url", "https://api.example/api/v2/");

    //#NOTE: Authentication/Onboarding
    public static final String saveGcmIdUrl = baseUrl + "doSaveGcmId.php?";
    public static final String signUpUrl = baseUrl + "doSignUp.php?";
    public static final String loginUrl =  baseUrl + "doLogin.php";
    public static final String resendVerifyMailUrl = baseUrl + "doResendVerifyMail.php";

    //#NOTE: Profile
    public static final String myProfileDetailsUrl = baseUrl + "getMyProfileDetails.php";
    public static final String userProfileDetailsUrl = baseUrl + "getUserProfileDetails.php";
    public static final String changePwdUrl = baseUrl + "doChangePwd.php";
    public static final String emailValidationUrl = baseUrl + "doEmailValidation.php";
    /**
     * Like saveGcmIdUrl and signUpUrl, this ends in "?" so that query parameters can be appended.
     */
    public static final String resetPwdUrl = baseUrl + "doResetPwd.php?";
    public static final String removeProfPicUrl = baseUrl + "doRemoveProfPic.php";
    public static final String uploadProfPicUrl = baseUrl + "doUploadProfpic.php";
    /**
     * String.format fills the three %s slots in order. For example, format(profPicUrl, "42",
     * "200", "200") gives the base plus "getProfPic.php?id=42&width=200&height=200".
     */
    public static final String profPicUrl = baseUrl + "getProfPic.php?id=%s&width=%s&height=%s";
    /**
     * Two slots, filled in order: the picture id, then the quality value.
     */
    public static final String postPicUrl = baseUrl + "getPostPic.php?id=%s&quality=%s";

    public static final String profileEditUrl = baseUrl + "doProfileEdit.php";

    //#NOTE: UserFeed
    public static final String homePostsFeedUrl = baseUrl + "getHomePostsFeed.php";
    public static final String unreadMsgCountUrl = baseUrl + "getUnreadMsgCount.php";
    public static final String unreadNotifiCountUrl = baseUrl + "getUnreadNotifiCount.php";
    public static final String topBannerMsgUrl = baseUrl + "getTopBannerMsg.php";
    public static final String topPostsUrl = baseUrl + "getTopPosts.php";
    public static final String deletePostUrl = baseUrl + "doDeletePost.php";
    public static final String postLikeUrl = baseUrl + "doPostLike.php";
    public static final String postReportUrl = baseUrl + "doPostReport.php";
    public static final String savePostChoiceListUrl = baseUrl + "doSavePostChoiceList.php";
    public static final String postCommentsUrl = baseUrl + "getPostComments.php";
    public static final String postCommentUrl = baseUrl + "doPostComment.php";
    public static final String editCommentUrl = baseUrl + "doEditComment.php";
    public static final String postCommentLikeUrl = baseUrl + "doPostCommentLike.php";
    public static final String postCommentDeleteUrl = baseUrl + "doPostCommentDelete.php";

    //#NOTE: Chat
    public static final String userSearchListUrl = baseUrl + "getUserSearchListMod.php";
    public static final String inboxMsgFeedsUrl = baseUrl + "getInboxMsgFeeds.php";
    public static final String chatReverseFeedUrl = baseUrl + "getChatReverseFeed.php";
    public static final String sendChatMsgUrl = baseUrl + "doSendChatMsg.php";
    public static final String readChatUrl = baseUrl + "doReadChat.php";

    public static final String followingListUrl = baseUrl + "getFollowingList.php";
    public static final String followerListUrl = baseUrl + "getFollowerList.php";
    public static final String followProfileUrl = baseUrl + "doFollowProfile.php";
    public static final String unfollowProfileUrl = baseUrl + "doUnfollowProfile.php";


    //#NOTE: Profile-Feed
    public static final String userPostsUrl = baseUrl + "getUserPosts.php";
    public static final String createPostUrl = baseUrl + "doCreatePost.php";
    public static final String editPostUrl = baseUrl + "doEditPost.php";

    //#NOTE: Post-Detail
    public static final String postViewUrl = baseUrl + "doPostView.php";
    public static final String singlePostDetailsUrl = baseUrl + "getSinglePostDetails.php";

    //#NOTE: Notifications
    public static final String notificationListUrl = baseUrl+ "getNotificationList.php";
    public static final String readNotificationUrl = baseUrl+ "doReadNotification.php";

    //#NOTE: Extra
    public static final String postGcmUrl = baseUrl+ "doPostGcm.php";
    public static final String postShortenUrl = baseUrl+ "doPostShortenUrl.php";
    public static final String emailInviteFriendUrl = baseUrl+ "doEmailInviteFriend.php";
    public static final String submitFeedbackUrl = baseUrl+ "doSubmitFeedback.php";
    public static final String userBlockUrl = baseUrl + "doUserBlock.php";
    public static final String userUnBlockUrl = baseUrl + "doUserUnBlock.php";

}
