/*
 * Enumerates the operations run through the action mechanism. They are grouped by concern:
 * database, error reporting, account and login, sockets, bindings, partner sign-ins, data fetches,
 * folder operations, sync variants, groups, comments, sharing, Weibo and skins. Constants are
 * compared by identity; TNActionUtils matches them with ==.
 */
package com.zalravia.ZalraVia.General;

/**
 * Every action type that a runner or responder is registered for.
 */
public enum TNActionType {
	/**
	 * Db_Execute is served by TNDb.DbExecute.
	 */
	Db_Execute, ReportError,
	NetLogin, NetRegister, NetForgetPwd, NetCheckUsername, NetCheckEmail, SetInviteCode,
	SocketAppReg, SocketSend, SocketSendRaw,
	GetNetDisk, NetBinding, NetUnBinding, GetBindingList,
	PartnerLoginRefreshToken, PartnerLoginBaidu, PartnerLoginSina, PartnerLogin360QQ,
	PartnerLogin360, PartnerLoginRenRen, PartnerLogin189,
	GetUserData, GetProjects, GetAllCats, GetAllTags, GetNote, GetNoteBrief, GetNoteList,
	CatMoveTo, CatSetDefault, CatDelete,
	Synchronize, SynchronizeMore, SynchronizeAll, SynchronizeAllMore,
	SynchronizeNote, SynchronizeNoteMore, SynchronizeNoteAll, SynchronizeNoteAllMore,
	SynchronizeCatAll, SynchronizeCatAllMore, SynchronizeCatNote, SynchronizeCatNoteMore,
	SyncNoteContent, SyncNoteAtt, SynchronizeProjectsAll,
	SyncProject, SetRemindTime, OAuthCreateGroup, JoinProject,
	GetUnreadList, GetUpdateLogs, SetNoteReaded, ApproveUser,
	GetCommentList, SyncComment, SyncAddComment,
	NetGetShareNotes, GetShareNoteBrief, GetShareNoteThumbnail,
	ShareNote, DeleteComment,
	OAuth2SendWeibo, DownloadSkin, ChangeSkin,
}
