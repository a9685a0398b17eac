/*
 * Public references to one language row's label and check image.
 */
package com.cymevia.ibcbetplus.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class LanguageHolder {
	public TextView language;
	public ImageView check;
}
