/*
 * Loads the app's images from the skin named in settings, and sets them on views. For any skin
 * other than "default", getDrawable looks for a PNG in the skins folder named after the drawable's
 * resource entry name, and falls back to the packaged resource. The view helpers find a view in a
 * given parent or in the whole activity. They then set its background or image, and stateDrawable
 * builds pressed, selected and normal backgrounds whose every image goes through the same skin
 * lookup.
 */
package com.zalravia.ZalraVia.General;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import com.zalravia.ZalraVia.R;

import java.io.File;

/**
 * Draws the app's images from the chosen skin: the skin's folder's NAME.png where it has one,
 * else the app's own drawable NAME.
 */
public class TNUtilsSkin {

	/**
	 * The file name is the resource entry name, so R.drawable.page_bg in a skin called "blue" is
	 * read from skins/blue/page_bg.png.
	 */
	public static Drawable getDrawable(Context aContext, int aId) {
		String skin = TNSettings.getInstance().skinName;
		if (!skin.equals("default")) {
			File f = new File(TNUtilsAtt.getSkinsPath() + skin + "/" + aContext.getResources().getResourceEntryName(aId) + ".png");
			// isFile is false for a missing path or a directory, and either case falls through to
			// the packaged drawable.
			if (f.isFile())
				return new BitmapDrawable(aContext.getResources(), BitmapFactory.decodeFile(f.getPath()));
		}
		return aContext.getResources().getDrawable(aId, null);
	}

	/**
	 * A null parent searches the activity's whole view tree.
	 */
	private static View find(Activity aAct, View aParent, int aViewId) {
		return aParent == null ? aAct.findViewById(aViewId) : aParent.findViewById(aViewId);
	}

	public static void setViewBackground(Activity aAct, View aParent, int aViewId, int aDrawableId) {
		find(aAct, aParent, aViewId).setBackground(getDrawable(aAct, aDrawableId));
	}

	public static void setImageViewDrawable(Activity aAct, View aParent, int aViewId, int aDrawableId) {
		((ImageView) find(aAct, aParent, aViewId)).setImageDrawable(getDrawable(aAct, aDrawableId));
	}

	/**
	 * Only the image follows aDrawableId; the background is always the default button's three
	 * states.
	 */
	public static void setImageButtonDrawableAndStateBackground(Activity aAct, View aParent, int aViewId, int aDrawableId) {
		setImageViewDrawable(aAct, aParent, aViewId, aDrawableId);
		setViewStateBackground(aAct, aParent, aViewId, R.drawable.btn_default_pressed,
				R.drawable.btn_default_selected, R.drawable.btn_default_normal);
	}

	public static void setViewStateBackground(Activity aAct, View aParent, int aViewId, int aPressed, int aSelected, int aNormal) {
		find(aAct, aParent, aViewId).setBackground(stateDrawable(aAct, aPressed, aSelected, aNormal));
	}

	public static Drawable getListItemStatusDrawable(Activity aAct) {
		return stateDrawable(aAct, R.drawable.btn_default_pressed, R.drawable.btn_default_selected, R.drawable.page_bg);
	}

	/**
	 * StateListDrawable uses the first state set that matches, in the order added. Pressed
	 * therefore wins over selected, and the empty set must come last as the catch-all, or it would
	 * hide the other two.
	 */
	private static StateListDrawable stateDrawable(Activity aAct, int aPressed, int aSelected, int aNormal) {
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed }, getDrawable(aAct, aPressed));
		d.addState(new int[] { android.R.attr.state_selected }, getDrawable(aAct, aSelected));
		d.addState(new int[0], getDrawable(aAct, aNormal));
		return d;
	}
}
