package com.zalravia.ZalraVia.General;

/**
 * Error causes reported by actions. No constant has an explicit value, so ordinal() follows
 * declaration order, and inserting or reordering entries shifts the ordinal of every later one.
 * The last constant, none, means no error. Names such as Peoject_No_ReadPriv and Auth_unKownError
 * are referenced by exact spelling.
 */
public enum TNErrorCode {

	/* general err */
	UnknownError, 
	TaskCancelled,
	SynchronizeFailed,
	User_Invalid,
	Peoject_No_ReadPriv,

	/* network err */
	Net_Unreachable,
	Net_Timeout,
	Net_UnknownError,
	Net_RetryConnect,
	Protocol_Mismatch,

	/* login err  */
	Login_IsTrialUser,
	Login_UsernameBlank,
	Login_PasswordBlank,
	Login_UsernameNotExist,
	Login_PasswordWrong,
	Login_LocalFailed,

	/* relogin err */
	ReLogin_PasswordWrong,

	/* get push info err */
	GetPushInfo_NotLogin,
	GetPushInfo_NoProject,
	
	/* forget err */
	ForgetPwdUsernameNotExist,

	/* register err */
	Reg_UsernameBlank,
	Reg_UsernameWrong,
	Reg_EmailBlank,
	Reg_EmailWrong,
	Reg_PasswordBlank,
	Reg_ConfirmPwdBlank,
	Reg_PasswordUnmatch,
	Reg_UsernameRegisted,
	Reg_EmailRegisted,
	
	/* invite err */
	SetInvite_AlreadySet,
	InviteCode_Invalid,

	/* 绑定错误 */
	Auth_UsernameNotExist, //用户不存在
	Auth_EmailRegisted,    //邮件已经注册为另外的帐号信息
	Auth_PasswordWrong,    //密码错误
	Auth_ResultError,     //绑定结果错误
	Auth_UserAlreadyBinding, //已经绑定过另外的帐号信息
	Auth_UserRepeatBinding,  //帐号重复绑定
	Auth_unKownError,        //未知错误
	Auth_Expired_Token,      //过期token
	Auth_Weibo_ExpiredToken,
	Auth_Weibo_ResultError,
	Auth_Weibo_UnKownError,
	Auth_weibo_Content_Is_Illegal, //分享的内容非法
	Auth_Weibo_Repeat_Conetnt,     //重复分享

	// from OpenAPI
	OpenApi_Login_Faild,
	OpenApi_CreateProject_Faild,
	OpenApi_GetPushInfo_Faild,
	App_Version_Low,

	/* tag err */
	Tag_AlreadyExisted,

	/* cat err */
	Cat_AlreadyExisted,
	Cat_DeleteDefault,
	Cat_DeleteNoPriv,

	/* att err */
	Att_NoSpace,

	/* note view err */
	NoteView_NotCompleted,
	NoteView_CantOpenAttMsg,


	/* note edit err */
	NoteEdit_ContentTooLong,

	/* note save err */
	NoteSave_PCat_NotExist,

	/* addcat/addtag err */
	TextEdit_CatNameWrong,
	TextEdit_CatExist,
	TextEdit_TagNameWrong,
	TextEdit_TagExist,

	/* change pwd err */
	UserInfo_OldPwdBlank,
	UserInfo_NewPwdBlank,
	UserInfo_ConfirmPwdUnmatch,
	UserInfo_PwdChanged,
	UserInfo_OldPwdWrong,

	/* bindEmail err */
	UserInfo_UserPwdBlank,      //用户名或者密码为空
	UserInfo_NewEmailBlank,     //邮箱不能为空
	UserInfo_EmailWrong,        //邮箱错误
	UserInfo_ConfirmEmailUnmatch, //两次邮件以前填写不同
	UserInfo_EmailChanged,        //激活邮件已经出去
	UserInfo_EmailToVerify,       //在验证中
	UserInfo_UserPwdWrong,        //用户密码不正确
	UserInfo_EmailUsed,           //邮件已经使用
	UserInfo_EmailVerified,       //邮件已经验证了

	/* change username err */
	UserInfo_NewUserNameBlank, //新用户名不能为空
	UserInfo_ConfirmUserNameUnmatch,//重新输入的用户名不匹配
	UserInfo_UserNameUsed,          //用户名已经注册

	/* net disk err */
	Att_NetDisk_FileNotExist,
	Att_NetDisk_Check_Unknow,
	Att_NetDisk_Dowload_Unknow,
	Att_NetDisk_Upload_FileAlreadyExists,
	Att_NetDisk_AccessToken_Invalid,
	Att_NotExist,
	Att_NetDisk_AuthError,
	
	/* others */
	HttpResultError,
	Thumbnail_NoteExist,
	Sync_User_IsLogout,
	
	/* unbinding err */
	UnBinding_CanNot,
	UnBinding_NotExist,
	
	/* other err */
	NetSearch_id_NotExist, 
	NoSDCard,
	NoTrialUser,

	/* 无错误 */
	none,
}
