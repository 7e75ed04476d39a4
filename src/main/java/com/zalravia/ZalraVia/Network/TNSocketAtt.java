/*
 * Handles attachment replies after a socket command has returned. Each handler reads the server
 * reply from outputs[0] and the request values from inputs by position, then updates the
 * Attachment table, the local file and sync flags. For uploads, handle_UPLOAD_ATT streams the file
 * in 10 KB chunks through SocketSendRaw child actions, starting from the offset the server
 * reports. The chunk handler handle_UPLOAD_ATT_DATA marks the row uploaded once the server offset
 * reaches the file size. For downloads, handle_SYNC_ATT_DATA_BY_ID appends a received chunk only
 * when the file length matches the expected offset, and checks the MD5 when the file is complete.
 */
package com.zalravia.ZalraVia.Network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalravia.ZalraVia.Action.TNAction;
import com.zalravia.ZalraVia.Database.TNDb;
import com.zalravia.ZalraVia.General.Log;
import com.zalravia.ZalraVia.General.TNActionType;
import com.zalravia.ZalraVia.General.TNUtils;
import com.zalravia.ZalraVia.General.TNUtilsAtt;
import com.zalravia.ZalraVia.Service.TNSyncService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TNSocketAtt {
	private final static String TAG = "TNSocketAtt";
	
	
	/**
	 * Inputs are [1] sync id, [2] file path, [3] local id and [4] size. RESULT 0 means send the
	 * data, 1 means the server already has it so the row is marked uploaded with the given
	 * revision, and 2 resets the local row and requests another sync pass.
	 */
	public static void handle_UPLOAD_ATT(TNAction aAction)
	{		
		JSONObject respond = (JSONObject) aAction.outputs.get(0);
		long attSyncId = Long.valueOf(aAction.inputs.get(1).toString());
		String path = aAction.inputs.get(2).toString();
		long attLocalId = Long.valueOf(aAction.inputs.get(3).toString());
		int attSize = Integer.valueOf(aAction.inputs.get(4).toString());
		
		int ret = (Integer) TNUtils.getFromJSON(respond, "RESULT");	
		 if (ret == 0) {
        	//要接着发送ATT_DATA数据.
			int uploadSize = (Integer) TNUtils.getFromJSON(respond, "UPLOAD_SIZE");
			Log.d(TAG, "upload start from:"+uploadSize);
			try {
				if(attSize != 0){
					InputStream inBuff = new BufferedInputStream(new FileInputStream(path));
					try {
						// Resumes from the offset the server already holds.
						inBuff.skip(uploadSize);
						int len = 0;
						byte[] b = new byte[10*1024]; 
			       		while((len = inBuff.read(b)) != -1){
			       			Log.d(TAG, "uploadSize:"+uploadSize+" >> "+attSize +" len:"+len);
			       			// The buffer is reused for every chunk; len says how many of its bytes
			       			// are valid, and uploadSize is the file offset they start at.
			       			aAction.runChildAction(TNActionType.SocketSendRaw, b, len, attSyncId, uploadSize, attLocalId, attSize);
			       			JSONObject subRespond = (JSONObject) aAction.childAction.outputs.get(0);
		       			
			       			// Example: after a first 10240-byte chunk sent at offset 0, a normal
			       			// reply moves uploadSize to 10240. A RESULT 2 reply carrying
			       			// UPLOAD_SIZE 5120 instead reopens the file and resumes at 5120.
			       			if ((Integer)TNUtils.getFromJSON(subRespond, "RESULT") == 2) {
				       			// UPLOAD_SIZE is where the server's copy ends: go on from there in the file
				       			uploadSize = (Integer) TNUtils.getFromJSON(subRespond, "UPLOAD_SIZE");
				       			inBuff.close();
				       			inBuff = new BufferedInputStream(new FileInputStream(path));
								inBuff.skip(uploadSize);
			       			}else{
			       				uploadSize += len;
			       			}
					    }
					} finally {
						inBuff.close();
					}
				}else {
        			Log.i(TAG, "Zero file!");
           			// An empty file still sends one raw send with length 0, so the server receives
           			// the upload.
           			byte[] b = new byte[1];
           			aAction.runChildAction(TNActionType.SocketSendRaw, b, 0, attSyncId, 0, attLocalId,attSize);
				}
				
				// Reached once the read loop hits end of file; category and note data are flagged
				// as changed before the action is marked finished.
				TNDb.addChange(TNDb.DB_CATS_CHANGED);
				TNDb.addChange(TNDb.DB_NOTES_CHANGED);
				aAction.result = TNAction.TNActionResult.Finished;
				return;
			} catch (IOException e) {
				e.printStackTrace();
				aAction.result = TNAction.TNActionResult.Failed;
			}
        	
        } else if (ret == 1) {
        	//update db
        	TNAction.runAction(TNActionType.Db_Execute, "UPDATE `Attachment` SET `uploadFlag` = ?, `serverUploadFlag` = ?, `revision` = ? WHERE `attLocalId` = ?",
        			0, 0, TNUtils.getFromJSON(respond, "REVISION"), attLocalId);
		}else if(ret == 2)
		{
			// Clears the path, sets uploadFlag to 1 and zeroes downloadSize, syncState,
			// serverUploadFlag and revision, so the attachment is treated as not yet present.
			TNAction.runAction(TNActionType.Db_Execute, "UPDATE `Attachment` SET `path` = ?, `uploadFlag` = ?, `downloadSize` = ?, " +
					"`syncState` = ?, `serverUploadFlag` = ?, `revision` = ? WHERE `attLocalId` = ?",
					"", 1, 0, 0, 0, 0, attLocalId);
			Log.i(TAG, "needSyncMore: handle_UPLOAD_ATT");
			TNSyncService.getInstance().needSyncMore = true;

       	}
	}
	
	/**
	 * Input [1] is the local id, and RESULT is appended to outputs for the caller.
	 */
	public static void handle_UPLOAD_ATT_NETDISK(TNAction aAction)
	{		
		Log.i(TAG, "handle_UPLOAD_ATT_NETDISK");
		JSONObject respond = (JSONObject) aAction.outputs.get(0);
		int ret = Integer.valueOf(TNUtils.getFromJSON(respond, "RESULT").toString());
		long attLocalId = Long.valueOf(aAction.inputs.get(1).toString());
		aAction.outputs.add(ret);
		
        if (ret ==  0) {
        	//update db
        	String sql = "UPDATE `Attachment` SET `uploadFlag` = ?, `serverUploadFlag` = ?, `revision` = ? WHERE `attLocalId` = ?";
        	// The column swap makes a success set uploadFlag to 0 and netdiskFlag to 1 instead of
        	// touching serverUploadFlag.
        	sql = sql.replace("serverUploadFlag", "netdiskFlag");
			TNAction.runAction(TNActionType.Db_Execute, 
					sql, 
					0, 1, TNUtils.getFromJSON(respond, "REVISION"), attLocalId);
		}
	}
	
	/**
	 * Input [4] is the local id and [5] the total size. The row is marked uploaded only when the
	 * server's UPLOAD_SIZE has reached or passed that size, so intermediate chunk replies leave it
	 * unchanged.
	 */
	public static void handle_UPLOAD_ATT_DATA(TNAction aAction)
	{		
		JSONObject respond = (JSONObject) aAction.outputs.get(0);
		long attLocalId = Long.valueOf(aAction.inputs.get(4).toString());
		int attSize = Integer.valueOf(aAction.inputs.get(5).toString());
		
		 int ret = (Integer) TNUtils.getFromJSON(respond, "RESULT");
		 aAction.outputs.add(ret);
		 
		 if (((Integer) TNUtils.getFromJSON(respond, "RESULT")) == 0) {
        	int uploadSize = (Integer) TNUtils.getFromJSON(respond, "UPLOAD_SIZE");
        	if(uploadSize >= attSize){
        		TNAction.runAction(TNActionType.Db_Execute, 
        				"UPDATE `Attachment` SET `uploadFlag` = ?, `serverUploadFlag` = ?, `revision` = ? WHERE `attLocalId` = ?",
        				0, 0, TNUtils.getFromJSON(respond, "REVISION"), attLocalId);
        	}
		}
	}
	
	
	/**
	 * Inputs are [1] local id, [2] total size, [3] downloadSize (the offset this chunk starts at),
	 * [4] expected digest and [5] netdisk flag, which is passed to getAttPath.
	 */
	public static void handle_SYNC_ATT_DATA_BY_ID(TNAction aAction)
	{		
		Log.d(TAG, "handle_SYNC_ATT_DATA_BY_ID");
		JSONObject respond = (JSONObject) aAction.outputs.get(0);
		long attLocalId = Long.valueOf(aAction.inputs.get(1).toString());
		int attSize = Integer.valueOf(aAction.inputs.get(2).toString());
		int downloadSize = Integer.valueOf(aAction.inputs.get(3).toString());
		String digest = aAction.inputs.get(4).toString();
		int netdisk = Integer.valueOf(aAction.inputs.get(5).toString());
		
		if (((Integer) TNUtils.getFromJSON(respond, "RESULT")) == 0) {//need check each json cmd.
       		byte[] data = (byte[]) TNUtils.getFromJSON(respond, "DATA");
       		
       		
       		String filePath = TNUtilsAtt.getAttPath(attLocalId, netdisk);//保存Asset的路径
       		if (filePath == null)
       		{
       			aAction.result = TNAction.TNActionResult.Failed;
       			return ;
       		}
       		
       		File fTo = new File(filePath);
       		OutputStream outStream;
           	try {
           		if(!fTo.exists()){
        	 		fTo.getParentFile().mkdirs();
        	 		fTo.createNewFile();
        	 	}
           		
           		//check if junk data
           		Log.i(TAG, "fileLeng:"+fTo.length()+" downloadSize:"+downloadSize);
           		// Example: with a 20480-byte file and downloadSize 20480 the chunk is appended.
           		// With a 10240-byte file and downloadSize 20480 it is discarded.
           		if(fTo.length() == downloadSize){
           			outStream = new BufferedOutputStream(new FileOutputStream(fTo, true));
           			try {
						outStream.write(data, 0, data.length); 
		        		outStream.flush();
           			} finally {
           				outStream.close();
           			}
           			
           		}
           		else{
           			// A discarded chunk is reported back with DATALEN 0 in a rebuilt outputs list,
           			// so the caller sees that no bytes were stored.
           			respond.put("DATALEN", 0);
        			data = new byte[0];
            		aAction.outputs.clear();
            		aAction.outputs.add(respond);
           		}
           		
           	}  catch (Exception e) {
           			Log.d(TAG, "handle_SYNC_ATT_DATA_BY_ID Exception");
           			e.printStackTrace();
           			aAction.result = TNAction.TNActionResult.Failed;
           			return ;
           	}
           		
           	Log.d(TAG, downloadSize+"+"+data.length+"="+attSize);
           	// A complete file goes to the digest check. A file longer than the size is deleted and
           	// the row reset. A shorter file has its current length stored as downloadSize with
           	// uploadFlag 1.
           	if(fTo.length() == attSize){
           		String md5Val = TNUtilsAtt.fileToMd5(filePath);
       			Log.d(TAG, "attLocalId:"+attLocalId+" attDigest:"+digest+" MD5:"+md5Val);
        		try {
					// The computed MD5 is put in the reply so the caller can see it.
					respond.put("DIGEST", md5Val);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		
           		// On a match, the path, length and image width and height are saved; on a
           		// mismatch, the file is deleted and the row reset as if nothing were downloaded.
           		if(md5Val.equals(digest)){ 
           			BitmapFactory.Options bfo = TNUtilsAtt.getImageSize(filePath);
           			TNAction.runAction(TNActionType.Db_Execute, 
    	           			"UPDATE `Attachment` SET `path` = ?, `uploadFlag` = ?, `downloadSize` = ?, `width` = ?, `height` = ? WHERE `attLocalId` = ?",
    	           			filePath, 0, fTo.length(),
    	           			bfo.outWidth, bfo.outHeight, attLocalId);
           			TNDb.addChange(TNDb.DB_CATS_CHANGED);
           			TNDb.addChange(TNDb.DB_NOTES_CHANGED);
           		}
           		else{
           			fTo.delete();
           			TNAction.runAction(TNActionType.Db_Execute, 
    	           			"UPDATE `Attachment` SET `path` = ?, `uploadFlag` = ?, `downloadSize` = ?, `width` = ?, `height` = ? WHERE `attLocalId` = ?",
    	           			"", 1, 0,
    	           			0, 0, attLocalId);
           		}
           	}else if(fTo.length() > attSize){
           		fTo.delete();
       			TNAction.runAction(TNActionType.Db_Execute, 
	           			"UPDATE `Attachment` SET `path` = ?, `uploadFlag` = ?, `downloadSize` = ?, `width` = ?, `height` = ? WHERE `attLocalId` = ?",
	           			"", 1, 0,
	           			0, 0, attLocalId);
           	}else{
           		TNAction.runAction(TNActionType.Db_Execute, 
	           			"UPDATE `Attachment` SET `path` = ?, `uploadFlag` = ?, `downloadSize` = ?, `width` = ?, `height` = ? WHERE `attLocalId` = ?",
	           			filePath, 1, fTo.length(),
	           			0, 0, attLocalId);
           	}
		} else if (((Integer) TNUtils.getFromJSON(respond, "RESULT")) == 1)
		{
			// RESULT 1 stores nothing and only asks the sync service for another pass.
			Log.i(TAG, "needSyncMore: handle_SYNC_ATT_DATA_BY_ID");
			TNSyncService.getInstance().needSyncMore = true;
		}
	}
	
	/**
	 * Outputs [0] is the bitmap and [1] the note id. The saved path is appended, or an empty
	 * string when saving returns null, so outputs[2] always exists afterwards.
	 */
	public static void handle_GET_NOTE_THUMBNAIL(TNAction aAction)
	{
		Bitmap bitmap = (Bitmap) aAction.outputs.get(0);
		long noteId = (Long)aAction.outputs.get(1);
		String path = TNUtilsAtt.SaveBitmapToImage(bitmap, TNUtilsAtt.getShareNoteThumbnailPath(noteId));
		if(path != null)
		{
			aAction.outputs.add(path);		
		}else {
			aAction.outputs.add("");	
		}
			
		return;
	}
}
