/*
 * Collects what the Weibo calls in Platform need: the app credentials, the OAuth redirect address
 * and permission scope, and the endpoint URLs. Interface fields are implicitly public, static and
 * final, so callers read them as LibConstants.NAME.
 */
package com.zenteza.lib_sinaweibo;

public interface LibConstants {
	//非公开信息
	static final String APP_KEY = "YOUR_WEIBO_APP_KEY";	//微博提供的APP_KEY
	static final String APP_SECRET = "YOUR_WEIBO_APP_SECRET"; //微博提供的APP_SECRET
	//公开信息
	static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";//微博登录的验证的回调地址
	/**
	 * A single comma-separated list; each piece but the last ends with a comma, so the joined
	 * permission names have no spaces between them.
	 */
	static final String SCOPE =
			"email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog,invitation_write";//应用的权限
	
	static final String OAUTH2_CODE_API = "https://open.weibo.cn/oauth2/authorize";
	static final String ACCESS_TOKEN_API = "https://api.weibo.com/oauth2/access_token";	//用code换取AccessToken
	static final String GET_TOKEN_INFO_API = "https://api.weibo.com/oauth2/get_token_info";  //用于查询access_token的有效期
	static final String USERINFO_API = "https://api.weibo.com/2/users/show.json";
	static final String SHARE_TEXT_API = "https://api.weibo.com/2/statuses/update.json";								//文字分享
	static final String SHARE_TEXT_AND_IMAGE_API = "https://upload.api.weibo.com/2/statuses/upload.json";		//文字和图片分享
	static final String BILATERAL_ID_LIST_API = "https://api.weibo.com/2/friendships/friends/bilateral/ids.json"; //获取双向关注的id
	static final String BILATERAL_LIST_API = "https://api.weibo.com/2/friendships/friends/bilateral.json";			//获取双向关注的列表
}
