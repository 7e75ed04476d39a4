/*
 * Plain holder for one Weibo post request: type, UniqueId, token, endpoint, method, text and
 * image.
 */
package com.zalravia.ZalraVia.Data;

import android.graphics.Bitmap;

public class TNWeibo {
	public int    type;
	public String UniqueId;
	public String accessToken;
	public String requestUrl;
	public String httpMethod;
	public String content;
	public String imagePath;
	public Bitmap imageBitmap;
}
