package com.talnelix;

import android.content.Context;

/**
 * The context that the engine asks the viewer for (SceneGraph.getJavaScriptContext) to run a
 * package's scripts against the screen that shows it.
 */
public class JavaScriptContext {
	private Context mContext;

	public JavaScriptContext(Context context) {
		mContext = context;
	}
}
